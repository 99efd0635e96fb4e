/*
 * Runs one RFB client session over a BandwidthMeterBase. handshake negotiates the version and
 * security and reads ServerInit; start then sends the client's pixel format and encodings and
 * launches a receiving thread and a sending thread. The receiver reads server messages and decodes
 * rectangles through RectDecoder into the canvas the display creates. After each FramebufferUpdate
 * it queues the next request, so one request stays outstanding. After start, all sending goes
 * through sendQueue, which only the sender thread writes, one whole message at a time. close sets
 * a flag that both loops check.
 */
package com.lormezo.sdk.protocol.client;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.Log;

import com.lormezo.sdk.core.ObjectWrapper;
import com.lormezo.sdk.exceptions.AuthenticationFailedException;
import com.lormezo.sdk.exceptions.ClosedConnectionException;
import com.lormezo.sdk.exceptions.FatalException;
import com.lormezo.sdk.exceptions.TransportException;
import com.lormezo.sdk.exceptions.UnsupportedProtocolVersionException;
import com.lormezo.sdk.exceptions.UnsupportedSecurityTypeException;
import com.lormezo.sdk.graphics.CanvasBase;
import com.lormezo.sdk.metrics.BandwidthMeter;
import com.lormezo.sdk.metrics.BandwidthMeterBase;
import com.lormezo.sdk.protocol.DesktopListener;
import com.lormezo.sdk.protocol.ErrorListener;
import com.lormezo.sdk.protocol.RemoteDisplayCallback;
import com.lormezo.sdk.protocol.SessionListener;
import com.lormezo.sdk.protocol.encoding.EncodingType;
import com.lormezo.sdk.protocol.messages.ClientMessage;
import com.lormezo.sdk.protocol.rfb.PixelFormat;
import com.lormezo.sdk.protocol.rfb.geometry.DrawRect;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An RFB 3.3/3.7/3.8 client session. handshake() runs on the caller's thread; start() then
 * receives on a thread of its own and sends from another, so sendMessage may be called from any
 * thread.
 */
public class RemoteSession {

    private static final String TAG = "RemoteRipple.";
    /**
     * Reported to desktopListener when the server ends the stream.
     */
    private static final String NORMAL_CLOSE = "Connection normal closed";
    /**
     * The osType value that isMac tests for.
     */
    private static final int OS_MAC = 3;

    private final BandwidthMeterBase transport;
    private final RfbReader in;
    private final ErrorListener passwordRetriever;
    private final EncodingSettings settings;
    private final Context context;
    private final int osType;
    private BandwidthMeter bandwidthMeter;

    /**
     * Volatile because the receiving thread rewrites the size on a desktop resize while other
     * threads read it through the getters and flush.
     */
    private volatile int framebufferWidth;
    private volatile int framebufferHeight;
    private String desktopName = "";
    /**
     * Replaced by start and by a colour depth change on the receiving thread, and read by
     * applySettings on whatever thread calls it.
     */
    private volatile PixelFormat pixelFormat;
    private CanvasBase canvas;
    private RectDecoder decoder;
    /**
     * The last cursor shape and its rectangle, kept so that a canvas created after a resize gets
     * the same cursor.
     */
    private int[] cursorShape;
    private DrawRect cursorRect;

    private DesktopListener desktopListener;
    private RemoteDisplayCallback display;
    private SessionListener sessionListener;

    /**
     * Encoded client messages, written by the sender thread in the order they were added.
     */
    private final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<byte[]>();
    private Thread sender;
    private volatile boolean closed;
    /**
     * Set by applySettings when the colour depth changes; the receiver acts on it after the
     * current update.
     */
    private volatile boolean settingsPending;

    /**
     * osType is the remote system: 3 is a Mac.
     */
    public RemoteSession(BandwidthMeterBase transport, ErrorListener passwordRetriever, EncodingSettings settings,
                         Context context, int osType) {
        this.transport = transport;
        this.in = new RfbReader(transport);
        this.passwordRetriever = passwordRetriever;
        this.settings = settings;
        this.context = context;
        this.osType = osType;
    }

