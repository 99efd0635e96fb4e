package com.lormezo.sdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.lormezo.app.R;
import com.lormezo.sdk.core.ObjectWrapper;
import com.lormezo.sdk.core.backend.database.ConnectionRecord;
import com.lormezo.sdk.core.backend.session.QualityLevel;
import com.lormezo.sdk.core.backend.session.SessionThread;
import com.lormezo.sdk.core.billing.BillingManager;
import com.lormezo.sdk.core.ui.dialogs.AboutDialog;
import com.lormezo.sdk.core.ui.dialogs.BuyPremiumDialog;
import com.lormezo.sdk.core.ui.dialogs.TryProDialog;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.graphics.CanvasBase;
import com.lormezo.sdk.metrics.BandwidthMeterBase;
import com.lormezo.sdk.protocol.DesktopListener;
import com.lormezo.sdk.protocol.RemoteDisplayCallback;
import com.lormezo.sdk.protocol.rfb.PixelFormat;
import com.lormezo.sdk.protocol.rfb.geometry.DrawRect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The pro dialogs; in this package for the session's canvas (BitmapCanvas), as the desktop view makes it. */
@RunWith(RobolectricTestRunner.class)
public class ProDialogsTest {

    private Activity activity;

    @Before
    public void openAScreen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void resetSettings() {
        AppSettings.keepAwake = false;
        AppSettings.cursorVisible = false;
        AppSettings.premiumPrice = null;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("PREFERENCES_STORAGE", 0);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Dialog dialog, int id) {
        assertTrue(dialog.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyPremiumShowsTheStoredPriceAndBuyOpensTheProStorePage() {
        prefs().edit().putString("PREMIUM_PRICE", "$1.99.").commit();
        BuyPremiumDialog dialog = new BuyPremiumDialog(activity);
        dialog.show();
        assertEquals("Get PRO for $1.99 to use this feature.", text(dialog, R.id.buy_premium_text));
        click(dialog, R.id.yes_buy_button);
        assertEquals("market://details?id=" + activity.getPackageName() + "pro",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tryProShowsTryThenProgressWithItsEndDateThenFinishedWhoseCancelDeclines() {
        TryProDialog offer = new TryProDialog(activity, TryProDialog.ProSuggestionType.TYPE_DEMO_FINISHED, null);
        offer.show();
        assertEquals(activity.getString(R.string.try_demo_title), text(offer, R.id.dialog_title));
        assertTrue(shown(offer, R.id.try_it_button) && shown(offer, R.id.buy_pro_button));
        assertFalse(shown(offer, R.id.continue_demo_button) || shown(offer, R.id.cancel_button));

        long start = 1700000000000L;
        prefs().edit().putLong("accepted-demo-start-timestamp", start).commit();
        AppSettings.cursorVisible = true;
        TryProDialog progress = new TryProDialog(activity, TryProDialog.ProSuggestionType.TYPE_TRY_DEMO, null);
        progress.show();
        assertEquals(activity.getString(R.string.demo_in_progress_text).replace("|date|",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(start + 86400000L))), text(progress, R.id.dialog_textview));
        assertTrue(shown(progress, R.id.continue_demo_button) && shown(progress, R.id.buy_pro_button));
        assertFalse(shown(progress, R.id.try_it_button) || shown(progress, R.id.cancel_button));

        AppSettings.keepAwake = true;
        TryProDialog finished = new TryProDialog(activity, TryProDialog.ProSuggestionType.TYPE_TRY_DEMO, null);
        finished.show();
        assertEquals(activity.getString(R.string.demo_is_finished_title), text(finished, R.id.dialog_title));
        assertTrue(shown(finished, R.id.cancel_button) && shown(finished, R.id.buy_pro_button));
        assertFalse(shown(finished, R.id.try_it_button) || shown(finished, R.id.continue_demo_button));
        click(finished, R.id.cancel_button);
        assertTrue(AppSettings.demoDeclined && !AppSettings.demoModeActive);
        assertFalse(finished.isShowing());
    }

    @Test
    public void tryItSwitchesTheLiveSessionToZlibAndStartsTheDemo() throws Exception {
        BlockingQueue<Integer> preferred = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread rfb = new Thread(() -> serveRfb(server, preferred));
            rfb.setDaemon(true);
            rfb.start();

            AppSettings.sshUsername = "desktop"; // as DesktopActivity.onStart leaves it
            SessionThread session = new SessionThread(
                    new ConnectionRecord("127.0.0.1", server.getLocalPort(), QualityLevel.AUTO_QUALITY, 0, "pc", "", "", 0, "", false),
                    () -> null, new Display(), new Errors(), (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE),
                    activity, false, 0);
            session.run();
            assertEquals(Integer.valueOf(0), preferred.poll(5, TimeUnit.SECONDS)); // the record's encoder, Raw

            TryProDialog dialog = new TryProDialog(activity, TryProDialog.ProSuggestionType.TYPE_TRY_DEMO, session);
            dialog.show();
            click(dialog, R.id.try_it_button);
            assertEquals(Integer.valueOf(6), preferred.poll(5, TimeUnit.SECONDS)); // zlib
            assertTrue(AppSettings.demoModeActive && AppSettings.cursorVisible);
            assertTrue(prefs().getBoolean("suggest-low-demo", false));
            assertTrue(prefs().getLong("accepted-demo-start-timestamp", 0) > 0);
            session.stop();
        }
    }

    @Test
    public void aboutShowsNameAndVersionAndOffersBuyWithoutPro() throws Exception {
        AboutDialog about = new AboutDialog(activity, new BillingManager(activity));
        about.show();
        assertEquals(activity.getString(R.string.human_app_name), text(about, R.id.dialog_title));
        assertEquals(activity.getString(R.string.version_text) + " "
                + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, text(about, R.id.version));
        assertTrue(shown(about, R.id.buy_button_row));
        click(about, R.id.buy_button);
        assertTrue(about.isBuyClicked());
        assertFalse(about.isShowing());
    }

    /** A VNC server that offers no authentication and reports the first encoding of each SetEncodings. */
    private static void serveRfb(ServerSocket server, BlockingQueue<Integer> preferred) {
        try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeBytes("RFB 003.008\n");
            in.readFully(new byte[12]);
            out.write(new byte[] {1, 1});
            in.readByte();
            out.writeInt(0);
            in.readByte();
            out.writeShort(64);
            out.writeShort(48);
            out.write(new byte[] {32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
            out.writeInt(2);
            out.writeBytes("pc");
            while (true) {
                int type = in.readUnsignedByte();
                if (type == 2) {
                    in.readByte();
                    int[] encodings = new int[in.readUnsignedShort()];
                    for (int i = 0; i < encodings.length; i++) {
                        encodings[i] = in.readInt();
                    }
                    preferred.add(encodings[0]);
                } else if (type == 6) {
                    in.readFully(new byte[3]);
                    in.readFully(new byte[in.readInt()]);
                } else {
                    in.readFully(new byte[type == 0 ? 19 : type == 3 ? 9 : type == 4 ? 7 : 5]);
                }
            }
        } catch (Exception closed) {
        }
    }

    private static class Errors implements DesktopListener {
        @Override
        public void onError(String message) {
            throw new AssertionError(message);
        }
    }

    /** The part of the desktop view that the session draws into. */
    private class Display implements RemoteDisplayCallback {
        @Override
        public CanvasBase createRenderer(BandwidthMeterBase meter, int width, int height, PixelFormat pixelFormat) {
            return new BitmapCanvas(new CursorView(activity, null), width, height, pixelFormat);
        }

        @Override
        public void updateCursor() {
        }

        @Override
        public void onUpdateRect(DrawRect rect) {
        }

        @Override
        public void setPixelFormat(PixelFormat pixelFormat) {
        }

        @Override
        public void settingsChanged(ObjectWrapper settings) {
        }
    }
}
