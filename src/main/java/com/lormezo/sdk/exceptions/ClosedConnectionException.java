package com.lormezo.sdk.exceptions;

/**
 * The connection ended: the server closed it, or it could not be used.
 */
public class ClosedConnectionException extends TransportException {

    public ClosedConnectionException(Throwable cause) {
        super(cause);
    }
}
