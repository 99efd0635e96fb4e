package com.lormezo.sdk.protocol;

import com.lormezo.sdk.core.ObjectWrapper;

/**
 * Receives the server's cut text and the session's settings after each change.
 */
public interface SessionListener {

    /**
     * The text of a ServerCutText message, ISO-8859-1 encoded.
     */
    void onMessage(byte[] cutText);

    /**
     * The wrapper holds the EncodingSettings that were applied.
     */
    void settingsChanged(ObjectWrapper settings);
}
