package com.lormezo.sdk.exceptions;

/**
 * Reading from or writing to the server failed.
 */
public class TransportException extends Exception {

    public TransportException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
