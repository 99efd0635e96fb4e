/*
 * Drives DesktopActivity end to end under Robolectric against a VNC server that TestHosts starts
 * on loopback; native graphics let drawn pixels be read back. Each test connects through
 * DesktopStart, plays touches, clicks and input-method calls on the window, and checks the result
 * at the server: button and key events from XEvents, the pointer from xdotool, lines in the server
 * log, or pixels in the desktop bitmap and the window picture. The fields hold the current
 * session. close() resets the static settings that tests change, stops the servers and waits for
 * the activity to finish.
 */
package com.lormezo.sdk.core;

import static com.lormezo.sdk.core.DesktopStart.idleFor;
import static com.lormezo.sdk.core.DesktopStart.tap;
import static com.lormezo.sdk.core.DesktopStart.touch;
import static com.lormezo.sdk.core.DesktopStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormezo.app.R;
import com.lormezo.sdk.core.ui.dialogs.AboutDialog;
import com.lormezo.sdk.core.ui.dialogs.BuyPremiumDialog;
import com.lormezo.sdk.core.ui.dialogs.PasswordDialog;
import com.lormezo.sdk.core.ui.dialogs.TryProDialog;
import com.lormezo.sdk.core.ui.views.CursorView;
import com.lormezo.sdk.core.ui.views.DesktopImageView;
import com.lormezo.sdk.core.ui.views.XScreen;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.testing.TestHosts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The session screen against Xvnc on loopback (issues 4 and 12: picture, pointer, keyboard, menu, offer, errors). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopActivityTest {

    private static final int MOVE = MotionEvent.ACTION_MOVE;
    /**
     * The second pointer, index 1, shifted into the action's pointer-index bits and combined with
     * the pointer-down action; SECOND_UP is built the same way.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    /** The remote screen's size; at 800x600 the fit's scale is one that floats can miss. */
    private static final int W = 800;
    private static final int H = 600;

    private TestHosts.Vnc vnc;
    /**
     * Set only by the speed-up test, which puts x11vnc in front of Xvnc.
     */
    private Process x11vnc;
    private DesktopActivity activity;
    private DesktopImageView desktop;
    private CursorView cursor;

    /**
     * With a null password, the desktop is awaited at once. With a password, the caller answers
     * the dialog first and then calls show().
     */
    private void connect(String serverPassword) throws Exception {
        vnc = TestHosts.startVnc(serverPassword, W, H);
        activity = DesktopStart.open(DesktopStart.device(vnc.port)).get();
        if (serverPassword == null) {
            show();
        }
    }

    private void show() {
        // awaitDesktop returns once the resolution is known and the connection dialog is
        // dismissed, then idles 300 ms.
        desktop = DesktopStart.awaitDesktop(activity);
        cursor = activity.findViewById(R.id.cursor_view);
    }

    /** Ends the server and waits for the session's end, so none of its broadcasts reaches the next test. */
    @After
    public void close() {
        // The speed-up test sets both static flags; resetting them keeps later tests from starting
        // with them.
        AppSettings.demoModeActive = false;
        AppSettings.cursorVisible = false;
        if (x11vnc != null) {
            x11vnc.destroy();
        }
        if (vnc != null) {
            vnc.close();
        }
        if (activity != null) {
            // Waits for the activity to finish before closeAll destroys the controllers.
            waitUntil("the end of the session", () -> activity.isFinishing());
        }
        DesktopStart.closeAll();
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        // Idles so that work posted by the click runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The remote x and y of a screen point under the current view matrix. */
    private String remote(float x, float y) {
        float[] m = desktop.getMatrixValues();
        // The matrix values are read as scale x at 0, translate x at 2, scale y at 4 and translate
        // y at 5, and screen = remote * scale + translate is inverted. With scale 0.5 and
        // translate 0, screen x 100 gives remote x 200. The result has the "root:(x,y)" form that
        // xev prints.
        return "root:(" + (int) ((x - m[2]) / m[0]) + "," + (int) ((y - m[5]) / m[4]) + ")";
    }

    private void awaitPointer(String root) throws Exception {
        // Turns "root:(200,40)" into "x:200 y:40 ". The trailing space, matched against the output
        // plus an added space, keeps y:40 from matching y:400.
        String at = root.replace("root:(", "x:").replace(",", " y:").replace(")", " ");
        waitUntil("the remote pointer at " + root, () -> {
            try {
                return (vnc.x("xdotool", "getmouselocation") + " ").startsWith(at);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * The first finger stays at (100, 100) while the second goes from 100 + from to 100 + to.
     * pinch(100, 160) widens the spread by a factor of 1.6, the factor that the tests assert on
     * the scale.
     */
    private void pinch(float from, float to) {
        touch(desktop, MotionEvent.ACTION_DOWN, 100, 100);
        touch(desktop, SECOND_DOWN, 100, 100, 100 + from, 100);
        touch(desktop, MOVE, 100, 100, 100 + to, 100);
        touch(desktop, SECOND_UP, 100, 100, 100 + to, 100);
        touch(desktop, MotionEvent.ACTION_UP, 100, 100);
    }

    /** Opens the session menu with the mouse tool's menu button, as a user does, and taps the item. */
    private void choose(int item) {
        // Skips opening the menu when it is already shown.
        if (!activity.findViewById(R.id.main_menu).isShown()) {
            tap(desktop, 200, 250); // the tool goes under the finger
            // The menu button is expected at offset (80, 144) from the tool's position.
            tap(cursor, cursor.getX() + 80, cursor.getY() + 144);
        }
        tap(activity.findViewById(item));
    }

    /** A picture of 40 px blocks, each of its own colour. */
    private static int[] blocks() {
        int[] colours = new int[W * H];
        for (int i = 0; i < colours.length; i++) {
            // Block column i % W / 40 (0 to 19) and row i / W / 40 (0 to 14) of the row-major
            // pixel i.
            int x = i % W / 40;
            int y = i / W / 40;
            // Shifts bind looser than * and +, so the terms are x * 16 shifted by 16, y * 20
            // shifted by 8, and a low byte of 64 or 192 that alternates between neighbouring
            // blocks.
            colours[i] = x * 16 << 16 | y * 20 << 8 | (x + y) % 2 * 128 + 64;
        }
        return colours;
    }

    /** The same colour, give or take what the server's lossy encoding changes. */
    private static boolean near(int expected, int shown) {
        // Compares the three low bytes and ignores alpha; any one that differs by more than 12
        // fails.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((expected >> shift & 0xff) - (shown >> shift & 0xff)) > 12) {
                return false;
            }
        }
        return true;
    }

    /** At each (x, y) of the desktop view, the window shows the remote block that the view's matrix puts there. */
    private void assertTheWindowShowsTheDesktopBlocksAt(int[] colours, float... xy) {
        Bitmap picture = DesktopStart.picture(activity);
        float[] m = desktop.getMatrixValues();
        int[] at = new int[2];
        desktop.getLocationInWindow(at);
        for (int i = 0; i < xy.length; i += 2) {
            // the middle of the block, which filtering leaves in its colour
            int x = (int) ((xy[i] - m[2]) / m[0]) / 40 * 40 + 20;
            int y = (int) ((xy[i + 1] - m[5]) / m[4]) / 40 * 40 + 20;
            // Maps the centre back through the matrix and adds the view's window offset, since the
            // picture covers the whole window.
            int shown = picture.getPixel(at[0] + (int) (x * m[0] + m[2]), at[1] + (int) (y * m[4] + m[5]));
            assertTrue("block at " + x + "," + y + ": " + Integer.toHexString(shown), near(colours[y * W + x], shown));
        }
    }

    @Test
    public void touchAndTheMouseToolMoveAndClickTheRemotePointerAndGesturesMoveThePicture() throws Exception {
        connect(null);
        int[] colours = blocks();
        try (XScreen screen = new XScreen(vnc.display)) {
            screen.putImage(0, 0, W, H, colours);
        }
        Bitmap shown = ((BitmapDrawable) desktop.getDrawable()).getBitmap();
        // Waits for the bottom-right pixel of the image put on the X screen.
        waitUntil("the picture", () -> near(colours[W * H - 1], shown.getPixel(W - 1, H - 1)));
        try (DesktopStart.XEvents events = new DesktopStart.XEvents(vnc.display)) {
            tap(desktop, 100, 200);
            String tapped = remote(100, 200);
            // A single tap must reach the server as a button 1 press and release at the tapped
            // point.
            events.await("ButtonPress", tapped, "button 1", "ButtonRelease", "button 1");

            // the tap put the mouse tool there, drawn on the window: its middle button, then a drag of the tool
            float toolX = cursor.getX();
            float toolY = cursor.getY();
            Bitmap leftButton = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mouse_left);
            // The tool is drawn at its view position: pixel (16, 16) of the left-button drawable
            // must equal the window pixel at the same offset from the tool.
            assertEquals(leftButton.getPixel(16, 16), DesktopStart.picture(activity).getPixel((int) toolX + 16, (int) toolY + 16));
            // A touch at offset (48, 16) on the tool must give button 2 at the earlier tapped
            // point.
            touch(cursor, MotionEvent.ACTION_DOWN, toolX + 48, toolY + 16);
            touch(cursor, MotionEvent.ACTION_UP, toolX + 48, toolY + 16);
            events.await("ButtonPress", tapped, "button 2", "ButtonRelease", "button 2");
            // Dragging the tool from offset (48, 64) to (88, 94) moves it by (40, 30), and the
            // remote pointer must follow to the tool's old position plus that shift.
            touch(cursor, MotionEvent.ACTION_DOWN, toolX + 48, toolY + 64);
            touch(cursor, MOVE, toolX + 88, toolY + 94);
            touch(cursor, MotionEvent.ACTION_UP, toolX + 88, toolY + 94);
            awaitPointer(remote(toolX + 40, toolY + 30));

            // two fingers lifted together are the right button
            touch(desktop, MotionEvent.ACTION_DOWN, 60, 60);
            touch(desktop, SECOND_DOWN, 60, 60, 160, 60);
            touch(desktop, SECOND_UP, 60, 60, 160, 60);
            touch(desktop, MotionEvent.ACTION_UP, 60, 60);
            // No position is checked for the right button.
            events.await("ButtonPress", "button 3", "ButtonRelease", "button 3");
        }

        float fitted = desktop.getMatrixValues()[0];
        pinch(100, 160);
        // A spread of 100 to 160 multiplies the fitted scale by 1.6.
        assertEquals(fitted * 1.6f, desktop.getMatrixValues()[0], 0.01f);

        float left = desktop.getMatrixValues()[2];
        // The two moves take the finger 50 px left in all, and the translation must drop by 50
        // before the finger lifts.
        touch(desktop, MotionEvent.ACTION_DOWN, 200, 200);
        touch(desktop, MOVE, 180, 200);
        touch(desktop, MOVE, 150, 200);
        assertEquals(left - 50, desktop.getMatrixValues()[2], 0.01f);
        touch(desktop, MotionEvent.ACTION_UP, 150, 200);
        // After the zoom and pan, the window must still show the right block at each point.
        assertTheWindowShowsTheDesktopBlocksAt(colours, 30, 150, 280, 60, 30, 400);

        // fit, and a touch after it: the view comes to rest (the looper goes idle) at the fit
        choose(R.id.fit_to_screen_layout);
        tap(desktop, 40, 300);
        // The fit restores the first scale and a left edge at 0.
        assertEquals(fitted, desktop.getMatrixValues()[0], 0.001f);
        assertEquals(0, desktop.getMatrixValues()[2], 0.001f);
        assertTheWindowShowsTheDesktopBlocksAt(colours, 30, 150, 280, 60);

        choose(R.id.fix_to_screen_layout);
        pinch(100, 160);
        // With the view fixed to the screen, a pinch leaves the scale unchanged.
        assertEquals(fitted, desktop.getMatrixValues()[0], 0.001f);
    }

    @Test
    public void aFingerHeldAMomentBeforeASecondJoinsItPinchesThePicture() throws Exception {
        connect(null);
        float fitted = desktop.getMatrixValues()[0];
        touch(desktop, MotionEvent.ACTION_DOWN, 100, 100);
        Thread.sleep(150); // the view times a held finger by the wall clock
        // idleFor advances the looper's simulated clock, which the real sleep does not.
        idleFor(120);
        // The spread goes from 100 to 160, the same 1.6 as pinch().
        touch(desktop, SECOND_DOWN, 100, 100, 200, 100);
        idleFor(120);
        touch(desktop, MOVE, 100, 100, 260, 100);
        touch(desktop, SECOND_UP, 100, 100, 260, 100);
        touch(desktop, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(fitted * 1.6f, desktop.getMatrixValues()[0], 0.01f);
    }

    @Test
    public void typedTextAndTheSpecialKeysReachTheServerAsTheirKeysyms() throws Exception {
        connect(null);
        // Each row pairs an extended-panel button with the keysym that xev must report for it.
        int[][] keys = {{R.id.esc_button, 0xff1b}, {R.id.tab_button, 0xff09}, {R.id.left_arrow_button, 0xff51},
                {R.id.up_arrow_button, 0xff52}, {R.id.right_arrow_button, 0xff53}, {R.id.down_arrow_button, 0xff54},
                {R.id.insert_button, 0xff63}, {R.id.delete_button, 0xffff}, {R.id.home_button, 0xff50},
                {R.id.end_button, 0xff57}, {R.id.page_up_button, 0xff55}, {R.id.page_down_button, 0xff56},
                {R.id.f1_button, 0xffbe}, {R.id.f2_button, 0xffbf}, {R.id.f3_button, 0xffc0}, {R.id.f4_button, 0xffc1},
                {R.id.f5_button, 0xffc2}, {R.id.f6_button, 0xffc3}, {R.id.f7_button, 0xffc4}, {R.id.f8_button, 0xffc5},
                {R.id.f9_button, 0xffc6}, {R.id.f10_button, 0xffc7}, {R.id.f11_button, 0xffc8}, {R.id.f12_button, 0xffc9}};
        try (DesktopStart.XEvents events = new DesktopStart.XEvents(vnc.display)) {
            choose(R.id.keyboard_layout);
            // the input method writes into the field that has the window's focus
            InputConnection ime = activity.getWindow().getDecorView().findFocus().onCreateInputConnection(new EditorInfo());
            // The committed "q" and the Enter and Delete key events must arrive as the three
            // keysyms awaited below, in that order.
            ime.commitText("q", 1);
            for (int key : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL}) {
                ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            }
            events.await("KeyPress", "keysym 0x71,", "KeyPress", "keysym 0xff0d,", "KeyPress", "keysym 0xff08,");

            click(R.id.open_extended_functional_panel);
            String[] expected = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                click(keys[i][0]);
                // The trailing comma matches xev's "keysym 0x..," text, so 0xff5 cannot match
                // inside 0xff51.
                expected[i] = String.format("keysym 0x%x,", keys[i][1]);
            }
            // await searches forward from each match, so the buttons must reach the server in the
            // table's order.
            events.await(expected);

            // Ctrl and Alt are each toggled on, then off. The await below expects their presses
            // and releases, then the Ctrl-Alt-Del button's presses of both and of Delete.
            for (int toggle : new int[] {R.id.ctrl_button, R.id.alt_button, R.id.ctrl_button, R.id.alt_button}) {
                activity.findViewById(toggle).performClick(); // a toggle has no click listener of its own
            }
            click(R.id.ctrl_alt_del);
            events.await("KeyPress", "keysym 0xffe3,", "KeyPress", "keysym 0xffe9,", "KeyRelease", "keysym 0xffe3,",
                    "KeyRelease", "keysym 0xffe9,", "KeyPress", "keysym 0xffe3,", "KeyPress", "keysym 0xffe9,",
                    "KeyPress", "keysym 0xffff,", "KeyRelease", "keysym 0xffe3,");
        }
    }

    @Test
    public void theSpeedUpOfferShowsWithTheDesktopAndItsTryItSwitchesTheSessionToZlib() throws Exception {
        vnc = TestHosts.startVnc(null, W, H);
        // The log that x11vnc writes, read later to see the encoding switch.
        File log = File.createTempFile("x11vnc", ".log");
        int port = TestHosts.freePort();
        // x11vnc listens on its own free port and serves the Xvnc display; the activity connects
        // to that port.
        x11vnc = TestHosts.startX11vnc(vnc, port, log);
        activity = DesktopStart.open(DesktopStart.device(port)).get();
        show();
        View offer = activity.findViewById(R.id.popup);
        waitUntil("the speed-up offer", offer::isShown);
        tap(offer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping the offer must open a TryProDialog.
        assertTrue(dialog instanceof TryProDialog && dialog.isShowing());
        tap(dialog.findViewById(R.id.try_it_button));
        // Waits until x11vnc logs a switch to zlib encoding.
        waitUntil("zlib at the server", () -> {
            try {
                return Files.readString(log.toPath()).contains(" to zlib Encoding");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(dialog.isShowing());
        // Accepting the offer sets both static flags and stores a positive timestamp in the
        // preferences.
        assertTrue(AppSettings.demoModeActive && AppSettings.cursorVisible);
        assertTrue(activity.getSharedPreferences("PREFERENCES_STORAGE", 0).getLong("accepted-demo-start-timestamp", 0) > 0);
    }

    /** Opens a spinner of dialog with a tap and taps the row at position in the list that it drops down. */
    private static void pick(Dialog dialog, int spinner, int position) {
        tap(dialog.findViewById(spinner));
        ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // getChildAt counts only visible rows, so the position is taken relative to the first
        // visible one.
        tap(rows.getChildAt(position - rows.getFirstVisiblePosition()));
        idleFor(500); // a list takes a tap once it has shown the row pressed
        // The popup must have closed after the pick.
        assertFalse(ShadowListPopupWindow.getLatestListPopupWindow().isShowing());
    }

    /** The text that a spinner of dialog shows for its choice. */
    private static String shown(Dialog dialog, int spinner) {
        // The spinner's selected view is read as a TextView.
        return ((TextView) ((Spinner) dialog.findViewById(spinner)).getSelectedView()).getText().toString();
    }

    @Test
    public void theSettingsSendTheSavedQualityToTheServerAndShowItAgainAfterAnotherEncodingIsSaved() throws Exception {
        connect(null);
        choose(R.id.settings_button);
        Dialog settings = ShadowDialog.getLatestDialog();
        // Row 2 of the quality spinner must reach Xvnc as a depth 16 pixel format and show as the
        // medium quality name when the dialog opens again.
        pick(settings, R.id.bit_per_pixel_spinner, 2);
        tap(settings.findViewById(R.id.settings_save));
        vnc.x("xsetroot", "-solid", "#336699"); // the new depth is asked for with the next update
        waitUntil("depth 16 asked of Xvnc", () -> {
            try {
                return vnc.log().contains("Client pixel format depth 16");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });

        String medium = activity.getString(R.string.medium_quality_name);
        choose(R.id.settings_button);
        settings = ShadowDialog.getLatestDialog();
        // The reopened dialog shows the saved quality.
        assertEquals(medium, shown(settings, R.id.bit_per_pixel_spinner));
        // Row 1 of the encoding spinner, shown afterwards as hextile.
        pick(settings, R.id.choose_encoding_spinner, 1);
        tap(settings.findViewById(R.id.settings_save));
        choose(R.id.settings_button);
        settings = ShadowDialog.getLatestDialog();
        // Saving another encoding must keep the saved quality.
        assertEquals(medium, shown(settings, R.id.bit_per_pixel_spinner));
        assertEquals(activity.getString(R.string.hextile), shown(settings, R.id.choose_encoding_spinner));
    }

    private void exit() {
        click(R.id.exit_connection_layout);
        // The exit check is found by its fragment tag, and its OK button confirms.
        DialogFragment ask = (DialogFragment) activity.getFragmentManager().findFragmentByTag("RemoteExitCheckDialog");
        assertTrue(ask.getDialog().isShowing());
        tap(ask.getDialog().findViewById(R.id.ok_twobutton));
        waitUntil("the list", () -> activity.isFinishing());
    }

    /** A finger put down at x on view and moved 10 px a step, to the right for steps above 0. */
    private static void drag(View view, int x, int steps) {
        // The finger stays at y 20.
        touch(view, MotionEvent.ACTION_DOWN, x, 20);
        for (int i = 0; i < Math.abs(steps); i++) {
            // x is updated in place by 10 px a step, in the direction of steps' sign; drag(keys,
            // 200, -14) ends at 60, 140 px to the left.
            touch(view, MOVE, x += Integer.signum(steps) * 10, 20);
        }
        touch(view, MotionEvent.ACTION_UP, x, 20);
    }

    @Test
    public void theSessionMenuTogglesKeyboardMouseImageAndToolReloadsShowsAboutAndExits() throws Exception {
        connect(null);
        View keys = activity.findViewById(R.id.functional_panel);
        click(R.id.keyboard_layout);
        assertEquals(View.VISIBLE, keys.getVisibility());
        // the keys follow a drag along them, and a drag there and back brings the same keys back
        drag(keys, 200, -14);
        int scrolled = keys.getScrollX();
        assertTrue(scrolled > 0);
        // A drag from 60 to 120 and one from 120 back to 60 have a net movement of zero, so the
        // scroll must return to its value.
        drag(keys, 60, 6);
        drag(keys, 120, -6);
        assertEquals(scrolled, keys.getScrollX());
        click(R.id.keyboard_layout);
        assertEquals(View.GONE, keys.getVisibility());

        click(R.id.hide_mouse_image_layout);
        // Gives the toggle 300 ms of simulated time before the check.
        idleFor(300);
        assertFalse(cursor.isToolsVisible());
        click(R.id.hide_mouse_image_layout);
        assertTrue(cursor.isToolsVisible());

        TextView toolText = activity.findViewById(R.id.hide_mouse_tool_text);
        click(R.id.hide_mouse_tool_layout);
        idleFor(300);
        assertFalse(cursor.isCursorEnabled());
        assertEquals(activity.getString(R.string.show_mouse_tool_text), toolText.getText().toString());
        click(R.id.hide_mouse_tool_layout);
        assertTrue(cursor.isCursorEnabled());
        assertEquals(activity.getString(R.string.hide_mouse_tool_text), toolText.getText().toString());

        // reload draws the whole screen again, here over a spoiled local copy
        vnc.x("xsetroot", "-solid", "#ff0000");
        Bitmap shown = ((BitmapDrawable) desktop.getDrawable()).getBitmap();
        waitUntil("the red screen", () -> shown.getPixel(10, 10) == Color.RED);
        // Turning the local copy blue means only a fresh full update can make it red again.
        shown.eraseColor(Color.BLUE);
        click(R.id.reload_layout);
        waitUntil("the reloaded screen", () -> shown.getPixel(10, 10) == Color.RED);

        click(R.id.about_button);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
        // the screenshot is a PRO feature; billing answers unpaid, so it offers the purchase
        click(R.id.screenshot_button);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BuyPremiumDialog);

        exit();
        // A user exit leaves this message for the list.
        assertEquals("Canceled by user.", ConnectionListActivity.lastMessage);
    }

    @Test
    public void anUnreachableHostAWrongPasswordAndAClosingServerReturnToTheListWithTheirMessages() throws Exception {
        // A free port with nothing listening, so the connection fails.
        activity = DesktopStart.open(DesktopStart.device(TestHosts.freePort())).get();
        waitUntil("the list", () -> activity.isFinishing());
        // Formatting the message with an empty argument gives its fixed prefix.
        assertTrue(ConnectionListActivity.lastMessage, ConnectionListActivity.lastMessage.startsWith(activity.getString(R.string.error_connection_failed, "")));

        connect("right-secret");
        answerPassword("wrong-secret", false);
        waitUntil("the list", () -> activity.isFinishing());
        assertTrue(ConnectionListActivity.lastMessage, ConnectionListActivity.lastMessage.startsWith(activity.getString(R.string.error_authentication_failed, "")));
        waitUntil("the toast", () -> activity.getString(R.string.password_login_fail).equals(ShadowToast.getTextOfLatestToast()));
        // Closes the first server before the next connect starts another.
        vnc.close();

        connect(null);
        vnc.close();
        // Cleared so that close() does not close the server twice.
        vnc = null;
        waitUntil("the list", () -> activity.isFinishing());
        // A server that closes under a running session returns to the list with an empty message.
        assertEquals("", ConnectionListActivity.lastMessage);
    }

    @Test
    public void aCancelledPasswordDialogClosesTheScreenAndItsConnection() throws Exception {
        connect("secret");
        waitUntil("the password dialog", () -> ShadowDialog.getLatestDialog() instanceof PasswordDialog
                && ShadowDialog.getLatestDialog().isShowing());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.password_cancel));
        assertTrue(activity.isFinishing());
        waitUntil("the end of the connection", () -> {
            try {
                return vnc.log().split("Connections: closed").length == 3; // the start's probe and the session
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    private void answerPassword(String password, boolean save) {
        waitUntil("the password dialog", () -> ShadowDialog.getLatestDialog() instanceof PasswordDialog
                && ShadowDialog.getLatestDialog().isShowing());
        PasswordDialog ask = (PasswordDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.password_text)).setText(password);
        ((CheckBox) ask.findViewById(R.id.password_save_checkbox)).setChecked(save);
        tap(ask.findViewById(R.id.password_submit));
    }

    @Test
    public void aSavedPasswordIsStoredForTheHostAndNotAskedAgain() throws Exception {
        connect("secret");
        answerPassword("secret", true);
        show();
        // The password is stored under the connection name.
        assertEquals("secret", activity.getSharedPreferences("PREFERENCES_LINK_VNC_STORAGE", 0).getString(AppSettings.connectionName, ""));
        exit();

        // Reopens the same host, whose password is now saved.
        activity = DesktopStart.open(DesktopStart.device(vnc.port)).get();
        show();
        // Counting every dialog shown, only the first session's PasswordDialog appears.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PasswordDialog).count());
    }
}
