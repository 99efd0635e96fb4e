/*
 * Runs an SSH session with a local port forward toward the remote desktop host, doing its network
 * work on background threads. onStartCommand builds a ConnectionSettings from intent extras and
 * starts a thread that checks for a network and calls connect. connect opens the session, verifies
 * the host key, authenticates, starts the forward, stores its port in AppSettings.sshTunnelPort
 * and broadcasts ssh-is-connected; a false result stops the service. When the host key or a
 * password needs user input, the connecting thread posts a Message to promptHandler and waits on
 * promptLock. The handler opens a dialog activity and registers promptReceiver, whose reply sets
 * fields and wakes the thread.
 */
package com.lormezo.sdk.core.backend.ssh;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.ConnectionMonitor;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.LocalPortForwarder;
import ch.ethz.ssh2.ServerHostKeyVerifier;
import ch.ethz.ssh2.channel.LocalAcceptThread;
import com.lormezo.sdk.core.ConnectionListActivity;
import com.lormezo.sdk.core.backend.database.ConnectionsDbAdapter;
import com.lormezo.sdk.core.backend.session.ConnectionSettings;
import com.lormezo.sdk.core.ui.dialogs.FingerprintDialogActivity;
import com.lormezo.sdk.core.ui.dialogs.SshPasswordActivity;
import com.lormezo.sdk.core.util.AppSettings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

public class SSHTunnelService extends Service implements ConnectionMonitor, ServerHostKeyVerifier, InteractiveCallback {
    private Connection sshSession = null;
    /**
     * Public static flags. connecting is true while the start thread runs, and disconnecting is
     * true while the close thread started in onDestroy runs.
     */
    public static volatile boolean connecting = false;
    public static volatile boolean disconnecting = false;
    private LocalPortForwarder portForward = null;
    private ConnectionSettings tunnelConfig = null;
    /**
     * Written by verifyServerHostKey and by promptReceiver, then returned by verifyServerHostKey
     * after its wait.
     */
    private boolean fingerprintAccepted = false;
    /**
     * Static monitor that the connecting thread waits on while a dialog is open. promptReceiver
     * calls notifyAll on it for every answer, including a cancel.
     */
    private static final Object promptLock = new Object();
    private volatile boolean connected = false;

