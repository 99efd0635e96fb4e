/*
 * Starts LoginActivity with a VNC host in its extras and follows the session end to end. The
 * activity opens a DesktopActivity at once, which the test builds from the started intent. The
 * login screen stays alive while the desktop runs. Closing the VNC server ends the session, and
 * the desktop finishes. Once the login screen resumes it finishes too. A later ordinary start in
 * the same process then reaches the main screen.
 */
package com.lormezo.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lormezo.app.R;
import com.lormezo.sdk.core.DesktopActivity;
import com.lormezo.sdk.core.DesktopStart;
import com.lormezo.testing.TestHosts;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** LoginActivity started by another app with a host in its extras (issue 4, job 8; issue 13). */
@RunWith(RobolectricTestRunner.class)
public class ConnectFromIntentTest {

    @Test
    public void startedWithAHostItConnectsAtOnceAndClosesWhenThatSessionEndsAndALaterStartShowsTheMainScreen() throws Exception {
        HttpServer updateServer = AppStart.serveVersion(null);
        try (TestHosts.Vnc vnc = TestHosts.startVnc(null, 640, 480)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                    .putExtra("extra_host", "127.0.0.1").putExtra("extra_port", vnc.port)
                    .putExtra("extra_vnc_type", 1).putExtra("extra_os_type", 1);
            ActivityController<LoginActivity> list = AppStart.launch(true, intent);
            // Robolectric does not launch started activities itself, so the test builds the
            // desktop from the intent LoginActivity started.
            ActivityController<DesktopActivity> desktop = Robolectric.buildActivity(DesktopActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            // Paused as the desktop would cover it.
            list.pause();
            DesktopStart.awaitDesktop(desktop.get());
            // The login screen must survive while the session is open.
            assertFalse(list.get().isFinishing());

            vnc.close();
            // Closing the server is what ends the session.
            DesktopStart.waitUntil("the end of the session", () -> desktop.get().isFinishing());
            desktop.pause().stop().destroy();
            list.resume();
            // Only after resuming does the login screen finish.
            assertTrue(list.get().isFinishing());
            list.pause().stop().destroy();

            // the process lives on: an ordinary start from the launcher
            LoginActivity again = AppStart.start(true);
            // The presence of main_root shows the main screen, not an immediate connect.
            AppStart.waitUntil(() -> again.findViewById(R.id.main_root) != null);
        } finally {
            // Stops the update server at once, even when the test fails.
            updateServer.stop(0);
        }
    }
}
