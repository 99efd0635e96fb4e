package com.lormezo.sdk.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lormezo.app.R;
import com.lormezo.sdk.core.backend.database.ConnectionRecord;
import com.lormezo.sdk.core.backend.database.ConnectionsDbAdapter;
import com.lormezo.sdk.core.backend.session.QualityLevel;
import com.lormezo.sdk.core.ui.views.DesktopImageView;
import com.lormezo.sdk.core.util.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Opens DesktopActivity for a device as the connection list does (the record saved, its id and
 * name in AppSettings, the display density as AppSettings.screenDensityDpi, the VNC and OS type as
 * extras), and plays the user's touches on its window.
 */
public final class DesktopStart {

    private static final List<ActivityController<DesktopActivity>> opened = new ArrayList<>();

    private DesktopStart() {
    }

    /** An "other VNC" device on this machine. */
    public static ConnectionRecord device(int port) {
        return new ConnectionRecord("127.0.0.1", port, QualityLevel.HIGH_QUALITY, 0, "desk", "", "", 0, "", false);
    }

    public static ActivityController<DesktopActivity> open(ConnectionRecord record) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectionsDbAdapter db = new ConnectionsDbAdapter(app).open();
        AppSettings.connectionId = db.save(record);
        db.close();
        AppSettings.connectionName = record.getName();
        AppSettings.viewMode = 0;
        AppSettings.screenDensityDpi = app.getResources().getDisplayMetrics().densityDpi;
        ConnectionListActivity.lastMessage = "";
        Intent intent = new Intent(app, DesktopActivity.class).putExtra("vnc_type", 1).putExtra("os_type", 1);
        ActivityController<DesktopActivity> controller = Robolectric.buildActivity(DesktopActivity.class, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Ends the opened screens as the system ends closed ones, their broadcast receivers with them. */
    public static void closeAll() {
        for (ActivityController<DesktopActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    /** Waits until the desktop is shown and fitted to the screen (200 ms after the first frame). */
    public static DesktopImageView awaitDesktop(DesktopActivity activity) {
        final DesktopImageView view = activity.findViewById(R.id.desktop_canvas);
        waitUntil("the desktop", () -> view.getResolution() != null && view.getConnectionDialog() != null
                && !view.getConnectionDialog().isShowing());
        idleFor(300);
        return view;
    }

    public static void waitUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            runDue();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs what is due on the main looper, then what is due a frame later (layout); fails when it
     * never goes idle, as when a task posts itself for good.
     */
    private static void idle() {
        runDue();
        ShadowSystemClock.advanceBy(Duration.ofMillis(17));
        runDue();
    }

    private static void runDue() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 10000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        if (!looper.isIdle()) {
            throw new AssertionError("the main looper never goes idle");
        }
    }

    /**
     * Dispatches one touch action to the window that shows view, as the system does, with a
     * pointer at each (x, y) pair of view's own coordinates.
     */
    public static void touch(View view, int action, float... xy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i] + at[0];
            coords[i].y = xy[2 * i + 1] + at[1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.getRootView().dispatchTouchEvent(event);
        idle();
    }

    public static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** A tap on the middle of view, which must be shown, once the frame that draws it has passed. */
    public static void tap(View view) {
        idle();
        if (!view.isShown()) {
            throw new AssertionError(view + " is not shown");
        }
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** What the window of activity shows. */
    public static Bitmap picture(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        return picture;
    }

    /** The pointer and key events that reach the root window of an X display (xev -root). */
    public static final class XEvents implements AutoCloseable {
        private final Process process;
        private final StringBuffer text = new StringBuffer();

        public XEvents(String display) throws IOException {
            ProcessBuilder pb = new ProcessBuilder("stdbuf", "-oL", "xev", "-root", "-event", "button", "-event", "keyboard");
            pb.environment().put("DISPLAY", display);
            process = pb.redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        text.append(line.trim()).append('\n');
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        /** Waits until the events so far contain every one of parts, in that order. */
        public void await(String... parts) {
            waitUntil(String.join(", ", parts) + " in\n" + text, () -> {
                int at = 0;
                for (String part : parts) {
                    at = text.indexOf(part, at);
                    if (at < 0) {
                        return false;
                    }
                }
                return true;
            });
        }

        public void clear() {
            text.setLength(0);
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
