/*
 * Starts a VNC server for a test, connects the app's SessionThread to it and acts as that thread's
 * display callback and desktop listener. The thread creates each canvas through createRenderer,
 * and the helper keeps every canvas, pixel format, error and cursor update it sees for tests to
 * inspect. Tests draw on the server display, then poll with await until the newest canvas matches;
 * close stops the thread before the proxy process and the server.
 */
package com.lormezo.sdk.core.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.ClipboardManager;

import com.lormezo.sdk.core.ObjectWrapper;
import com.lormezo.sdk.core.backend.database.ConnectionRecord;
import com.lormezo.sdk.core.backend.session.QualityLevel;
import com.lormezo.sdk.core.backend.session.SessionThread;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.graphics.CanvasBase;
import com.lormezo.sdk.metrics.BandwidthMeterBase;
import com.lormezo.sdk.protocol.DesktopListener;
import com.lormezo.sdk.protocol.RemoteDisplayCallback;
import com.lormezo.sdk.protocol.rfb.PixelFormat;
import com.lormezo.sdk.protocol.rfb.geometry.DrawRect;
import com.lormezo.testing.TestHosts;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A SessionThread to a test Xvnc, joined as DesktopActivity joins it, drawing into the app's
 * BitmapCanvas the way DesktopImageView creates it.
 */
public final class VncSession implements AutoCloseable, RemoteDisplayCallback, DesktopListener {

    /**
     * differences only compares a canvas of exactly this size.
     */
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;

    public final TestHosts.Vnc vnc;
    public final SessionThread thread;
    /**
     * These lists are appended by session callbacks while test code polls them, hence
     * copy-on-write.
     */
    public final List<String> errors = new CopyOnWriteArrayList<String>();
    public final List<BitmapCanvas> canvases = new CopyOnWriteArrayList<BitmapCanvas>();
    public final List<PixelFormat> pixelFormats = new CopyOnWriteArrayList<PixelFormat>();
    /**
     * Incremented by updateCursor and read by test code; volatile makes the latest count visible
     * to the reader.
     */
    public volatile int cursorUpdates;
    public final ClipboardManager clipboard;
    private final CursorView cursorView;
    /**
     * The x11vnc process when connecting through it, otherwise null.
     */
    private final Process proxy;

    /**
     * Starts Xvnc (VNC authentication when serverPassword is given) and connects with the given
     * password, quality and encoder id.
     */
    public VncSession(String serverPassword, String password, QualityLevel quality, int encoder) throws Exception {
        // No proxy and port 0, so the private constructor connects to the server's own port.
        this(TestHosts.startVnc(serverPassword, WIDTH, HEIGHT), null, 0, password, quality, encoder);
    }

    /**
     * Connects through x11vnc (libvncserver, which also serves RFB's zlib encoding) attached to
     * the display of a new Xvnc.
     */
    public static VncSession throughX11vnc(QualityLevel quality, int encoder) throws Exception {
        TestHosts.Vnc vnc = TestHosts.startVnc(null, WIDTH, HEIGHT);
        // x11vnc listens on a new free port while attached to the Xvnc display, and the client
        // connects there.
        int port = TestHosts.freePort();
        Process x11vnc = TestHosts.startX11vnc(vnc, port, java.io.File.createTempFile("x11vnc", ".log"));
        return new VncSession(vnc, x11vnc, port, null, quality, encoder);
    }

    private VncSession(TestHosts.Vnc vnc, Process proxy, int port, final String password, QualityLevel quality, int encoder) {
        Context context = RuntimeEnvironment.getApplication();
        this.vnc = vnc;
        this.proxy = proxy;
        cursorView = new CursorView(context, null);
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        AppSettings.currentScreen = "connections";
        // Uses the server's port directly when there is no proxy, otherwise the given port.
        ConnectionRecord record = new ConnectionRecord(null, "127.0.0.1", vnc != null && proxy == null ? vnc.port : port, encoder, true, quality,
                "", 0, "test", null, null, false, "", "", 0, "", null);
        // The password supplier returns the same fixed value whenever asked.
        thread = new SessionThread(record, () -> password, this, this, clipboard, context, false, 1);
        // run is called on the constructing thread rather than started, so whatever it does before
        // returning, such as recording an authentication failure, is done when the constructor
        // ends.
        thread.run();
    }

    public BitmapCanvas canvas() {
        // The newest canvas, since a resize makes a new one; null before the first.
        return canvases.isEmpty() ? null : canvases.get(canvases.size() - 1);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 100 polls 100 ms apart, about ten seconds, then one last check before failing
        // with the label.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /**
     * Puts the picture on the server's screen and waits until the canvas shows it, each channel
     * within tolerance.
     */
    public void showAndAwait(int[] picture, int tolerance) throws Exception {
        // The X connection is closed before polling, so it is not held open during the wait.
        try (XScreen screen = new XScreen(vnc.display)) {
            screen.putImage(0, 0, WIDTH, HEIGHT, picture);
        }
        awaitPicture(picture, tolerance);
    }

    public void awaitPicture(int[] picture, int tolerance) throws InterruptedException {
        await("the picture", () -> differences(picture, tolerance) == 0);
    }

    public int differences(int[] picture, int tolerance) {
        BitmapCanvas canvas = canvas();
        // -1 never equals 0, so await keeps waiting through a missing or not yet resized canvas.
        if (canvas == null || canvas.getWidth() != WIDTH || canvas.getHeight() != HEIGHT) {
            return -1;
        }
        int[] shown = new int[WIDTH * HEIGHT];
        Bitmap bitmap = canvas.getBitmap();
        bitmap.getPixels(shown, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        int count = 0;
        for (int i = 0; i < shown.length; i++) {
            // Shifts 0, 8 and 16 cover blue, green and red; alpha is never compared. A pixel
            // counts once if any channel differs by more than tolerance, so 0x30 against 0x3a
            // differs by 10 and fails at 8.
            for (int shift = 0; shift < 24; shift += 8) {
                if (Math.abs((shown[i] >> shift & 0xff) - (picture[i] >> shift & 0xff)) > tolerance) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Override
    public CanvasBase createRenderer(BandwidthMeterBase meter, int width, int height, PixelFormat pixelFormat) {
        BitmapCanvas canvas = new BitmapCanvas(cursorView, width, height, pixelFormat);
        canvases.add(canvas);
        // The first format is recorded here and later ones by setPixelFormat.
        pixelFormats.add(pixelFormat);
        return canvas;
    }

    @Override
    public void updateCursor() {
        cursorUpdates++;
    }

    @Override
    public void onUpdateRect(DrawRect rect) {
    }

    @Override
    public void setPixelFormat(PixelFormat pixelFormat) {
        // Applies the format to the newest canvas and records it after the ones before.
        canvas().setPixelFormat(pixelFormat);
        pixelFormats.add(pixelFormat);
    }

    @Override
    public void settingsChanged(ObjectWrapper settings) {
    }

    @Override
    public void onError(String message) {
        errors.add(message);
    }

    @Override
    public void close() {
        // The thread is stopped first, then the proxy is killed and the server closed.
        thread.stop();
        if (proxy != null) {
            proxy.destroyForcibly();
        }
        if (vnc != null) {
            vnc.close();
        }
    }
}
