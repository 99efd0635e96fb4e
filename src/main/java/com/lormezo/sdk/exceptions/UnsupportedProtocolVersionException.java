package com.lormezo.sdk.exceptions;

/**
 * The server speaks an RFB version other than 3.3, 3.7 or 3.8 and later.
 */
public class UnsupportedProtocolVersionException extends Exception {

    public UnsupportedProtocolVersionException(String version) {
        super("Unsupported protocol version: " + version);
    }
}
