package com.lormezo.sdk.protocol;

/**
 * Asked by the session when the server wants a VNC password. May block until the user answers;
 * null means no password was given.
 */
public interface ErrorListener {

    String getPassword();
}
