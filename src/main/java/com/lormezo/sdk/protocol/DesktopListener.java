package com.lormezo.sdk.protocol;

/**
 * Told when a session could not be opened or has broken down.
 */
public interface DesktopListener {

    void onError(String message);
}
