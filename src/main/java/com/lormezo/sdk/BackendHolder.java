package com.lormezo.sdk;

import android.content.Context;

/**
 * The one backend of the process: it holds the session of the screen that runs it and the
 * callback of that screen.
 */
public class BackendHolder {

    /**
     * Implemented by the screen that starts sessions.
     */
    public interface Listener {
    }

    /**
     * Implemented by the screen that runs the session.
     */
    public interface SessionCallback {
        void onSessionStopped();
    }

    private static BackendHolder instance;

    private final SessionHolder sessionHolder = new SessionHolder(this);
    private Listener listener;
    private SessionCallback sessionCallback;

    public static synchronized BackendHolder getInstance(Context context) {
        if (instance == null) {
            instance = new BackendHolder();
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSessionCallback(SessionCallback sessionCallback) {
        this.sessionCallback = sessionCallback;
    }

    SessionCallback getSessionCallback() {
        return sessionCallback;
    }

    public SessionHolder getSessionHolder() {
        return sessionHolder;
    }
}