    final BroadcastReceiver promptReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Registered by promptHandler for a single action and unregistered at the end of
            // onReceive, so each registration handles one answer.
            if (intent.getAction().equals("finger-print-action")) {

                if (intent.getBooleanExtra("finger-print-action-accept", false)) {
                    fingerprintAccepted = true;
                    synchronized (promptLock) {
                        promptLock.notifyAll();
                    }
                } else {
                    fingerprintAccepted = false;
                    synchronized (promptLock) {
                        promptLock.notifyAll();
                    }
                }
            } else if (intent.getAction().equals("request-password-action")) {
                // A missing cancel extra counts as a cancel. The waiting thread is woken with the
                // password unchanged, and the service is asked to stop.
                if (intent.getBooleanExtra("cancel-password-extra", true)) {
                    synchronized (promptLock) {
                        promptLock.notifyAll();
                    }
                    SSHTunnelService.this.stopSelf();
                } else {

                    String pass = intent.getStringExtra("received-password-extra");
                    // The typed password replaces the one from the intent, and authenticate uses
                    // it once its wait returns.
                    tunnelConfig.setPassword(pass);
                    synchronized (promptLock) {
                        promptLock.notifyAll();
                    }
                }
            }
            LocalBroadcastManager.getInstance(SSHTunnelService.this).unregisterReceiver(promptReceiver);
        }

    };

    /**
     * The listening port is read through reflection: first the private field lat of the forwarder
     * (its accept thread), then that thread's field ss (the ServerSocket). A missing field or
     * denied access is rethrown as IOException, which startPortForward catches.
     */
    private int readLocalPort(LocalPortForwarder forwarder) throws IOException {
        try {
            Field acceptThreadField = forwarder.getClass().getDeclaredField("lat"); //NoSuchFieldException
            acceptThreadField.setAccessible(true);
            LocalAcceptThread acceptThread = (LocalAcceptThread) acceptThreadField.get(forwarder); //IllegalAccessException
            Field serverSocketField = acceptThread.getClass().getDeclaredField("ss"); //NoSuchFieldException
            serverSocketField.setAccessible(true);
            ServerSocket serverSocket = (ServerSocket) serverSocketField.get(acceptThread);
            return serverSocket.getLocalPort();

        } catch (NoSuchFieldException e) {
            throw new IOException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Tries three methods in order and returns on the first success: none, then password, then
     * keyboard-interactive, with this object answering the prompts. Failures are logged, and for
     * the last two they are also recorded in ConnectionListActivity.lastMessage. connect learns
     * the outcome only from isAuthenticationComplete.
     */
    private void authenticate() {
        try {
            // Any exception from this call or from the none attempt is logged, and the method
            // falls through to the password step.
            sshSession.getRemainingAuthMethods(tunnelConfig.getSshUsername());

            if (sshSession
                    .authenticateWithNone(tunnelConfig.getSshUsername())) {
                Log.d("Remote Ripple. SSH", "Authenticate with none");
                return;
            }
        } catch (Exception e) {
            Log.d("Remote Ripple. SSH", "Host does not support 'none' authentication.");
        }

        try {
            if (sshSession
                    .isAuthMethodAvailable(tunnelConfig.getSshUsername(), "password")) {
                // A null or empty password makes this thread ask through promptHandler, then block
                // on promptLock until promptReceiver answers or cancels.
                if (tunnelConfig.getPassword() == null
                        || tunnelConfig.getPassword().equals("")) {

                    // ask the user for the SSH password and wait for the answer
                    Bundle bundle = new Bundle();
                    bundle.putInt("message-type", 1988);

                    Message msg = new Message();
                    msg.setData(bundle);
                    promptHandler.sendMessage(msg);
                    synchronized (promptLock) {
                        promptLock.wait();
                    }

                }
                if (sshSession.authenticateWithPassword(tunnelConfig.getSshUsername(),tunnelConfig.getPassword())) {
                    Log.d("Remote Ripple. SSH", "Authenticate with password");
                    return;
                } else
                    ConnectionListActivity.lastMessage = "SSH authentication error!";

            }
        } catch (IllegalStateException e) {

            Log.e("Remote Ripple. SSH",
                    "Connection went away while we were trying to authenticate",
                    e);
            ConnectionListActivity.lastMessage = "SSH authentication error: "
                    + e.getLocalizedMessage();
        } catch (Exception e) {
            Log.e("Remote Ripple. SSH", "Problem during handleAuthentication()",
                    e);
            ConnectionListActivity.lastMessage = "SSH authentication error: "
                    + e.getLocalizedMessage();
        }

        // Reached after any password outcome other than success, including a rejected password, so
        // keyboard-interactive is still tried when the server offers it.
        try {

            if (sshSession.isAuthMethodAvailable(
                    tunnelConfig.getSshUsername(), "keyboard-interactive")) {
                sshSession.authenticateWithKeyboardInteractive(
                        tunnelConfig.getSshUsername(), this);
            }
        } catch (Exception e) {
            Log.d("Remote Ripple. SSH",
                    "Host does not support 'Keyboard-Interactive' authentication.");
            ConnectionListActivity.lastMessage = e.getLocalizedMessage();
        }

    }

    private void disconnect() {
        // connected is cleared first. An IOException from closing the forwarder is dropped so that
        // the session below still gets closed.
        connected = false;
        try {
            if (portForward != null) {
                portForward.close();
                portForward = null;
            }
        } catch (IOException e1) {
        }

        if (sshSession != null) {
            sshSession.close();
            sshSession = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void connectionLost(Throwable reason) {
        Log.d("Remote Ripple. SSH","Connection Lost");
        Intent intent = new Intent("ssh-is-lost");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {

        // tunnelConfig is set only in onStartCommand, so a null here means there is nothing to
        // close. Closing runs on a new thread, and disconnecting stays true until that thread
        // ends.
        if (tunnelConfig != null) {
            SSHTunnelService.disconnecting = true;
            new Thread() {
                public void run() {

                    SSHTunnelService.this.disconnect();
                    SSHTunnelService.disconnecting = false;

                }
                }.start();
            }

        super.onDestroy();

    }

    /**
     * Returns true only when the session connects, authentication completes and the forward
     * starts. Each failure is logged, its text is put in ConnectionListActivity.lastMessage, and
     * false is returned.
     */
    public boolean connect() {
        boolean result = false;
        try {
            sshSession = new Connection(tunnelConfig.getSshHost(), tunnelConfig.getSshPort());
            sshSession.addConnectionMonitor(this);
            // This object checks the host key. The numbers are the library's connect and
            // key-exchange timeouts in milliseconds: 10 s and 20 s.
            sshSession.connect(this,10000,20000);
            connected = true;
            ConnectionListActivity.lastMessage = "";
        } catch (Exception e) {
            Log.e("Remote Ripple. SSH",
                    "Problem in SSH connection thread during connecting", e);
            ConnectionListActivity.lastMessage = "SSH Error: "
                    + e.getLocalizedMessage();
            return false;
        }
        // Authenticate
        try {
            if (connected && !sshSession.isAuthenticationComplete()) {
                authenticate();
            }

        } catch (Exception e) {
            Log.e("Remote Ripple. SSH",
                    "Problem in SSH connection thread during authentication", e);
            ConnectionListActivity.lastMessage = "SSH Error: "
                    + e.getLocalizedMessage();
            return result;
        }

        try {
            if (sshSession.isAuthenticationComplete()) { // start port forwarding, then announce the connection
                result = startPortForward();
                Intent intent = new Intent("ssh-is-connected");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }  catch (Exception e) {
            Log.e("Remote Ripple. SSH","Problem in SSH connection thread during enabling port", e);
            ConnectionListActivity.lastMessage = "SSH Error: "
                    + e.getLocalizedMessage();
        }
        return result;
    }

    @Override
    public boolean verifyServerHostKey(String host, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws InterruptedException {
        // The key's hex fingerprint is compared with the one saved for AppSettings.connectionId. A
        // match returns true with no prompt. No saved value opens the dialog with state 121, and a
        // different value opens it with state 12; in both cases the thread blocks until
        // promptReceiver sets fingerprintAccepted.
        String fingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);

        ConnectionsDbAdapter dbHelper = new ConnectionsDbAdapter(this);
        dbHelper.open();
        String storedFingerprint = dbHelper.getSshFingerprint(AppSettings.connectionId);
        dbHelper.close();

        fingerprintAccepted = fingerprint.equals(storedFingerprint);

        if (storedFingerprint == null) {
            // unknown host key: let the user confirm it
            Bundle bundle = new Bundle();
            bundle.putString("finger-print", fingerprint);
            bundle.putInt("finger-print-state", 121);

            Message msg = new Message();
            msg.setData(bundle);
            promptHandler.sendMessage(msg);
            synchronized (promptLock) {
                promptLock.wait();
            }
        } else if (!fingerprintAccepted) {
            // host key differs from the stored one
            Bundle bundle = new Bundle();
            bundle.putString("finger-print", fingerprint);
            bundle.putInt("finger-print-state", 12);

            Message msg = new Message();
            msg.setData(bundle);
            promptHandler.sendMessage(msg);
            synchronized (promptLock) {
                promptLock.wait();
            }

        }
        return fingerprintAccepted;
    }

    @Override
    public String[] replyToChallenge(String name, String instruction,
                      int numPrompts, String[] prompt, boolean[] echo) {

        // Prompts whose text contains "password" in any case get the stored password, and the
        // others stay null. For example, prompts "Password:" and "Verification code:" give
        // {password, null}.
        String[] result = new String[numPrompts];

        for (int i = 0; i < numPrompts; i++) {
            if (prompt[i].toLowerCase().contains("password"))
                result[i] = tunnelConfig.getPassword();
        }

        return result;
    }

    /**
     * Built with the no-argument Handler constructor as a field of the service, so messages run on
     * the service's main thread and not on the connecting thread that is blocked waiting.
     * message-type 1988 opens the password screen. Any other message, including those from
     * verifyServerHostKey, which carry no message-type and so read as 0, opens the fingerprint
     * dialog.
     */
    final Handler promptHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Intent intent;
            IntentFilter iFilter;
            Bundle bundle = msg.getData();
            switch (bundle.getInt("message-type")) {
                case 1988:

                    intent = new Intent(SSHTunnelService.this,
                            SshPasswordActivity.class);
                    iFilter = new IntentFilter("request-password-action");
                    break;
                default:
                    intent = new Intent(SSHTunnelService.this,
                            FingerprintDialogActivity.class);
                    iFilter = new IntentFilter("finger-print-action");

                    break;
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The whole bundle is passed on, so the fingerprint dialog receives finger-print and
            // finger-print-state.
            intent.putExtras(bundle);
            startActivity(intent);
            // The receiver is registered after startActivity, and only for the action the opened
            // screen answers with.
            LocalBroadcastManager.getInstance(SSHTunnelService.this).registerReceiver(promptReceiver, iFilter);
        }

    };

    public boolean startPortForward() {

        boolean result = false;
        try {
            // Local port 0 lets the system choose a free port. The chosen port is read back and
            // stored in AppSettings.sshTunnelPort.
            this.portForward = sshSession.createLocalPortForwarder(
                    0, tunnelConfig.getHost(),
                    tunnelConfig.getPort());

            AppSettings.sshTunnelPort = readLocalPort(this.portForward);
            result = true;
        } catch (Exception e) {
            Log.e("Remote Ripple. SSH",
                    "Could not create local port forward", e);
            ConnectionListActivity.lastMessage = "SSH Error: Could not create local port forward: "
                    + e.getLocalizedMessage();

        }

        return result;

    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras fall back to port 5900 for the remote host and 22 for SSH.
        String rippleHost = intent.getStringExtra("host");
        int ripplePort = intent.getIntExtra("port", 5900);
        String sshHost = intent.getStringExtra("ssh_host");
        int sshPort = intent.getIntExtra("ssh_port", 22);
        String sshUser = intent.getStringExtra("ssh_username");
        String sshPass = intent.getStringExtra("ssh_password");
        String sshFingerprint = intent.getStringExtra("ssh_fingerprint");
        tunnelConfig = new ConnectionSettings(rippleHost, ripplePort, true,
                sshHost, sshPort, sshUser);
        tunnelConfig.setPassword(sshPass);
        // Network work runs off the main thread. A missing network or a false from connect stops
        // the service, and connecting is cleared either way.
        new Thread(new Runnable() {
            public void run() {
                connecting = true;
                if ( ! isNetworkAvailable() || !connect()){
                    connected = false;
                    SSHTunnelService.this.stopSelf();
                }
                connecting = false;
            }
        }).start();


        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }
}
