package com.lormezo.sdk.exceptions;

/**
 * The server rejected the password. The message starts with "Auth".
 */
public class AuthenticationFailedException extends Exception {

    public AuthenticationFailedException(String reason) {
        super("Authentication failed" + (reason == null || reason.isEmpty() ? "" : ": " + reason));
    }
}
