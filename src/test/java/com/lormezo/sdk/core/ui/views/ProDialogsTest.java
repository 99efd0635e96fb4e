/*
 * Exercises the buy-premium, try-pro and about dialogs on a bare activity built fresh for each
 * test. Prices and demo timestamps go into the shared preferences file the dialogs read, and some
 * static AppSettings flags steer which state a dialog shows; the flags set here are put back after
 * every test. Each check reads text and visibility from the shown dialog, then taps a button and
 * asserts on the started activity, the static flags or whether the dialog closed.
 */
package com.lormezo.sdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.lormezo.app.R;
import com.lormezo.sdk.core.DesktopStart;
import com.lormezo.sdk.core.billing.BillingManager;
import com.lormezo.sdk.core.ui.dialogs.AboutDialog;
import com.lormezo.sdk.core.ui.dialogs.BuyPremiumDialog;
import com.lormezo.sdk.core.ui.dialogs.TryProDialog;
import com.lormezo.sdk.core.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The pro dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ProDialogsTest {

    private Activity activity;

    @Before
    public void openAScreen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void resetSettings() {
        // Static settings outlive a test, so these are reset to keep one test's choices from
        // steering the next.
        AppSettings.keepAwake = false;
        AppSettings.cursorVisible = false;
        AppSettings.premiumPrice = null;
    }

    private SharedPreferences prefs() {
        // Mode 0 is private; the file name has to match the one the dialogs read.
        return activity.getSharedPreferences("PREFERENCES_STORAGE", 0);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void tap(Dialog dialog, int id) {
        DesktopStart.tap(dialog.findViewById(id));
    }

    @Test
    public void buyPremiumShowsTheStoredPriceAndBuyOpensTheProStorePage() {
        // The stored price ends with a period that the expected sentence leaves out after the
        // price.
        prefs().edit().putString("PREMIUM_PRICE", "$1.99.").commit();
        BuyPremiumDialog dialog = new BuyPremiumDialog(activity);
        dialog.show();
        assertEquals("Get PRO for $1.99 to use this feature.", text(dialog, R.id.buy_premium_text));
        tap(dialog, R.id.yes_buy_button);
        assertEquals("market://details?id=" + activity.getPackageName() + "pro",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tryProShowsTryThenProgressWithItsEndDateThenFinishedWhoseCancelDeclines() {
        // With no demo started, the first state offers only trying and buying.
        TryProDialog offer = new TryProDialog(activity, TryProDialog.ProSuggestionType.TYPE_DEMO_FINISHED, null);
        offer.show();
        assertEquals(activity.getString(R.string.try_demo_title), text(offer, R.id.dialog_title));
        assertTrue(shown(offer, R.id.try_it_button) && shown(offer, R.id.buy_pro_button));
        assertFalse(shown(offer, R.id.continue_demo_button) || shown(offer, R.id.cancel_button));

        long start = 1700000000000L;
        // The start is stored in milliseconds; the in-progress text replaces |date| with that
        // start plus 86400000 ms, one day, formatted in local time as yyyy-MM-dd HH:mm:ss.
        prefs().edit().putLong("accepted-demo-start-timestamp", start).commit();
        // With this flag set, the same try-demo type shows the in-progress state instead of the
        // offer.
        AppSettings.cursorVisible = true;
        TryProDialog progress = new TryProDialog(activity, TryProDialog.ProSuggestionType.TYPE_TRY_DEMO, null);
        progress.show();
        assertEquals(activity.getString(R.string.demo_in_progress_text).replace("|date|",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(start + 86400000L))), text(progress, R.id.dialog_textview));
        assertTrue(shown(progress, R.id.continue_demo_button) && shown(progress, R.id.buy_pro_button));
        assertFalse(shown(progress, R.id.try_it_button) || shown(progress, R.id.cancel_button));

        // Adding this flag turns the same type into the finished state, whose Cancel records the
        // decline and turns demo mode off.
        AppSettings.keepAwake = true;
        TryProDialog finished = new TryProDialog(activity, TryProDialog.ProSuggestionType.TYPE_TRY_DEMO, null);
        finished.show();
        assertEquals(activity.getString(R.string.demo_is_finished_title), text(finished, R.id.dialog_title));
        assertTrue(shown(finished, R.id.cancel_button) && shown(finished, R.id.buy_pro_button));
        assertFalse(shown(finished, R.id.try_it_button) || shown(finished, R.id.continue_demo_button));
        tap(finished, R.id.cancel_button);
        assertTrue(AppSettings.demoDeclined && !AppSettings.demoModeActive);
        assertFalse(finished.isShowing());
    }

    @Test
    public void aboutShowsNameAndVersionAndOffersBuyWithoutPro() throws Exception {
        // No purchase is made in this test, so the buy row stays visible.
        AboutDialog about = new AboutDialog(activity, new BillingManager(activity));
        about.show();
        assertEquals(activity.getString(R.string.human_app_name), text(about, R.id.dialog_title));
        assertEquals(activity.getString(R.string.version_text) + " "
                + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, text(about, R.id.version));
        assertTrue(shown(about, R.id.buy_button_row));
        tap(about, R.id.buy_button);
        // Tapping buy is recorded on the dialog and also dismisses it.
        assertTrue(about.isBuyClicked());
        assertFalse(about.isShowing());
    }
}
