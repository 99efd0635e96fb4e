/*
 * Tests the sale and thank-you screens. One path goes from the about dialog's buy button to
 * SaleActivity, whose buy button backs up the connections database and opens the pro store page.
 * Another opens the sale screen directly after the first-launch window and stores the don't-show
 * choice. A third checks the thank-you screen's rate and ok buttons. The static
 * AppSettings.premiumPrice and ConnectionListActivity.appContext decide which footer shows, so
 * each test sets them and the after hook clears them.
 */
package com.lormezo.manager;

import static com.lormezo.manager.AppStart.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.lormezo.app.R;
import com.lormezo.sdk.core.ConnectionListActivity;
import com.lormezo.sdk.core.DesktopStart;
import com.lormezo.sdk.core.SaleActivity;
import com.lormezo.sdk.core.ThankYouActivity;
import com.lormezo.sdk.core.backend.database.ConnectionsDbAdapter;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.core.util.RatingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SaleScreenTest {

    /**
     * Clearing both static fields keeps one test's price or context from reaching the next test,
     * since static fields outlive a single test.
     */
    @After
    public void forgetPrice() {
        AppSettings.premiumPrice = null;
        ConnectionListActivity.appContext = null;
    }

    /**
     * Reads the HTML passed to WebView.loadDataWithBaseURL, as recorded by Robolectric's shadow;
     * only the last such call is seen.
     */
    private static String html(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES_STORAGE", 0);
    }

    @Test
    public void aboutDialogsBuyOpensTheSaleScreenWhoseBuyBacksUpAndOpensTheProStorePage() throws Exception {
        ConnectionListActivity.appContext = null;
        // The price is embedded as given, trailing period included, which the HTML check below
        // shows as "for only $4.99.</p>".
        AppSettings.premiumPrice = "$4.99.";
        LoginActivity login = AppStart.start(true);
        login.onOptionsItemSelected(null);
        DesktopStart.tap(ShadowDialog.getLatestDialog().findViewById(R.id.buy_button));
        Intent sale = shadowOf(login).getNextStartedActivity();
        assertEquals(SaleActivity.class.getName(), sale.getComponent().getClassName());

        SaleActivity activity = Robolectric.buildActivity(SaleActivity.class, sale).setup().get();
        String text = html(activity, R.id.sale_web_view);
        assertTrue(text, text.contains("for only $4.99.</p>"));
        assertTrue(html(activity, R.id.sale_text_footer).contains("$4.99"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sale_text_footer).getVisibility());
        // With a premium price set, the sale footer shows and the don't-show checkbox is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.dont_show_checkbox).getVisibility());

        AppStart.linkAppDataFolder(activity);
        // Opening and closing the adapter creates the database file, so the buy step has something
        // to copy to DatabaseBackupTest.backupFile.
        new ConnectionsDbAdapter(activity).open().close();
        click(activity, R.id.yes_buy_button);
        assertEquals("market://details?id=com.lormezo.apppro", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(DatabaseBackupTest.backupFile().exists());
    }

    @Test
    public void noThanksWithDontShowTickedIsStoredAndTheRegularFooterShowsAfterTheWindow() {
        ConnectionListActivity.appContext = RuntimeEnvironment.getApplication();
        // The first launch is set 8 days back (8 × 86,400,000 ms). No premium price is set, so the
        // regular footer with $2.99 is expected instead of the sale footer.
        prefs().edit().putLong(RatingHelper.KEY_FIRST_LAUNCH, System.currentTimeMillis() - 8 * 86400000L).commit();
        SaleActivity activity = Robolectric.buildActivity(SaleActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.sale_text_footer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selling_text_footer).getVisibility());
        assertTrue(html(activity, R.id.selling_text_footer).contains("$2.99"));

        ((CheckBox) activity.findViewById(R.id.dont_show_checkbox)).setChecked(true);
        click(activity, R.id.no_buy_button);
        // Ticking the box before pressing no stores "dont-show-sale" as true and closes the
        // screen.
        assertTrue(prefs().getBoolean("dont-show-sale", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thankYouRateOpensTheStorePageAndRecordsTheRatingOkCloses() {
        ThankYouActivity thanks = Robolectric.buildActivity(ThankYouActivity.class).setup().get();
        assertTrue(html(thanks, R.id.thank_you_html_content).contains("Thank you"));
        click(thanks, R.id.rate_button);
        // Rate opens the store page of com.lormezo.app, records KEY_RATED and finishes the screen.
        assertEquals("market://details?id=com.lormezo.app", shadowOf(thanks).getNextStartedActivity().getDataString());
        assertTrue(prefs().getBoolean(RatingHelper.KEY_RATED, false));
        assertTrue(thanks.isFinishing());

        ThankYouActivity again = Robolectric.buildActivity(ThankYouActivity.class).setup().get();
        click(again, R.id.ok);
        assertTrue(again.isFinishing());
        // A fresh thank-you screen's ok button finishes it without starting any activity.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
