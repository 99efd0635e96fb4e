/*
 * Drives device connections from the list screen in Robolectric against a local Xvnc host. Each
 * test taps a device through connect. connect builds the DesktopActivity from the intent the list
 * started and keeps its controller in desktop, so close can wait for the session to end and tear
 * it down. The tests cover a LormeZo relay carrying screen and input, a type mismatch that sends
 * the user back to the list with a message, and a reopened device that gets back its zoom, pan and
 * pointer.
 */
package com.lormezo.manager;

import static com.lormezo.sdk.core.DesktopStart.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lormezo.app.R;
import com.lormezo.manager.model.ListItem;
import com.lormezo.sdk.core.ConnectionListActivity;
import com.lormezo.sdk.core.DesktopActivity;
import com.lormezo.sdk.core.DesktopStart;
import com.lormezo.sdk.core.ui.views.DesktopImageView;
import com.lormezo.server.LormezoServer;
import com.lormezo.testing.TestHosts;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Devices tapped in the list: a LormeZo-type one connects over SecureSocket (issue 5), and one
 * opened again gets back the view saved when it was left (issue 4, job 7).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {

    private TestHosts.Vnc vnc;
    private HttpServer updateServer;
    private ActivityController<LoginActivity> listController;
    private LoginActivity list;
    /**
     * Pointer index 1 is shifted into the index bits of ACTION_POINTER_DOWN, so the action reads
     * as a second finger going down; SECOND_UP does the same for lifting it.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    private ActivityController<DesktopActivity> desktop;

    @Before
    public void startToMainScreen() throws Exception {
        ConnectionListActivity.appContext = null; // the first list of the JVM, else
        vnc = TestHosts.startVnc(null, 640, 480);
        updateServer = AppStart.serveVersion(null);
        listController = AppStart.launch(true, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        list = listController.get();
        AppStart.waitUntil(() -> list.findViewById(R.id.main_root) != null);
    }

    @After
    public void close() {
        vnc.close();
        if (desktop != null) {
            // close waits for the activity to finish before taking it through its lifecycle; a
            // test that never connects leaves desktop null and skips this.
            waitUntil("the end of the session", () -> desktop.get().isFinishing());
            desktop.pause().stop().destroy();
        }
        updateServer.stop(0);
    }

    /** Taps a Windows device of vncType at port in the list, and opens the screen it starts. */
    private DesktopActivity connect(int port, int vncType) {
        list.onDeviceSelected(new ListItem(0, "pc", vncType, 1, "127.0.0.1", port, "", 1));
        // The intent the list handed to the system is taken from the application's shadow, so the
        // desktop is built with the list's extras.
        desktop = Robolectric.buildActivity(DesktopActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        return desktop.get();
    }

    @Test
    public void aLormezoDeviceShowsTheDesktopThroughTheServerAndInputReachesIt() throws Exception {
        LormezoServer server = new LormezoServer(0, "127.0.0.1", vnc.port);
        new Thread(server).start();
        // Type 0 at the relay's port makes the session pass through LormezoServer to the Xvnc
        // behind it; the relay's port is read back through getPort.
        DesktopImageView view = DesktopStart.awaitDesktop(connect(server.getPort(), 0));

        vnc.x("xsetroot", "-solid", "#ff0000");
        // The bitmap is fetched once, and the wait below relies on new frames being drawn into
        // this same bitmap.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        waitUntil("the red screen", () -> shown.getPixel(10, 10) == Color.RED);

        DesktopStart.tap(view, 100, 200);
        float[] m = view.getMatrixValues();
        // Maps the tap back to remote pixels by undoing the scale (m[0], m[4]) and the translation
        // (m[2], m[5]). At scale 2 with no offset, (100, 200) gives "x:50 y:100 ". The trailing
        // space stops "x:50 y:10" from matching a pointer at y:100, and the space added to the
        // xdotool output covers output that ends right after the y value.
        String at = "x:" + (int) ((100 - m[2]) / m[0]) + " y:" + (int) ((200 - m[5]) / m[4]) + " ";
        waitUntil("the remote pointer at " + at, () -> {
            try {
                return (vnc.x("xdotool", "getmouselocation") + " ").startsWith(at);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        server.close();
    }

    @Test
    public void aLormezoDeviceAtAPlainVncServerReturnsToTheListWithTheTypeDoesNotMatchMessage() {
        DesktopActivity activity = connect(vnc.port, 0);
        // The list stays paused until the desktop is finishing and is resumed afterwards, as on a
        // return to it; the message dialog is then checked.
        listController.pause();
        waitUntil("the list", activity::isFinishing);
        listController.resume();
        assertEquals(list.getString(R.string.vnc_type_not_matching_lormezo_to_othervnc),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.comment)).getText().toString());
    }

    @Test
    public void aDeviceOpenedAgainGetsBackTheZoomPanAndPointerItWasLeftWith() {
        DesktopImageView view = DesktopStart.awaitDesktop(connect(vnc.port, 1));
        // The first finger stays at x 100 while the second moves from 200 to 300, so the gap
        // widens from 100 to 200 pixels, a spread that zooms in; the tap after it moves the
        // pointer.
        DesktopStart.touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        DesktopStart.touch(view, SECOND_DOWN, 100, 100, 200, 100);
        DesktopStart.touch(view, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
        DesktopStart.touch(view, SECOND_UP, 100, 100, 300, 100);
        DesktopStart.touch(view, MotionEvent.ACTION_UP, 100, 100);
        DesktopStart.tap(view, 120, 150);
        DesktopStart.idleFor(500);
        // The clone keeps a copy that later changes to the returned array cannot reach.
        float[] left = view.getMatrixValues().clone();
        float x = desktop.get().findViewById(R.id.cursor_view).getX();
        desktop.get().findViewById(R.id.exit_connection_layout).performClick();
        DesktopStart.idleFor(0);
        // The exit button shows a confirmation that is found as a fragment by its tag, and its ok
        // button ends the session.
        DialogFragment ask = (DialogFragment) desktop.get().getFragmentManager().findFragmentByTag("RemoteExitCheckDialog");
        DesktopStart.tap(ask.getDialog().findViewById(R.id.ok_twobutton));
        waitUntil("the list", desktop.get()::isFinishing);
        // The first desktop is torn down here because connect below replaces desktop, which leaves
        // close to handle only the second.
        desktop.pause().stop().destroy();

        DesktopImageView again = DesktopStart.awaitDesktop(connect(vnc.port, 1));
        // Small tolerances allow for float rounding when the saved zoom, pan and pointer position
        // are applied again.
        assertArrayEquals(left, again.getMatrixValues(), 0.001f);
        assertEquals(x, desktop.get().findViewById(R.id.cursor_view).getX(), 0.01f);
    }
}