    /**
     * The meter is started and stopped around every FramebufferUpdate.
     */
    public void setBandwidthMeter(BandwidthMeter bandwidthMeter) {
        this.bandwidthMeter = bandwidthMeter;
    }

    /**
     * ProtocolVersion, security (None or VNC authentication), ClientInit and ServerInit.
     */
    public void handshake() throws UnsupportedProtocolVersionException, UnsupportedSecurityTypeException,
            AuthenticationFailedException, TransportException, FatalException {
        try {
            // The server opens with 12 bytes: "RFB 003.", three digits for the minor version and a
            // newline.
            String version = new String(in.bytes(12), StandardCharsets.ISO_8859_1);
            int minor;
            try {
                // Text not shaped like that, or a minor that does not parse, is rejected the same
                // way as a minor below 3.
                if (!version.startsWith("RFB 003.") || version.charAt(11) != '\n') {
                    throw new NumberFormatException();
                }
                minor = Integer.parseInt(version.substring(8, 11));
            } catch (NumberFormatException e) {
                throw new UnsupportedProtocolVersionException(version.trim());
            }
            if (minor < 3) {
                throw new UnsupportedProtocolVersionException(version.trim());
            }
            // Minor versions map down to the ones spoken here: 8 and above to 8, 7 to 7, and 3 to
            // 6 to 3. RFB 003.005 is answered with RFB 003.003.
            minor = minor >= 8 ? 8 : minor == 7 ? 7 : 3;
            transport.write(("RFB 003.00" + minor + "\n").getBytes(StandardCharsets.ISO_8859_1));

            int securityType;
            // In 3.3 the server picks the type alone as a 32-bit value; 0 means refusal, followed
            // by a reason string.
            if (minor == 3) {
                securityType = in.s32();
                if (securityType == 0) {
                    throw new FatalException(readReason());
                }
            } else {
                // From 3.7 on the server lists its types and the client answers with one byte; a
                // count of 0 means refusal with a reason.
                int count = in.u8();
                if (count == 0) {
                    throw new FatalException(readReason());
                }
                byte[] types = in.bytes(count);
                securityType = 0;
                // The first of None (1) or VNC authentication (2), in the server's order, wins.
                for (byte type : types) {
                    if (type == 1 || type == 2) {
                        securityType = type;
                        break;
                    }
                }
                if (securityType == 0) {
                    throw new UnsupportedSecurityTypeException(java.util.Arrays.toString(types));
                }
                transport.write(new byte[] {(byte) securityType});
            }
            // Reached by 3.3 servers that chose a type other than these two.
            if (securityType != 1 && securityType != 2) {
                throw new UnsupportedSecurityTypeException(String.valueOf(securityType));
            }

            if (securityType == 2) {
                // VNC authentication sends a 16-byte challenge, answered with its DES encryption.
                // A null password, or no listener, sends the response for an empty password.
                byte[] challenge = in.bytes(16);
                String password = passwordRetriever != null ? passwordRetriever.getPassword() : null;
                transport.write(vncAuthResponse(challenge, password == null ? "" : password));
            }
            // SecurityResult follows VNC authentication in every version, and follows None as well
            // in 3.8. A non-zero result is a failure, with a reason string only in 3.8.
            if (securityType == 2 || minor == 8) {
                if (in.s32() != 0) {
                    throw new AuthenticationFailedException(minor == 8 ? readReason() : null);
                }
            }

            // ClientInit: share the desktop with other clients.
            transport.write(new byte[] {1});
            // ServerInit gives the size, the server's own pixel format and the length-prefixed
            // desktop name. start later replaces that pixel format with one chosen from the
            // settings.
            framebufferWidth = in.u16();
            framebufferHeight = in.u16();
            pixelFormat = PixelFormat.fromBytes(in.bytes(16));
            desktopName = new String(in.bytes(in.s32()), StandardCharsets.UTF_8);
        } catch (EOFException e) {
            // The stream ending during the handshake counts as a closed connection; any other I/O
            // failure counts as a transport error.
            throw new ClosedConnectionException(e);
        } catch (IOException e) {
            throw new TransportException(e);
        }
    }

    /**
     * A reason is a 32-bit length and that many UTF-8 bytes.
     */
    private String readReason() throws IOException {
        return new String(in.bytes(in.s32()), StandardCharsets.UTF_8);
    }

