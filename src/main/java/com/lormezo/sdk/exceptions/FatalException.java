package com.lormezo.sdk.exceptions;

/**
 * The server refused the session or sent something the protocol does not allow.
 */
public class FatalException extends Exception {

    public FatalException(String message) {
        super(message);
    }
}
