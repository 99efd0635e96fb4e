/*
 * Checks RatingHelper and CoordinateUtils under Robolectric: the seven-day rate window counted
 * from a stored first-launch time, the error texts built from exceptions, and screen-to-remote
 * coordinates through a 3x3 matrix. useThisApp sets the test's application as
 * ConnectionListActivity.appContext before each test.
 */
package com.lormezo.sdk.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import com.lormezo.app.R;
import com.lormezo.sdk.core.ConnectionListActivity;
import com.lormezo.sdk.exceptions.AuthenticationFailedException;
import com.lormezo.sdk.exceptions.ClosedConnectionException;
import com.lormezo.sdk.exceptions.ConnectionFailedException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;

@RunWith(RobolectricTestRunner.class)
public class RatingHelperTest {

    private Application app;

    @Before
    public void useThisApp() {
        app = RuntimeEnvironment.getApplication();
        ConnectionListActivity.appContext = app;
    }

    /**
     * Stores the first launch as now minus days; commit writes at once, so the next call reads it.
     * 2.5 days subtract 216000000 ms.
     */
    private void firstLaunchDaysAgo(double days) {
        app.getSharedPreferences("PREFERENCES_STORAGE", 0).edit()
                .putLong(RatingHelper.KEY_FIRST_LAUNCH, System.currentTimeMillis() - (long) (days * 86400000L)).commit();
    }

    @Test
    public void rateWindowRunsSevenDaysFromTheFirstLaunch() {
        // Before any first launch is stored here, the test expects the full 7 days.
        assertEquals(7, RatingHelper.daysUntilEndDate());
        firstLaunchDaysAgo(2.5);
        // Partial days count up: 4.5 days left gives 5 and 0.01 gives 1, while 7.01 days ago gives
        // 0, not a negative count.
        assertEquals(5, RatingHelper.daysUntilEndDate());
        assertTrue(RatingHelper.isWithinRateWindow());
        firstLaunchDaysAgo(6.99);
        assertEquals(1, RatingHelper.daysUntilEndDate());
        firstLaunchDaysAgo(7.01);
        assertEquals(0, RatingHelper.daysUntilEndDate());
        assertFalse(RatingHelper.isWithinRateWindow());
    }

    /** The texts that DesktopActivity.onError and ConnectionListActivity.onResume look for survive. */
    @Test
    public void errorMessagesKeepWhatTheScreensReadFromThem() {
        Resources res = app.getResources();
        String auth = RatingHelper.getErrorMessage(new AuthenticationFailedException("Too many security failures"), res);
        // Only the start and a keyword are checked, the parts the screens look for.
        assertTrue(auth, auth.startsWith("Auth") && auth.contains("many"));

        String memory = RatingHelper.getErrorMessage(new ClosedConnectionException(new Throwable(res.getString(R.string.out_of_memory))), res);
        assertTrue(memory, memory.startsWith("Connection closed") && memory.contains("Out of memory"));

        assertTrue(RatingHelper.getErrorMessage(new EOFException("Cannot read 12 bytes"), res).contains("12 bytes"));
        assertEquals(res.getString(R.string.error_connection_failed, "Connection refused"),
                RatingHelper.getErrorMessage(new ConnectionFailedException(new ConnectException("Connection refused")), res));
        // A message-less IOException still yields text, with its null message written out.
        assertTrue(RatingHelper.getErrorMessage(new IOException(), res).contains("null"));
        assertTrue(RatingHelper.getErrorMessage(new IllegalArgumentException("id 99"), res).contains("IllegalArgumentException"));
        assertTrue(RatingHelper.getErrorMessage(new OutOfMemoryError("Failed to allocate"), res).contains("OutOfMemory"));
        // Only null is replaced by the default text; an empty message stays empty.
        assertEquals(res.getString(R.string.unexpectedly_exception), RatingHelper.orDefaultMessage(null, res));
        assertEquals("", RatingHelper.orDefaultMessage("", res));
    }

    @Test
    public void screenAndRemoteCoordinatesConvertBothWays() {
        // Row-major matrix scaling by 2 and translating by (-100, 40): screen x 200 gives (200 +
        // 100) / 2 = 150 and y 200 gives (200 - 40) / 2 = 80.
        float[] zoomed = {2f, 0f, -100f, 0f, 2f, 40f, 0f, 0f, 1f};
        assertEquals(150, RatingHelper.screenToRemoteX(zoomed, 200f));
        assertEquals(80, RatingHelper.screenToRemoteY(zoomed, 200f));
        assertEquals(200f, RatingHelper.remoteToScreenX(zoomed, 150), 0f);
        assertEquals(200f, CoordinateUtils.remoteToScreenY(zoomed, 80), 0f);
        // Screen y 0 maps to (0 - 40) / 2 = -20, so points above the desktop are not clamped.
        assertEquals(-20, CoordinateUtils.screenToRemoteY(zoomed, 0f));
    }
}
