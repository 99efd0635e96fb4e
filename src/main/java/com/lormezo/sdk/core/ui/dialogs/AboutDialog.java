/*
 * Shows an about dialog with the app name and the installed version. The name is marked PRO when
 * the pro unlock or trial flag is set, and a buy row appears for users with neither flag. The buy
 * button only records the tap and closes the dialog; a caller reads isBuyClicked after dismissal
 * to act on it.
 */
package com.lormezo.sdk.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lormezo.res.Resources2;
import com.lormezo.sdk.core.billing.BillingManager;
import com.lormezo.sdk.core.util.AppSettings;

public class AboutDialog extends Dialog {

    private boolean buyClicked = false;
    private final BillingManager billing;

    public AboutDialog(Context context, BillingManager billing) {
        super(context, android.R.style.Theme_Dialog);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.billing = billing;
        setCanceledOnTouchOutside(true);
    }

    public boolean isBuyClicked() {
        return buyClicked;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Resources2.LayoutIds.about);

        try {
            // If the package lookup fails, both text views keep their layout values, because the
            // name is set only after the lookup succeeds.
            String appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;

            String appName = getContext().getResources().getString(Resources2.StringIds.human_app_name);
            if (AppSettings.proUnlocked || AppSettings.proTrialActive)
                appName += " PRO";

            String version = getContext().getResources().getString(Resources2.StringIds.version_text);
            version += " " + appVersion;

            ((TextView) findViewById(Resources2.ViewIds.dialog_title)).setText(appName);
            ((TextView) findViewById(Resources2.ViewIds.version)).setText(version);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("RemoteRipple. APP VERSION", "Could not get Remote Ripple version.");
        }
    }

    @Override
    protected void onStart() {
        // Reset on every show, so a value read after dismissal reflects only this showing. The pro
        // flags are also reread here each time, while the PRO suffix from onCreate is set once per
        // dialog instance.
        buyClicked = false;

        if (!AppSettings.proUnlocked && !AppSettings.proTrialActive) {
            findViewById(Resources2.ViewIds.buy_button_row).setVisibility(View.VISIBLE);
            findViewById(Resources2.ViewIds.buy_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyClicked = true;
                    dismiss();
                }
            });
        } else {
            findViewById(Resources2.ViewIds.buy_button_row).setVisibility(View.GONE);
        }

        super.onStart();
    }
}
