package com.lormezo.sdk.core.backend;

import android.text.ClipboardManager;

import com.lormezo.sdk.core.ObjectWrapper;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.protocol.SessionListener;
import com.lormezo.sdk.protocol.connection.EncodingSettings;
import com.lormezo.sdk.protocol.connection.RemoteSession;

/**
 * Carries clipboard text between the local clipboard and a remote session. Settings updates arrive
 * through settingsChanged.
 */
public class RemoteClipboard implements SessionListener {
    private ClipboardManager clipboard;
    private String lastText = null;
    private int mode = 0;
    private final RemoteSession session;
    private final String sessionId;
    private final String platform;

    public RemoteClipboard(RemoteSession session, ClipboardManager clipborad, final String sesseionId) {
        this.session = session;
        this.clipboard = clipborad;
        this.sessionId = sesseionId;

        // Any session that is not a Mac counts as "win".
        platform = session.isMac() ? "mac" : "win";

        // Only a "desktop" ssh username pushes the local clipboard during construction.
        if (AppSettings.sshUsername.equals("desktop")) {
            setClipboardText(clipboard.getText());// in desktop mode the local clipboard is taken over on connect
        }
    }

    public void setClipboardText(CharSequence s) {
    }

    public void setEnabled(boolean enabled) {
    }

    @Override
    public void onMessage(byte[] arbitraryMessage) {

    }

    @Override
    public void settingsChanged(ObjectWrapper settings) {
        // The wrapper must hold EncodingSettings. Any other value throws ClassCastException.
        setClipboardText(((EncodingSettings) settings.getValue()).getClipboardText());
    }
}
