package com.lormezo.sdk.exceptions;

import java.io.IOException;

/**
 * No connection to the server could be opened.
 */
public class ConnectionFailedException extends TransportException {

    public ConnectionFailedException(IOException cause) {
        super(cause);
    }
}
