/*
 * Runs the app's RFB session against a real Xvnc server through the VncSession helper and checks
 * what reaches the app's canvas. Each test puts a generated picture on the server's screen and
 * polls until the canvas matches it within a per-channel tolerance, changing encodings, colour
 * depths and quality levels on the live session in between. Other checks cover authentication
 * outcomes, the recorded pixel formats, a copied screen area, the cursor shape, a server-side
 * resize and zlib through x11vnc.
 */
package com.lormezo.sdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.lormezo.sdk.core.backend.session.QualityLevel;
import com.lormezo.sdk.core.backend.session.SessionThread;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.protocol.client.EncodingSettings;
import com.lormezo.sdk.protocol.encoding.EncodingType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The RFB session against a real VNC server (Xvnc), joined as DesktopActivity joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSessionTest {

    /**
     * Same size as the server VncSession starts, so each picture covers the whole screen.
     */
    private static final int W = VncSession.WIDTH;
    private static final int H = VncSession.HEIGHT;

    /**
     * A smooth gradient on the left, colour noise on the right, a two-colour checker below: every
     * kind of region the encoders treat differently. seed makes each picture a new one.
     */
    private static int[] picture(int seed, boolean noise) {
        // Row-major, index y * W + x, holding 0xRRGGBB values with no alpha.
        int[] rgb = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int c;
                // The bottom 40 rows are 8 by 8 cells of two alternating colours; seed flips the
                // parity, so seeds 0 and 1 swap them.
                if (noise && y >= H - 40) {
                    c = (x / 8 + y / 8 + seed) % 2 == 0 ? 0x102030 : 0xe0d0c0;
                } else if (!noise || x < W / 2) {
                    // Red is (x * 255 / W + seed * 16) & 0xff, since + binds tighter than &; at x
                    // 160 and seed 1 that is 127 + 16 = 143. Green ramps with y and blue stays
                    // 0x80.
                    c = (x * 255 / W + seed * 16 & 0xff) << 16 | (y * 255 / H) << 8 | 0x80;
                } else {
                    // A multiply-and-shift of x, y and seed scatters red over the byte range;
                    // green and blue come from it and the coordinates, so neighbouring pixels
                    // rarely match.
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
        // Nothing reaches the live session until apply, so every setter above has to come first.
        settings.apply();
    }

    @Test
    public void connectsWithNoneAndVncAuthentication() throws Exception {
        try (VncSession session = new VncSession(null, null, QualityLevel.HIGH_QUALITY, EncodingType.TIGHT.getId())) {
            VncSession.await("the canvas", () -> session.canvas() != null);
            assertEquals(W, session.canvas().getWidth());
            assertTrue(session.thread.getServerName().length() > 0);
            // A tolerance of 8 per channel allows small colour shifts from encoding.
            session.showAndAwait(picture(0, true), 8);
        }
        try (VncSession session = new VncSession("secret12", "secret12", QualityLevel.HIGH_QUALITY, EncodingType.TIGHT.getId())) {
            session.showAndAwait(picture(1, true), 8);
            assertTrue(session.errors.isEmpty());
        }
        // Set beforehand so the test can see the failed authentication clear it to null.
        AppSettings.password = "wrong";
        try (VncSession session = new VncSession("secret12", "wrong", QualityLevel.HIGH_QUALITY, EncodingType.TIGHT.getId())) {
            // The constructor runs the session on this thread, so the failure is already recorded
            // when it returns.
            assertEquals(1, session.errors.size());
            assertTrue(session.errors.get(0), session.errors.get(0).contains("Authentication failed"));
            // No canvas was ever created, since authentication failed before any frame.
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
                // seed advances so each encoding gets a picture different from the last, forcing a
                // real update.
                session.showAndAwait(picture(seed++, true), 8);
            }

            // Rebuilds the last picture shown so the same copy can be applied to it in memory.
            int[] copied = picture(seed - 1, true);
            try (XScreen screen = new XScreen(session.vnc.display)) {
                // Copies 100 by 100 from (10, 30) to (200, 100); source columns 10 to 109 and
                // target columns 200 to 299 never overlap, so the row-by-row copy below matches
                // it.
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
            // Zlib is chosen on the live session, applied and flushed before the next picture is
            // drawn.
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
            // 20 by 20 pixel blocks numbered across then down, 16 to each 320-pixel row.
            int block = (i % W) / 20 + (i / W) / 20 * 16;
            // Each channel takes a base-4 digit of the block number times 85, giving levels 0, 85,
            // 170 or 255; block 21 gives 85 in all three.
            colours[i] = (block % 4) * 85 << 16 | (block / 4 % 4) * 85 << 8 | (block / 16 % 4) * 85;
        }
        try (VncSession session = new VncSession(null, null, QualityLevel.LOW_QUALITY, EncodingType.ZRLE.getId())) {
            session.showAndAwait(colours, 8);
            // The first format is the one the low quality level connected with.
            assertEquals(8, session.pixelFormats.get(0).bitsPerPixel);

            apply(session.thread, EncodingType.ZRLE, -6, QualityLevel.MEDIUM_QUALITY.getColorDepth());
            session.showAndAwait(picture(0, false), 8);
            // setPixelFormat appends, so the last entry is the format now in use.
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
                // No canvas yet or no cursor shape yet both mean keep waiting.
                int[] shape = canvas == null ? null : canvas.getCursorController().getCursorPixels();
                if (shape == null || shape.length == 0) {
                    return false;
                }
                int opaque = 0;
                for (int pixel : shape) {
                    opaque += pixel >>> 24 == 0xff ? 1 : 0;
                }
                // Some opaque and some transparent pixels show that a shaped cursor arrived, not
                // an empty or solid block.
                return opaque > 0 && opaque < shape.length;
            });
            assertTrue(session.cursorUpdates > 0);

            session.vnc.x("xrandr", "-s", "640x480");
            VncSession.await("the new size", () -> session.canvas().getWidth() == 640 && session.canvas().getHeight() == 480);
            // The assertion holds when the returned x is -60, that is 640 minus 700, so the
            // pointer is measured against the resized width of 640.
            assertEquals(640, session.thread.movePointer((short) 700, (short) 10).x + 700);
        }
    }
}