    /**
     * VNC authentication: the challenge encrypted with DES, keyed by the first 8 password bytes
     * (zero-padded) with the bits of each byte in reverse order.
     */
    private static byte[] vncAuthResponse(byte[] challenge, String password) throws FatalException {
        // Password bytes past the eighth are ignored, and a shorter password leaves the remaining
        // key bytes zero.
        byte[] key = new byte[8];
        byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < 8 && i < pw.length; i++) {
            // Integer.reverse mirrors all 32 bits, so the byte's reversed bits land in the top 8:
            // 'a' (01100001) becomes 0x86 (10000110).
            key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
        }
        try {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            // The 16-byte challenge is two DES blocks, so ECB without padding yields exactly 16
            // bytes.
            return des.doFinal(challenge);
        } catch (Exception e) {
            throw new FatalException("DES is not available: " + e);
        }
    }

    /**
     * Sends the pixel format and encodings, has the display create its canvas and starts the
     * threads. Failures later on go to desktopListener.onError; a server that ends the
     * connection gives "Connection normal closed", and close() gives nothing.
     */
    public void start(DesktopListener desktopListener, RemoteDisplayCallback display, SessionListener sessionListener) {
        this.desktopListener = desktopListener;
        this.display = display;
        this.sessionListener = sessionListener;

        // The client's pixel format replaces the server's. SetPixelFormat is queued ahead of the
        // first update request, so the reply already uses the new format.
        pixelFormat = PixelFormat.forColorDepth(settings.getColorDepth());
        sendQueue.add(setPixelFormat(pixelFormat));
        sendQueue.add(setEncodings(settings.getEncodings()));
        // The canvas must exist before the receiver starts, because the first update draws into
        // it.
        canvas = display.createRenderer(transport, framebufferWidth, framebufferHeight, pixelFormat);
        decoder = new RectDecoder(in);
        // A non-incremental request for the whole screen starts the request-and-update cycle.
        sendQueue.add(updateRequest(false));

        sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // take blocks until a message is queued; close interrupts it.
                    while (!closed) {
                        transport.write(sendQueue.take());
                    }
                } catch (InterruptedException e) {
                    // close() ends the thread.
                } catch (IOException e) {
                    // A failed write ends only this thread; nothing is reported to desktopListener
                    // from here.
                    Log.e(TAG, "Sending failed: " + e.getMessage());
                }
            }
        }, "RemoteSession-send");
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "RemoteSession");
        sender.start();
        receiver.start();
    }

    private void receive() {
        String error;
        try {
            while (!closed) {
                // One type byte per server message. Each case must consume the whole message so
                // that the next read lands on a type byte.
                int type = in.u8();
                switch (type) {
                    case 0:
                        framebufferUpdate();
                        break;
                    case 1:
                        // SetColourMapEntries: the session always asks for true colour, so the map
                        // is read and not used.
                        in.u8();
                        in.u16();
                        in.bytes(in.u16() * 6);
                        break;
                    case 2:
                        Log.d(TAG, "Bell");
                        break;
                    case 3:
                        // ServerCutText is three padding bytes, a 32-bit length and the text,
                        // handed on as raw bytes.
                        in.bytes(3);
                        byte[] text = in.bytes(in.s32());
                        if (sessionListener != null) {
                            sessionListener.onMessage(text);
                        }
                        break;
                    default:
                        // An unknown message has no known length, so the stream cannot be followed
                        // past it.
                        throw new FatalException("Unknown server message " + type);
                }
            }
            // Reached only after close(), which needs no report.
            return;
        } catch (EOFException e) {
            // The server ending the stream is reported as a normal close rather than as an error.
            error = NORMAL_CLOSE;
        } catch (Exception e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is not an Exception, so it needs its own catch, for example when an
            // allocation is sized by a length read from the stream.
            error = "OutOfMemory";
        }
        // A failure after close() is not reported. Otherwise the session closes itself before
        // telling the listener.
        if (!closed) {
            Log.e(TAG, "Session ended: " + error);
            close();
            if (desktopListener != null) {
                desktopListener.onError(error);
            }
        }
    }

    private void framebufferUpdate() throws IOException, FatalException {
        if (bandwidthMeter != null) {
            bandwidthMeter.start();
        }
        // One padding byte, then the rectangle count.
        in.u8();
        int rects = in.u16();
        boolean fullUpdate = false;
        for (int i = 0; i < rects; i++) {
            // Each rectangle header holds x, y, width and height as 16-bit values, followed by a
            // signed 32-bit encoding.
            DrawRect r = new DrawRect(in.u16(), in.u16(), in.u16(), in.u16());
            int encoding = in.s32();
            // Pseudo-encodings carry no pixels, so they skip onUpdateRect.
            if (encoding == EncodingType.RICH_CURSOR.getId()) {
                cursor(r);
                continue;
            }
            if (encoding == EncodingType.DESKTOP_SIZE.getId()) {
                // A resize gets a fresh canvas from the display, the saved cursor shape is set on
                // it, and the next request is non-incremental so the new canvas is filled.
                framebufferWidth = r.width;
                framebufferHeight = r.height;
                canvas = display.createRenderer(transport, r.width, r.height, pixelFormat);
                if (cursorShape != null) {
                    canvas.getCursor().setShape(cursorShape, cursorRect.x, cursorRect.y, cursorRect.width, cursorRect.height);
                    display.updateCursor();
                }
                fullUpdate = true;
                continue;
            }
            if (encoding == EncodingType.RAW_ENCODING.getId()) {
                decoder.raw(canvas, pixelFormat, r);
            } else if (encoding == EncodingType.COPY_RECT.getId()) {
                decoder.copyRect(canvas, r);
            } else if (encoding == EncodingType.HEXTILE.getId()) {
                decoder.hextile(canvas, pixelFormat, r);
            } else if (encoding == EncodingType.ZLIB.getId()) {
                decoder.zlib(canvas, pixelFormat, r);
            } else if (encoding == EncodingType.TIGHT.getId()) {
                decoder.tight(canvas, pixelFormat, r);
            } else if (encoding == EncodingType.ZRLE.getId()) {
                decoder.zrle(canvas, pixelFormat, r);
            } else {
                throw new FatalException("Unsupported encoding " + encoding);
            }
            // Sent after each real rectangle, so the display can redraw just that area.
            display.onUpdateRect(r);
        }
        // The meter runs only while this update is read, not while the client waits for the next
        // one.
        if (bandwidthMeter != null) {
            bandwidthMeter.stop();
        }

        // A new colour depth takes effect here, where no update in the old format is on its way.
        if (settingsPending) {
            settingsPending = false;
            PixelFormat wanted = PixelFormat.forColorDepth(settings.getColorDepth());
            // The format is resent only when the depth changed, but a full update follows either
            // way. SetPixelFormat is queued before the request below, so that request is answered
            // in the new format.
            if (wanted.depth != pixelFormat.depth) {
                pixelFormat = wanted;
                sendQueue.add(setPixelFormat(pixelFormat));
                display.setPixelFormat(pixelFormat);
            }
            fullUpdate = true;
        }
        // Incremental unless the canvas was replaced or the settings changed, since both need the
        // whole screen again. Exactly one request is queued per update.
        sendQueue.add(updateRequest(!fullUpdate));
    }

    /**
     * The cursor pseudo-encoding: PIXELs, then a bitmask with rows padded to whole bytes. Pixels
     * outside the mask become transparent.
     */
    private void cursor(DrawRect r) throws IOException {
        int ps = pixelFormat.pixelSize;
        byte[] pixels = in.bytes(r.width * r.height * ps);
        // Mask rows are padded to whole bytes, most significant bit first: width 10 gives 2 bytes
        // a row, and pixel 9 is bit 6 of the second byte.
        int rowBytes = (r.width + 7) / 8;
        byte[] mask = in.bytes(rowBytes * r.height);
        // Masked-out entries stay 0, a value with zero alpha.
        int[] shape = new int[r.width * r.height];
        for (int y = 0; y < r.height; y++) {
            for (int x = 0; x < r.width; x++) {
                if ((mask[y * rowBytes + x / 8] >> (7 - x % 8) & 1) != 0) {
                    // Only pixels whose mask bit is set are read, but every pixel's bytes were
                    // already consumed above.
                    shape[y * r.width + x] = pixelFormat.readPixel(pixels, (y * r.width + x) * ps);
                }
            }
        }
        cursorShape = shape;
        cursorRect = r;
        canvas.getCursor().setShape(shape, r.x, r.y, r.width, r.height);
        display.updateCursor();
    }

    /**
     * Queues a message for the server. Safe from any thread; dropped once the session is closed.
     */
    public void sendMessage(ClientMessage message) {
        // After close nothing takes from the queue, so messages are no longer added.
        if (!closed) {
            sendQueue.add(message.getBytes());
        }
    }

    /**
     * Asks for the whole framebuffer again.
     */
    public void flush() {
        if (!closed) {
            // Non-incremental, so the server resends every pixel.
            sendQueue.add(updateRequest(false));
        }
    }

    /**
     * Stops both threads. The caller closes the socket, which ends a read in progress.
     */
    public void close() {
        // The flag stops both loops at their next check. The interrupt wakes a sender blocked in
        // take; a receiver blocked in a read keeps waiting until the socket closes.
        closed = true;
        if (sender != null) {
            sender.interrupt();
        }
    }

    public int getFramebufferWidth() {
        return framebufferWidth;
    }

    public int getFramebufferHeight() {
        return framebufferHeight;
    }

    public String getDesktopName() {
        return desktopName;
    }

    public boolean isMac() {
        return osType == OS_MAC;
    }

    /**
     * Sends the encodings at once with a request for a full update. A new colour depth is sent at
     * the end of the next update instead, as a second request in flight could be answered in
     * the old pixel format. The listeners are told of the settings.
     */
    void applySettings() {
        if (closed) {
            return;
        }
        // SetEncodings goes out at once; only the pixel format waits.
        sendQueue.add(setEncodings(settings.getEncodings()));
        // When the depth changes, the full-update request is left to framebufferUpdate, which
        // queues it after the new SetPixelFormat.
        if (pixelFormat != null && PixelFormat.forColorDepth(settings.getColorDepth()).depth != pixelFormat.depth) {
            settingsPending = true;
        } else {
            sendQueue.add(updateRequest(false));
        }
        // Both listeners receive the same wrapper around the settings object.
        ObjectWrapper wrapper = new ObjectWrapper(settings);
        if (display != null) {
            display.settingsChanged(wrapper);
        }
        if (sessionListener != null) {
            sessionListener.settingsChanged(wrapper);
        }
    }

    String getLocalClipboardText() {
        // Null when the system service or the text is missing.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence text = clipboard != null ? clipboard.getText() : null;
        return text != null ? text.toString() : null;
    }

    private static byte[] setPixelFormat(PixelFormat format) {
        // Type 0 (the array's default) and three padding bytes, then the 16-byte format at offset
        // 4.
        byte[] message = new byte[20];
        System.arraycopy(format.toBytes(), 0, message, 4, 16);
        return message;
    }

    private static byte[] setEncodings(int[] encodings) {
        // Type 2, a padding byte and a 16-bit count, then each encoding as a big-endian 32-bit
        // value; three encodings make 16 bytes.
        byte[] message = new byte[4 + 4 * encodings.length];
        message[0] = 2;
        message[2] = (byte) (encodings.length >> 8);
        message[3] = (byte) encodings.length;
        for (int i = 0; i < encodings.length; i++) {
            message[4 + 4 * i] = (byte) (encodings[i] >> 24);
            message[5 + 4 * i] = (byte) (encodings[i] >> 16);
            message[6 + 4 * i] = (byte) (encodings[i] >> 8);
            message[7 + 4 * i] = (byte) encodings[i];
        }
        return message;
    }

    private byte[] updateRequest(boolean incremental) {
        // Always the whole framebuffer at its current size, starting at (0,0); a width of 1920 is
        // sent as 0x07, 0x80.
        int w = framebufferWidth, h = framebufferHeight;
        return new byte[] {3, (byte) (incremental ? 1 : 0), 0, 0, 0, 0,
                (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h};
    }
}
