/*
 * Static entry points for session, screen and event tracking. Each method here has an empty body
 * and returns at once.
 */
package com.lormezo.sdk.core.analytics;

import android.app.Activity;
import android.content.Context;

public class Analytics {
    private static boolean disabled = false;
    private static boolean debugEnabled = false;

    static public void endSession(Activity activity) {
    }

    static public void trackScreen(Activity activity, final String bucket) {
    }

    static public void startSession(Context context) {
    }

    public static void trackEvent(String bucket, String eventType, String data) {
    }
}
