/*
 * Runs one remote-desktop session for a ConnectionRecord on its own thread and then relays user
 * input to it. run() picks the endpoint, opens a plain or SecureSocket depending on the secure
 * flag, wraps it in a BandwidthMeterBase, fills EncodingSettings from the record, performs the
 * handshake, rejects oversized framebuffers and starts the RemoteSession with a RemoteClipboard.
 * Failures inside run are reported through sessionCallbacks.onError and do not propagate out of
 * the thread. The input methods share pointerX, pointerY and buttonMask and send through
 * remoteSession, which is null before run succeeds and after stop.
 */
package com.lormezo.sdk.core.backend.session;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.util.Log;

import com.lormezo.app.R;
import com.lormezo.manager.blastsock.SecureSocket;
import com.lormezo.sdk.core.ObjectWrapper;
import com.lormezo.sdk.core.backend.RemoteClipboard;
import com.lormezo.sdk.core.backend.database.ConnectionRecord;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.core.util.RatingHelper;
import com.lormezo.sdk.exceptions.AuthenticationFailedException;
import com.lormezo.sdk.exceptions.ClosedConnectionException;
import com.lormezo.sdk.exceptions.ConnectionFailedException;
import com.lormezo.sdk.exceptions.FatalException;
import com.lormezo.sdk.exceptions.TransportException;
import com.lormezo.sdk.exceptions.UnsupportedProtocolVersionException;
import com.lormezo.sdk.exceptions.UnsupportedSecurityTypeException;
import com.lormezo.sdk.metrics.BandwidthMeter;
import com.lormezo.sdk.metrics.BandwidthMeterBase;
import com.lormezo.sdk.protocol.DesktopListener;
import com.lormezo.sdk.protocol.ErrorListener;
import com.lormezo.sdk.protocol.RemoteDisplayCallback;
import com.lormezo.sdk.protocol.client.EncodingSettings;
import com.lormezo.sdk.protocol.client.RemoteSession;
import com.lormezo.sdk.protocol.encoding.EncodingType;
import com.lormezo.sdk.protocol.messages.KeyEvent2;
import com.lormezo.sdk.protocol.messages.PointerEvent;

import java.io.IOException;
import java.net.Socket;
import java.util.Locale;

