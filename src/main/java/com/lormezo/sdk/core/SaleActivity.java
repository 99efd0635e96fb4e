/*
 * Shows the upgrade offer screen. It picks one of two layouts from the launching intent's
 * first-time flag, fills three web views with HTML strings whose |price| placeholder is replaced
 * by the current price, and wires a buy button and a decline button. Buy tracks an event and opens
 * the store page; decline may store a don't-show preference before closing. A BillingManager is
 * created in onCreate, given activity results and disposed in onDestroy. When window focus changes
 * while a pro trial is active, the screen closes and opens ThankYouActivity instead.
 */
package com.lormezo.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.lormezo.app.R;
import com.lormezo.sdk.core.analytics.Analytics;
import com.lormezo.sdk.core.billing.BillingManager;
import com.lormezo.sdk.core.billing.ProHelper;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.core.util.RatingHelper;

public class SaleActivity extends Activity {
    private BillingManager billingHelper;

    /**
     * The price comes from AppSettings.premiumPrice, else from the stored PREMIUM_PRICE
     * preference, else "$2.99". One trailing dot is dropped, so a stored "4.99." becomes "4.99"
     * before every |price| in saleText is replaced.
     */
    private String replacePrice(String saleText) {
        final SharedPreferences prefs = getSharedPreferences("PREFERENCES_STORAGE", MODE_PRIVATE);
        String price = AppSettings.premiumPrice;
        if (AppSettings.premiumPrice == null || "".equals(AppSettings.premiumPrice))
            price = prefs.getString("PREMIUM_PRICE", "$2.99");
        if (price == null || "".equals(price))
            price = "$2.99";

        //strip extra decimal point at the end
        if (price.endsWith("."))
            price = price.substring(0, price.length()-1);

        return saleText.replace("|price|", price);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the billing helper first, and the screen then closes whatever the
        // result was.
        billingHelper.handleActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingHelper = new BillingManager(this);
        final SaleActivity activity = this;
        // A missing extra counts as not first time, so the complex layout is used.
        boolean firstTime = getIntent().getBooleanExtra("show-sale-first-time", false);
        if (firstTime) {
            setContentView(R.layout.sale_layout);
        } else {
            setContentView(R.layout.sale_layout_complex);
        }


        // Both layouts must define all three web views and the checkbox, or these lookups return
        // null and the calls below throw.
        WebView saleTextWebView = ((WebView)findViewById(R.id.sale_web_view));
        WebView forSaleTextFooter = ((WebView)findViewById(R.id.sale_text_footer));
        WebView regularFooter = ((WebView)findViewById(R.id.selling_text_footer));
        saleTextWebView.getSettings().setDefaultTextEncodingName("utf-8");
        forSaleTextFooter.getSettings().setDefaultTextEncodingName("utf-8");
        regularFooter.getSettings().setDefaultTextEncodingName("utf-8");

        saleTextWebView.loadDataWithBaseURL(null, replacePrice(getResources().getString(R.string.main_sell_text)), "text/html", "utf-8", null);
        forSaleTextFooter.loadDataWithBaseURL(null, replacePrice(getResources().getString(R.string.footer_for_sale)), "text/html", "utf-8", null);
        regularFooter.loadDataWithBaseURL(null, replacePrice(getResources().getString(R.string.footer_regular)), "text/html", "utf-8", null);

        final CheckBox dontShowCheckbox = (CheckBox)findViewById(R.id.dont_show_checkbox);
        if (firstTime) {
            // On the first-time layout the opt-out checkbox is hidden and cannot be ticked, so
            // decline there only closes the screen.
            dontShowCheckbox.setVisibility(View.GONE);
        }

        // Outside the rate window the sale footer is swapped for the regular one.
        if (!RatingHelper.isWithinRateWindow()) {
            ((WebView)findViewById(R.id.sale_text_footer)).setVisibility(View.GONE);
            ((WebView)findViewById(R.id.selling_text_footer)).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.yes_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.trackEvent("Billing", "Open/Tap", "GO PRO Button");
                ProHelper.openProPage((Activity) activity);
            }
        });

        findViewById(R.id.no_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.trackEvent("Billing", "Open/Tap", "No Thanks Button");
                if(dontShowCheckbox.isChecked()) {
                    SharedPreferences.Editor editor = getSharedPreferences("PREFERENCES_STORAGE", MODE_PRIVATE).edit();
                    editor.putBoolean("dont-show-sale", true);
                    // commit writes synchronously, so the flag is stored before finish runs.
                    editor.commit();
                }
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        billingHelper.dispose();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this, "About PRO");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (AppSettings.proTrialActive) {
            finish();

            Intent intent = new Intent(this.getApplicationContext(), ThankYouActivity.class);
            // The extra carries a string resource id, not the text itself; ThankYouActivity
            // resolves the id.
            intent.putExtra("html-string-extra", R.string.thank_you_promo_html_string);
            startActivity(intent);
        }
    }
}
