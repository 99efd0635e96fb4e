package com.lormezo.sdk.exceptions;

/**
 * The server offers neither None nor VNC authentication.
 */
public class UnsupportedSecurityTypeException extends Exception {

    public UnsupportedSecurityTypeException(String types) {
        super("Unsupported security types: " + types);
    }
}