public class SessionThread
            implements Runnable {

    private RemoteSession remoteSession;

    /**
     * Last pointer position sent, kept within 0 to the framebuffer size by movePointer.
     */
    private short pointerX;
    private short pointerY;

    private final ConnectionRecord record;

    private final DesktopListener sessionCallbacks;
    private final RemoteDisplayCallback listener;
    private final ErrorListener errorListener;

    private Socket socket;

    private SecureSocket socketEnc; // enc socket
    /**
     * Current pressed-button mask, sent with every pointer event so moves and button changes
     * agree.
     */
    private byte buttonMask = 0;

    /**
     * Passed unchanged to the RemoteSession constructor; separate from the record's QualityLevel.
     */
    private int quality;
    /**
     * Null until run builds it, so getClientSettings returns null before then.
     */
    private EncodingSettings clientSettings;
    private RemoteClipboard remoteClipboard;

    private Resources resources;
    private boolean secure;

    private ClipboardManager clipboard;
    private Context context;

    public SessionThread(ConnectionRecord record,
                         ErrorListener errorListener, RemoteDisplayCallback listener,
                         DesktopListener callbacks, ClipboardManager clipboard , Context context, boolean secure, int quality) {
        this.record = record;
        this.errorListener = errorListener;
        this.listener = listener;

        this.sessionCallbacks = callbacks;

        this.resources = context.getResources();

        this.context = context;
        this.clipboard = clipboard;

        this.secure = secure;

        this.quality = quality;
    }

    private Socket openSocket(String host, int port) throws ConnectionFailedException {
        Socket s;
        try {
            // new Socket either returns a connected socket or throws, and the IOException is
            // rethrown as ConnectionFailedException for run's catch chain.
            s = new Socket(host, port);
        } catch (IOException io) {
            Log.e("RemoteRipple.", "Could not create a socket!");
            throw new ConnectionFailedException(io);
        }

        return s;
    }

    private void sendPointerEvent() {
        // A no-op before run creates the session and after stop clears it.
        if (remoteSession != null) {
            remoteSession.sendMessage(new PointerEvent(buttonMask, pointerX, pointerY));
        }
    }

    public Point movePointer(short x, short y) {
        Point delta = new Point();

        if (remoteSession != null) {
            pointerX = x;
            pointerY = y;

            // Coordinates may equal the framebuffer size; beyond it the pointer is clamped and
            // delta holds the correction. Example: width 1024 and x = 1100 give delta.x = -76 and
            // pointerX = 1024; x = -10 gives delta.x = 10 and pointerX = 0.
            if (pointerX > remoteSession.getFramebufferWidth()) {
                delta.x = remoteSession.getFramebufferWidth() - pointerX;
                pointerX = (short) remoteSession.getFramebufferWidth();
            } else if (pointerX < 0) {
                delta.x = -pointerX;
                pointerX = 0;
            }
            if (pointerY > remoteSession.getFramebufferHeight()) {
                delta.y = remoteSession.getFramebufferHeight() - pointerY;
                pointerY = (short) remoteSession.getFramebufferHeight();
            } else if (pointerY < 0) {
                delta.y = -pointerY;
                pointerY = 0;
            }

            sendPointerEvent();
        }
        // Delta stays (0, 0) when the point is in range or when no session exists, and in the
        // latter case nothing is sent.
        return delta;
    }

    public EncodingSettings getClientSettings() {
        return clientSettings;
    }


    public void setButtonMask(byte mask) {
        this.buttonMask = mask;
        // Resends the current position with the new mask so the press or release happens where the
        // pointer already is.
        sendPointerEvent();

    }

    public void sendKeyTap(int key) {
        // Key code 16777226 is sent as the Return keysym
        if (key == 16777226) {
            key = 0xff0d;
        }

        // Sends a press followed by a release; nothing is sent when no session exists.
        if (remoteSession != null) {
            remoteSession.sendMessage(new KeyEvent2(key, true));
            remoteSession.sendMessage(new KeyEvent2(key, false));
        }
    }

    public void sendKey(int key, boolean down) {
        // Key code 16777226 is sent as the Return keysym
        if (key == 16777226) {
            key = 0xff0d;
        }

        // Unlike sendKeyTap this does not check remoteSession, so it must be called only while a
        // session is running.
        remoteSession.sendMessage(new KeyEvent2(key, down));
    }


    public void setConnectionListener(ObjectWrapper callback) {
    }

    public String getServerName() {
        // Empty string when no session exists.
        return remoteSession != null ? remoteSession.getDesktopName() : "";
    }

    public void sendButtonClick(byte mask) {
        // Presses with the given mask and then releases with 0 at the current position, without
        // changing buttonMask; it needs a running session.
        remoteSession.sendMessage(new PointerEvent(mask, pointerX, pointerY));
        remoteSession.sendMessage(new PointerEvent((byte) 0, pointerX, pointerY));
    }

    public void releaseButtons() {
        // Clears all buttons and sends the cleared mask at the current position.
        buttonMask = 0;
        sendPointerEvent();

    }


    public void stop() {
        // The session is closed and nulled first, so the guarded input methods become no-ops while
        // sendKey, sendButtonClick and flush would throw.
        if (remoteSession != null) {
            remoteSession.close();
            remoteSession = null;
        }

        if (socket != null) {
            try {
                Log.d("Park", "connection stop workingSocket.close start...");
                socket.close();
            } catch (IOException e) {
                Log.e("Park", "Tried to close socket : " + e.getMessage());
            }
            Log.d("Park", "Closed right now!");

            // "ssh-is-lost" is broadcast locally whenever a plain socket was present, even if
            // closing it failed.
            Intent intent = new Intent("ssh-is-lost");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        if (socketEnc != null) {
            try {
                Log.d("Park", "connection stop workingSocketEnc.close start...");
                socketEnc.disconnect();
            }
            catch (Exception e) {
                Log.e("Park", "Tried to close socket : " + e.getMessage());
            }
            Log.d("Park", "Closed right now!");

            // The same broadcast goes out for the encrypted socket; neither socket field is
            // cleared, so calling stop again closes and broadcasts again.
            Intent intent = new Intent("ssh-is-lost");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


    public void flush() {
        // Needs a running session, since remoteSession is not checked here.
        remoteSession.flush();
    }


    public ConnectionRecord getRecord() {
        return record;
    }

    @Override
    public void run() {
        System.gc();

        try {
            String host;
            int port;

            {
                // With SSH tunnelling the session connects to localhost on AppSettings.sshTunnelPort
                // instead of the record's host and port.
                if (this.record.isSshEnabled()) {
                    // The tunnel listens locally, so the record's own host and port are not used
                    // in this branch.
                    host = "localhost";
                    port = AppSettings.sshTunnelPort;
                } else {
                    host = record.getHost();
                    port = record.getPort();
                }
            }

            BandwidthMeterBase bandwidthHandler;
            if (secure) {
                socketEnc = new SecureSocket(host, port);
                // dispatch is issued on the new SecureSocket before it is wrapped for bandwidth
                // measurement.
                socketEnc.dispatch(SecureSocket.CryptCommand.BLASTSOCK_CRYPT_RECVAESKEY);

                if (socketEnc == null) {
                    sessionCallbacks.onError("Enc Socket is null!");
                    throw new ClosedConnectionException(new Throwable("Could not create Enc Socket!"));
                }

                bandwidthHandler = new BandwidthMeterBase(socketEnc);
            }

            else {
                socket = openSocket(host, port);
                // Disabling Nagle's algorithm lets small messages such as input events go out
                // without delay.
                socket.setTcpNoDelay(true);

                if (socket == null) {
                    sessionCallbacks.onError("Socket is null!");
                    throw new ClosedConnectionException(new Throwable("Could not create Socket!"));
                }

                bandwidthHandler = new BandwidthMeterBase(socket);
            }

            BandwidthMeter bandwidthMeter = new BandwidthMeter();
            bandwidthHandler.setBandwidthMeter(bandwidthMeter);


            // Defaults are created first and then overridden from the record's quality, copy-rect
            // flag and encoder.
            clientSettings = EncodingSettings.createDefault();

            if (record != null) {
                // Publishes the record's quality in shared AppSettings for other code to read.
                AppSettings.qualityMode = this.record.getQuality();
                clientSettings.setColorDepth(this.record.getQuality().getColorDepth());
                // JPEG quality 6 when the level allows JPEG, -6 otherwise; HIGH_QUALITY and
                // ULTRA_QUALITY give 6.
                clientSettings.setJpegQuality(record.getQuality().isJpegAllowed() ? 6 : -6);
                clientSettings.setCopyRectEnabled(record.isCopyRect());
                clientSettings.setAllowRaw(false);

                int encCode = record.getEncoder();
                EncodingType encoder;
                try {
                    // An unknown encoder id makes fromId throw IllegalArgumentException, which is
                    // caught here and replaced by TIGHT rather than reaching the outer catch.
                    encoder = EncodingType.fromId(encCode);
                } catch (IllegalArgumentException e) {
                    Log.e("RemoteRipple.", "was id=" + encCode + "; will id=" + EncodingType.TIGHT);
                    encoder = EncodingType.TIGHT;
                }
                clientSettings.setPreferredEncoding(encoder);
            }

            remoteSession = new RemoteSession(bandwidthHandler, errorListener, clientSettings, context, quality);
            remoteSession.setBandwidthMeter(bandwidthMeter);

            // The handshake must finish before the framebuffer size is read below and before the
            // session is started.
            remoteSession.handshake();

            String keyboardLanguage = Locale.getDefault().getLanguage();
            remoteClipboard = new RemoteClipboard(remoteSession, clipboard, keyboardLanguage);
            // The clipboard stays disabled until the session has started.
            remoteClipboard.setEnabled(false);

            clientSettings.setSession(remoteSession);

            if (remoteSession != null) {
                long maxMemory = Runtime.getRuntime().maxMemory();
                // Example: a 268435456-byte maximum heap gives 26843545 * 8 = 214748360, so a 1920
                // x 1080 framebuffer of 2073600 pixels passes; integer division drops the
                // remainder.
                long maxUsableMemory = (maxMemory / 10) * 8;

                // Refuse framebuffers whose pixel count exceeds 80% of the maximum heap size
                if (((long) remoteSession.getFramebufferWidth() * remoteSession.getFramebufferHeight()) > maxUsableMemory) {
                    throw new ClosedConnectionException(new Throwable(resources.getString(R.string.out_of_memory)));
                }

                // Starting the session hands it the display callbacks and the clipboard, which is
                // then enabled.
                remoteSession.start(sessionCallbacks, listener, remoteClipboard);
                remoteClipboard.setEnabled(true);

            } else {
                throw new ClosedConnectionException(new Throwable(resources.getString(R.string.connection_closed_exception)));
            }
        } catch (UnsupportedProtocolVersionException upve) {
            Log.e("Park", "UnsupportedProtocolVersionException");
            sessionCallbacks.onError(RatingHelper.getErrorMessage(upve, resources));
        } catch (UnsupportedSecurityTypeException ustype) {
            Log.e("Park", "UnsupportedSecurityTypeException");
            sessionCallbacks.onError(RatingHelper.getErrorMessage(ustype, resources));
        } catch (AuthenticationFailedException afe) {
            Log.e("Park", "AuthenticationFailedException");
            // The global AppSettings.password is cleared before the error is reported.
            AppSettings.password = null;
            sessionCallbacks.onError(RatingHelper.getErrorMessage(afe, resources));
        } catch (IllegalArgumentException ile) {
            Log.e("Park", "IllegalArgumentException");
            sessionCallbacks.onError(RatingHelper.getErrorMessage(ile, resources));
        } catch (ClosedConnectionException cce) {
            Log.e("Park", "ClosedConnectionException");
            sessionCallbacks.onError(RatingHelper.getErrorMessage(cce, resources));
        } catch (ConnectionFailedException cfe) {
            // Connection failures from openSocket end here and are reported like the other
            // failures.
            Log.e("Park", "ClosedConnectionException");
            sessionCallbacks.onError(RatingHelper.getErrorMessage(cfe, resources));
        } catch (TransportException te) {
            Log.e("Park", "TransportException");
            sessionCallbacks.onError(RatingHelper.getErrorMessage(te, resources));
        } catch (IOException ioe) {
            Log.e("Park", "IOException : " + ioe.getMessage());
            sessionCallbacks.onError(RatingHelper.getErrorMessage(ioe, resources));
        } catch (FatalException fe) {
            Log.e("Park", "FatalException");
            sessionCallbacks.onError(RatingHelper.getErrorMessage(fe, resources));
        } catch (Throwable th) {
            // Catches anything not matched above, including runtime errors, so run never throws
            // out of the thread.
            Log.e("Park", "Throwable");
            sessionCallbacks.onError(RatingHelper.getErrorMessage(th, resources));
        }
    }


}
