package com.lormezo.manager;

import static com.lormezo.sdk.core.DesktopStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.lormezo.app.R;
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

/** A LormeZo-type device, tapped in the list, connects over SecureSocket (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class LormezoConnectionTest {

    private TestHosts.Vnc vnc;
    private HttpServer updateServer;
    private ActivityController<LoginActivity> listController;
    private LoginActivity list;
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
            waitUntil("the end of the session", () -> desktop.get().isFinishing());
            desktop.pause().stop().destroy();
        }
        updateServer.stop(0);
    }

    /** Picks a LormeZo-type Windows device at port as the list does, and opens the screen it starts. */
    private DesktopActivity connect(int port) {
        list.connectToHost("lz", "127.0.0.1:" + port, 0, 1);
        desktop = Robolectric.buildActivity(DesktopActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        return desktop.get();
    }

    @Test
    public void aLormezoDeviceShowsTheDesktopThroughTheServerAndInputReachesIt() throws Exception {
        LormezoServer server = new LormezoServer(0, "127.0.0.1", vnc.port);
        new Thread(server).start();
        DesktopImageView view = DesktopStart.awaitDesktop(connect(server.getPort()));

        vnc.x("xsetroot", "-solid", "#ff0000");
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        waitUntil("the red screen", () -> shown.getPixel(10, 10) == Color.RED);

        DesktopStart.tap(view, 100, 200);
        float[] m = view.getMatrixValues();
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
        DesktopActivity activity = connect(vnc.port);
        listController.pause();
        waitUntil("the list", activity::isFinishing);
        listController.resume();
        assertEquals(list.getString(R.string.vnc_type_not_matching_lormezo_to_othervnc),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.comment)).getText().toString());
    }
}
