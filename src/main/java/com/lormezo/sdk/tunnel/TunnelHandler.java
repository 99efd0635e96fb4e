/*
 * Contract for a handler with an integer code that transforms a bandwidth meter, possibly failing
 * with TransportException.
 */
package com.lormezo.sdk.tunnel;

import com.lormezo.sdk.exceptions.TransportException;
import com.lormezo.sdk.metrics.BandwidthMeterBase;

public interface TunnelHandler {

	int getCode();

	BandwidthMeterBase process(BandwidthMeterBase bandwidthMeterBase)
			throws TransportException;
}
