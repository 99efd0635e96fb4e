package com.lormezo.sdk;

/**
 * The running session as the backend sees it.
 */
public class SessionHolder {

    private final BackendHolder backend;

    SessionHolder(BackendHolder backend) {
        this.backend = backend;
    }

    /**
     * The session has finished: the screen that runs it is told to stop.
     */
    public void notifyFinished() {
        BackendHolder.SessionCallback callback = backend.getSessionCallback();
        if (callback != null) {
            callback.onSessionStopped();
        }
    }

    /**
     * The screen has stopped: the backend lets go of it.
     */
    public void notifyStopped() {
        backend.setSessionCallback(null);
    }
}
