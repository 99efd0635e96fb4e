/*
 * Drives the SSH tunnel service against a local sshd started once for the class, the way the app's
 * desktop screen drives it. Each test starts the service from an intent, then answers the prompts
 * it opens by building those activities from their start intents and tapping their buttons. A
 * local broadcast receiver registered before each test collects the "ssh-is-connected" and
 * "ssh-is-lost" actions into a list that polled conditions read. Outcomes are checked through the
 * stored host fingerprint, the forwarded local port, the service stopping itself and the static
 * last message of the connection list.
 */
package com.lormezo.sdk.core.backend.ssh;

import static com.lormezo.sdk.core.DesktopStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormezo.app.R;
import com.lormezo.sdk.core.ConnectionListActivity;
import com.lormezo.sdk.core.DesktopActivity;
import com.lormezo.sdk.core.DesktopStart;
import com.lormezo.sdk.core.backend.database.ConnectionRecord;
import com.lormezo.sdk.core.backend.database.ConnectionsDbAdapter;
import com.lormezo.sdk.core.backend.session.QualityLevel;
import com.lormezo.sdk.core.ui.dialogs.FingerprintDialogActivity;
import com.lormezo.sdk.core.ui.dialogs.SshPasswordActivity;
import com.lormezo.sdk.core.ui.views.DesktopImageView;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.testing.TestHosts;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** SSHTunnelService against Debian's sshd on loopback, alone and started by DesktopActivity (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class SSHTunnelServiceTest {

    /**
     * Shared by every test and by record, so it is started before any test and closed only after
     * all of them.
     */
    private static TestHosts.Ssh sshd;
    /**
     * Appended by the broadcast receiver and read by waitUntil conditions; the copy-on-write list
     * lets both happen without locking.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();
    private Application app;

    @BeforeClass
    public static void startSshd() throws Exception {
        sshd = TestHosts.startSshd();
    }

    @AfterClass
    public static void stopSshd() {
        sshd.close();
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("ssh-is-connected");
        filter.addAction("ssh-is-lost");
        // A new receiver is registered before each test, and its actions land in this test
        // instance's own list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        // Saves a connection and makes it current, so the service has a row to store the accepted
        // host fingerprint against.
        ConnectionsDbAdapter db = new ConnectionsDbAdapter(app).open();
        AppSettings.connectionId = db.save(record(5900));
        db.close();
        // Reset to empty so the startsWith and equals checks below see only a message this test
        // produced.
        ConnectionListActivity.lastMessage = "";
    }

    private static ConnectionRecord record(int port) {
        return new ConnectionRecord("127.0.0.1", port, QualityLevel.HIGH_QUALITY, 0, "tunnelled", TestHosts.SSH_USER,
                "127.0.0.1", sshd.port, TestHosts.SSH_PASSWORD, true);
    }

    /** Starts the service as DesktopActivity does, forwarding to the given port on the SSH host. */
    private SSHTunnelService start(String password, int port) {
        // A null password leaves the service nothing to log in with, so it has to open the
        // password prompt.
        Intent intent = new Intent(app, SSHTunnelService.class).putExtra("host", "127.0.0.1").putExtra("port", port)
                .putExtra("ssh_host", "127.0.0.1").putExtra("ssh_port", sshd.port)
                .putExtra("ssh_username", TestHosts.SSH_USER).putExtra("ssh_password", password);
        // startCommand runs with flags 0 and start id 1; the returned instance lets callers check
        // whether the service stopped itself.
        return Robolectric.buildService(SSHTunnelService.class, intent).create().startCommand(0, 1).get();
    }

    /** The prompt that the service opened, started as the system starts it. */
    private <T extends Activity> T prompt(Class<T> type) {
        // Waits until the service queues an activity start, then pops that intent so the next call
        // sees the following one.
        waitUntil(type.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the service's own intent so the prompt gets the extras the service put on it;
        // setup takes it through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void tap(Activity activity, int id) {
        DesktopStart.tap(activity.findViewById(id));
    }

    /** The back key, pressed on the window of activity. */
    private static void back(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // A down event then an up event, as a hardware key reaches the window, so the activity's
        // own back handling runs.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theTunnelAsksForTheHostKeyAndPasswordThenForwardsALocalPort() throws Exception {
        // Forwarding to sshd's own port makes the tunnel's far end an SSH server, so no VNC server
        // is needed in this test.
        start(null, sshd.port);
        FingerprintDialogActivity hostKey = prompt(FingerprintDialogActivity.class);
        String fingerprint = ((TextView) hostKey.findViewById(R.id.fingerprint_text)).getText().toString();
        tap(hostKey, R.id.accept);
        SshPasswordActivity password = prompt(SshPasswordActivity.class);
        ((EditText) password.findViewById(R.id.password_text)).setText(TestHosts.SSH_PASSWORD);
        tap(password, R.id.password_submit);
        waitUntil("the tunnel", () -> heard.contains("ssh-is-connected"));

        ConnectionsDbAdapter db = new ConnectionsDbAdapter(app).open();
        // The fingerprint shown in the dialog must be the one saved for the current connection
        // once accepted.
        assertEquals(fingerprint, db.getSshFingerprint(AppSettings.connectionId));
        db.close();
        // the forwarded port reaches the SSH host's own port 127.0.0.1:sshd.port, whose banner comes back
        try (Socket socket = new Socket("127.0.0.1", AppSettings.sshTunnelPort)) {
            // An SSH server sends its identification line first, so reading one line through the
            // forwarded port proves the tunnel reaches it without sending anything.
            String banner = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            assertTrue(banner, banner.startsWith("SSH-2.0-"));
        }
    }

    @Test
    public void aRejectedHostKeyOrAWrongPasswordEndsTheTunnelWithItsMessage() {
        // Three endings run in turn against the same sshd and the same saved connection.
        SSHTunnelService rejected = start(TestHosts.SSH_PASSWORD, sshd.port);
        tap(prompt(FingerprintDialogActivity.class), R.id.deny);
        waitUntil("the end", () -> shadowOf(rejected).isStoppedBySelf());
        assertTrue(ConnectionListActivity.lastMessage, ConnectionListActivity.lastMessage.startsWith("SSH Error: "));

        // The password is given up front, so only the host key prompt appears before the login
        // fails.
        SSHTunnelService refused = start("wrong-secret", sshd.port);
        tap(prompt(FingerprintDialogActivity.class), R.id.accept);
        waitUntil("the end", () -> shadowOf(refused).isStoppedBySelf());
        assertEquals("SSH authentication error!", ConnectionListActivity.lastMessage);
        // Across all three cases no connected broadcast may have arrived.
        assertFalse(heard.contains("ssh-is-connected"));

        // the back key on the password prompt answers as its Cancel does
        SSHTunnelService cancelled = start(null, sshd.port);
        // The next prompt expected is the password one, so the host key accepted in the case
        // before is not asked for again.
        back(prompt(SshPasswordActivity.class));
        waitUntil("the end", () -> shadowOf(cancelled).isStoppedBySelf());
    }

    @Test
    public void anSshDeviceShowsItsDesktopThroughTheTunnelAndClosesWhenTheConnectionIsLost() throws Exception {
        try (TestHosts.Vnc vnc = TestHosts.startVnc(null, 320, 240)) {
            // The test server needs no VNC password and the record carries the SSH password, so
            // only the host key prompt is answered.
            DesktopActivity activity = DesktopStart.open(record(vnc.port)).get();
            // The activity asks for the tunnel service; Robolectric records the start without
            // running it, so the test builds the service from that intent.
            Intent tunnel = shadowOf(activity).getNextStartedService();
            assertEquals(SSHTunnelService.class.getName(), tunnel.getComponent().getClassName());
            Robolectric.buildService(SSHTunnelService.class, tunnel).create().startCommand(0, 1);
            tap(prompt(FingerprintDialogActivity.class), R.id.accept);
            DesktopImageView desktop = DesktopStart.awaitDesktop(activity);
            // A canvas at the server's 320 by 240 size shows that frames crossed the tunnel.
            assertEquals(new Point(320, 240), desktop.getResolution());

            // the SSH connection is lost: the sshd process serving it ends
            ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("/sshd"))
                    .flatMap(ProcessHandle::children).forEach(ProcessHandle::destroy);
            // The children of the listening sshd serve its connections, so ending them drops the
            // tunnel while the listener stays up; the lost broadcast, the activity finishing and a
            // stopped service are then all awaited.
            waitUntil("the end of the session and its tunnel", () -> heard.contains("ssh-is-lost")
                    && activity.isFinishing() && shadowOf(activity).getNextStoppedService() != null);
        } finally {
            // Closes every desktop opened, whether the assertions passed or not.
            DesktopStart.closeAll();
        }
    }
}
