package com.lormezo.sdk.core.util;

import android.content.Context;
import android.content.res.Resources;

import com.lormezo.app.R;
import com.lormezo.sdk.core.ConnectionListActivity;
import com.lormezo.sdk.exceptions.AuthenticationFailedException;
import com.lormezo.sdk.exceptions.ClosedConnectionException;
import com.lormezo.sdk.exceptions.ConnectionFailedException;
import com.lormezo.sdk.exceptions.FatalException;
import com.lormezo.sdk.exceptions.TransportException;
import com.lormezo.sdk.exceptions.UnsupportedProtocolVersionException;
import com.lormezo.sdk.exceptions.UnsupportedSecurityTypeException;

import java.io.IOException;

/**
 * The launch counter keys in PREFERENCES_STORAGE, the rating window (the first days after the
 * first launch, during which the sale footer is shown), the user messages for session errors, and
 * the coordinate helpers of CoordinateUtils.
 */
public class RatingHelper extends CoordinateUtils {

    public static final String KEY_RATED = "rated";
    public static final String KEY_NEVER_RATE = "never-rate";
    public static final String KEY_LAUNCHES_COUNT = "launches-count";
    public static final String KEY_FIRST_LAUNCH = "first-launch";

    /**
     * SHA-1 hashes of the accounts that get the app unlocked. None.
     */
    public static final String[] signatureHashes = {};

    private static final int RATE_WINDOW_DAYS = 7;
    private static final long DAY = 86400000L;

    /**
     * Whole days, rounded up, until the window ends: RATE_WINDOW_DAYS after the first launch that
     * the connection list stored. 0 once it has ended.
     */
    public static int daysUntilEndDate() {
        long firstLaunch = 0;
        Context context = ConnectionListActivity.appContext;
        if (context != null) {
            firstLaunch = context.getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE).getLong(KEY_FIRST_LAUNCH, 0);
        }
        long now = System.currentTimeMillis();
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        long left = firstLaunch + RATE_WINDOW_DAYS * DAY - now;
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    public static boolean isWithinRateWindow() {
        return daysUntilEndDate() > 0;
    }

    /**
     * The message for a session error: the error's own text inside the message of its type.
     * Errors of other types give their class name too.
     */
    public static String getErrorMessage(Throwable error, Resources resources) {
        String detail = String.valueOf(error.getMessage());
        int id;
        if (error instanceof UnsupportedProtocolVersionException) {
            id = R.string.error_unsupported_protocol;
        } else if (error instanceof UnsupportedSecurityTypeException) {
            id = R.string.error_unsupported_security;
        } else if (error instanceof AuthenticationFailedException) {
            id = R.string.error_authentication_failed;
        } else if (error instanceof ClosedConnectionException) {
            id = R.string.error_connection_closed;
        } else if (error instanceof ConnectionFailedException) {
            id = R.string.error_connection_failed;
        } else if (error instanceof TransportException) {
            id = R.string.error_transport;
        } else if (error instanceof IOException) {
            id = R.string.error_io;
        } else if (error instanceof FatalException) {
            id = R.string.error_fatal;
        } else {
            id = error instanceof IllegalArgumentException ? R.string.error_illegal_argument : R.string.error_unexpected;
            detail = error.toString();
        }
        return resources.getString(id, detail);
    }

    public static String orDefaultMessage(String message, Resources resources) {
        return message != null ? message : resources.getString(R.string.unexpectedly_exception);
    }
}
