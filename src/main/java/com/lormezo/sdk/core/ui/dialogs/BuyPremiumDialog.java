/*
 * Shows a prompt to buy the premium upgrade with the price filled into the layout text. Yes
 * records an analytics event and opens the pro page; No records one and cancels.
 */
package com.lormezo.sdk.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lormezo.res.Resources2;
import com.lormezo.sdk.core.analytics.Analytics;
import com.lormezo.sdk.core.billing.ProHelper;
import com.lormezo.sdk.core.util.AppSettings;

public class BuyPremiumDialog extends Dialog {

    private String priceText;
    private Context context;

    public BuyPremiumDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        SharedPreferences prefs = context.getSharedPreferences("PREFERENCES_STORAGE", 0);
        // The price is fixed when the dialog is built: the in-memory price if set, else the stored
        // PREMIUM_PRICE preference, else $2.99.
        priceText = AppSettings.premiumPrice;
        if (AppSettings.premiumPrice == null || "".equals(AppSettings.premiumPrice))
            priceText = prefs.getString("PREMIUM_PRICE", "$2.99");
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Resources2.LayoutIds.buy_premium_dialog);
        TextView text = (TextView) findViewById(Resources2.ViewIds.buy_premium_text);

        // Drops one trailing period, so $2.99. becomes $2.99 before it replaces the placeholder.
        if(priceText.endsWith("."))
            priceText = priceText.substring(0, priceText.length() - 1);

        // The cast requires the layout text to be a plain String; every occurrence of |price| is
        // replaced.
        text.setText(((String)text.getText()).replace("|price|", priceText));

        findViewById(Resources2.ViewIds.yes_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.trackEvent("Billing", "Open/Tap", "Buy PRO Dialog: Agree");
                ProHelper.openProPage(context);
                BuyPremiumDialog.this.dismiss();
            }

        });

        findViewById(Resources2.ViewIds.no_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.trackEvent("Billing", "Open/Tap", "Buy PRO Dialog: Cancel");
                // Calls cancel rather than dismiss, so a cancel listener can tell No apart from
                // Yes.
                BuyPremiumDialog.this.cancel();
            }

        });

    }
}
