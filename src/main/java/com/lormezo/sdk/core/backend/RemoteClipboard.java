package com.lormezo.sdk.core.backend;

import android.text.ClipboardManager;

import com.lormezo.sdk.core.ObjectWrapper;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.protocol.SessionListener;
import com.lormezo.sdk.protocol.client.EncodingSettings;
import com.lormezo.sdk.protocol.client.RemoteSession;
import com.lormezo.sdk.protocol.messages.ClientCutText;

import java.nio.charset.StandardCharsets;

/**
 * Carries clipboard text between the local clipboard and a remote session. Settings updates arrive
 * through settingsChanged.
 */
public class RemoteClipboard implements SessionListener {
    private ClipboardManager clipboard;
    private String lastText = null;
    private int mode = 0;
    private boolean enabled;
    private final RemoteSession session;
    private final String sessionId;
    private final String platform;

    public RemoteClipboard(RemoteSession session, ClipboardManager clipboard, final String sessionId) {
        this.session = session;
        this.clipboard = clipboard;
        this.sessionId = sessionId;

        // Any session that is not a Mac counts as "win".
        platform = session.isMac() ? "mac" : "win";

        // Only on the "desktop" screen does construction push the local clipboard.
        if (AppSettings.currentScreen.equals("desktop")) {
            setClipboardText(clipboard.getText());// in desktop mode the local clipboard is taken over on connect
        }
    }

    /**
     * Sends the text to the server as client cut text, unless it is null or the text last sent or
     * received.
     */
    public synchronized void setClipboardText(CharSequence s) {
        if (s == null || s.toString().equals(lastText)) {
            return;
        }
        lastText = s.toString();
        session.sendMessage(new ClientCutText(lastText));
    }

    /**
     * While disabled, text from the server does not reach the local clipboard.
     */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The server's cut text (ISO-8859-1) goes to the local clipboard while enabled.
     */
    @Override
    public synchronized void onMessage(byte[] arbitraryMessage) {
        lastText = new String(arbitraryMessage, StandardCharsets.ISO_8859_1);
        if (enabled) {
            clipboard.setText(lastText);
        }
    }

    @Override
    public void settingsChanged(ObjectWrapper settings) {
        // The wrapper must hold EncodingSettings. Any other value throws ClassCastException.
        setClipboardText(((EncodingSettings) settings.getValue()).getClipboardText());
    }
}
