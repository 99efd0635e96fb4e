/*
 * Declares no members of its own and takes all its behaviour from BandwidthMeterBase.
 */
package com.lormezo.sdk.metrics;

public class ThroughputTracker extends BandwidthMeterBase {
}
