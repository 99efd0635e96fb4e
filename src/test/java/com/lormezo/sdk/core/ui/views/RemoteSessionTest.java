package com.lormezo.sdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.lormezo.sdk.core.backend.keyboard.KeyboardEmulator;
import com.lormezo.sdk.core.backend.session.QualityLevel;
import com.lormezo.sdk.core.backend.session.SessionThread;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.protocol.client.EncodingSettings;
import com.lormezo.sdk.protocol.encoding.EncodingType;
import com.lormezo.testing.TestHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The RFB session against a real VNC server (Xvnc), joined as DesktopActivity joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSessionTest {

    private static final int W = VncSession.WIDTH;
    private static final int H = VncSession.HEIGHT;

    /**
     * A smooth gradient on the left, colour noise on the right, a two-colour checker below: every
     * kind of region the encoders treat differently. seed makes each picture a new one.
     */
    private static int[] picture(int seed, boolean noise) {
        int[] rgb = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int c;
                if (noise && y >= H - 40) {
                    c = (x / 8 + y / 8 + seed) % 2 == 0 ? 0x102030 : 0xe0d0c0;
                } else if (!noise || x < W / 2) {
                    c = (x * 255 / W + seed * 16 & 0xff) << 16 | (y * 255 / H) << 8 | 0x80;
                } else {
                    int r = (int) ((x * 2654435761L + y * 40503L + seed) >>> 8) & 0xff;
                    c = r << 16 | ((r * 3 + y) & 0xff) << 8 | ((x ^ y) & 0xff);
                }
                rgb[y * W + x] = c;
            }
        }
        return rgb;
    }

    private static void apply(SessionThread thread, EncodingType encoding, int jpegQuality, int colorDepth) {
        EncodingSettings settings = thread.getClientSettings();
        settings.setPreferredEncoding(encoding);
        settings.setJpegQuality(jpegQuality);
        settings.setColorDepth(colorDepth);
        settings.apply();
    }

    @Test
    public void connectsWithNoneAndVncAuthentication() throws Exception {
        try (VncSession session = new VncSession(null, null, QualityLevel.HIGH_QUALITY, EncodingType.TIGHT.getId())) {
            VncSession.await("the canvas", () -> session.canvas() != null);
            assertEquals(W, session.canvas().getWidth());
            assertTrue(session.thread.getServerName().length() > 0);
            session.showAndAwait(picture(0, true), 8);
        }
        try (VncSession session = new VncSession("secret12", "secret12", QualityLevel.HIGH_QUALITY, EncodingType.TIGHT.getId())) {
            session.showAndAwait(picture(1, true), 8);
            assertTrue(session.errors.isEmpty());
        }
        AppSettings.password = "wrong";
        try (VncSession session = new VncSession("secret12", "wrong", QualityLevel.HIGH_QUALITY, EncodingType.TIGHT.getId())) {
            assertEquals(1, session.errors.size());
            assertTrue(session.errors.get(0), session.errors.get(0).contains("Authentication failed"));
            assertTrue(session.canvases.isEmpty());
            assertNull(AppSettings.password);
        }
    }

    @Test
    public void drawsEachEncodingAppliedToTheLiveSession() throws Exception {
        try (VncSession session = new VncSession(null, null, QualityLevel.HIGH_QUALITY, EncodingType.TIGHT.getId())) {
            // High quality allows JPEG, which Tight uses for the smooth picture.
            session.showAndAwait(picture(1, false), 24);

            int seed = 2;
            for (EncodingType encoding : new EncodingType[] {EncodingType.TIGHT, EncodingType.HEXTILE,
                    EncodingType.ZRLE, EncodingType.RAW_ENCODING}) {
                apply(session.thread, encoding, -6, 24);
                session.showAndAwait(picture(seed++, true), 8);
            }

            int[] copied = picture(seed - 1, true);
            try (XScreen screen = new XScreen(session.vnc.display)) {
                screen.copyArea(10, 30, 100, 100, 200, 100);
            }
            for (int y = 0; y < 100; y++) {
                System.arraycopy(copied, (30 + y) * W + 10, copied, (100 + y) * W + 200, 100);
            }
            session.awaitPicture(copied, 8);
            assertTrue(session.errors.isEmpty());
        }
        // Xvnc does not serve RFB's zlib (6), which the try-pro dialog picks; x11vnc does.
        try (VncSession session = VncSession.throughX11vnc(QualityLevel.HIGH_QUALITY, EncodingType.TIGHT.getId())) {
            VncSession.await("the canvas", () -> session.canvas() != null);
            session.thread.getClientSettings().setPreferredEncoding(EncodingType.ZLIB);
            session.thread.getClientSettings().apply();
            session.thread.flush();
            session.showAndAwait(picture(9, true), 8);
            assertTrue(session.errors.isEmpty());
        }
    }

    @Test
    public void pixelFormatFollowsTheQualityLevel() throws Exception {
        int[] colours = new int[W * H];
        for (int i = 0; i < colours.length; i++) {
            int block = (i % W) / 20 + (i / W) / 20 * 16;
            colours[i] = (block % 4) * 85 << 16 | (block / 4 % 4) * 85 << 8 | (block / 16 % 4) * 85;
        }
        try (VncSession session = new VncSession(null, null, QualityLevel.LOW_QUALITY, EncodingType.ZRLE.getId())) {
            session.showAndAwait(colours, 8);
            assertEquals(8, session.pixelFormats.get(0).bitsPerPixel);

            apply(session.thread, EncodingType.ZRLE, -6, QualityLevel.MEDIUM_QUALITY.getColorDepth());
            session.showAndAwait(picture(0, false), 8);
            assertEquals(16, session.pixelFormats.get(session.pixelFormats.size() - 1).bitsPerPixel);

            apply(session.thread, EncodingType.ZRLE, -6, QualityLevel.ULTRA_QUALITY.getColorDepth());
            session.showAndAwait(picture(1, true), 8);
            assertEquals(32, session.pixelFormats.get(session.pixelFormats.size() - 1).bitsPerPixel);
        }
    }

    @Test
    public void cursorShapeAndDesktopSizeReachTheCanvas() throws Exception {
        try (VncSession session = new VncSession(null, null, QualityLevel.HIGH_QUALITY, EncodingType.TIGHT.getId())) {
            session.vnc.x("xsetroot", "-cursor_name", "left_ptr");
            session.thread.movePointer((short) 50, (short) 50);
            VncSession.await("the cursor shape", () -> {
                BitmapCanvas canvas = session.canvas();
                int[] shape = canvas == null ? null : canvas.getCanvasView().getCursorPixels();
                if (shape == null || shape.length == 0) {
                    return false;
                }
                int opaque = 0;
                for (int pixel : shape) {
                    opaque += pixel >>> 24 == 0xff ? 1 : 0;
                }
                return opaque > 0 && opaque < shape.length;
            });
            assertTrue(session.cursorUpdates > 0);

            session.vnc.x("xrandr", "-s", "640x480");
            VncSession.await("the new size", () -> session.canvas().getWidth() == 640 && session.canvas().getHeight() == 480);
            assertEquals(640, session.thread.movePointer((short) 700, (short) 10).x + 700);
        }
    }

    @Test
    public void pointerAndKeysReachTheServer() throws Exception {
        try (VncSession session = new VncSession(null, null, QualityLevel.HIGH_QUALITY, EncodingType.TIGHT.getId())) {
            VncSession.await("the canvas", () -> session.canvas() != null);
            File log = File.createTempFile("xev", ".log");
            ProcessBuilder pb = new ProcessBuilder("xev", "-root", "-event", "keyboard", "-event", "button")
                    .redirectErrorStream(true).redirectOutput(log);
            pb.environment().put("DISPLAY", session.vnc.display);
            Process xev = pb.start();
            try {
                Thread.sleep(500);
                session.thread.movePointer((short) 30, (short) 40);
                VncSession.await("the pointer", () -> {
                    try {
                        return session.vnc.x("xdotool", "getmouselocation").startsWith("x:30 y:40 ");
                    } catch (Exception e) {
                        return false;
                    }
                });
                session.thread.sendButtonClick((byte) 4);
                session.thread.setButtonMask((byte) 2);
                session.thread.releaseButtons();

                KeyboardEmulator keyboard = new KeyboardEmulator(RuntimeEnvironment.getApplication(), null);
                keyboard.setConnection(session.thread);
                keyboard.onKeyDown(KeyEvent.KEYCODE_F5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
                keyboard.onKeyDown(KeyEvent.KEYCODE_CTRL_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
                keyboard.onKeyUp(KeyEvent.KEYCODE_CTRL_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT));
                keyboard.setText("q");
                session.thread.sendKeyTap('\n' | 0x01000000);

                String[] expected = {"button 3,", "button 2,", "(keysym 0xffc2, F5)", "(keysym 0xffe3, Control_L)",
                        "(keysym 0x71, q)", "(keysym 0xff0d, Return)"};
                VncSession.await("the events", () -> {
                    try {
                        String events = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
                        for (String e : expected) {
                            if (!events.contains(e)) {
                                return false;
                            }
                        }
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                });
            } finally {
                xev.destroy();
                log.delete();
            }
        }
    }

    @Test
    public void reportsAnUnreachableHostAndAServerThatCloses() throws Exception {
        try (VncSession session = new VncSession(TestHosts.freePort())) {
            assertEquals(1, session.errors.size());
            assertTrue(session.errors.get(0), session.errors.get(0).contains("Connection refused"));
        }
        try (VncSession session = new VncSession(null, null, QualityLevel.HIGH_QUALITY, EncodingType.TIGHT.getId())) {
            session.showAndAwait(picture(0, true), 8);
            session.vnc.close();
            VncSession.await("the error", () -> session.errors.size() == 1);
            assertEquals("Connection normal closed", session.errors.get(0));
        }
    }
}
