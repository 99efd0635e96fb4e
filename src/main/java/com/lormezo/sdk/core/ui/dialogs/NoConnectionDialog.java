/*
 * Asks what to do when there is no connection and records the answer in result for the caller to
 * read after the dialog closes: 2 for Retry, 0 for Cancel.
 */
package com.lormezo.sdk.core.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lormezo.res.Resources2;

public class NoConnectionDialog extends Dialog {

    private Activity owner;
    /**
     * Starts at 0, so a back-key close before any button reads as 0. The value is not reset when
     * the dialog is shown again.
     */
    private int result = 0;

    public NoConnectionDialog(Activity activity) {
        super(activity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        owner = activity;
    }

    public int getResult() {
        return result;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Resources2.LayoutIds.no_connection_dialog);


        final View settingsButton = findViewById(Resources2.ViewIds.open_settings);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system settings through the owner activity with request code 0 and
                // leaves this dialog open for a later Retry.
                owner.startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);

            }

        });

        final View retryButton = findViewById(Resources2.ViewIds.retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result = 2;
                NoConnectionDialog.this.dismiss();
            }
        });

        final View cancelButton = findViewById(Resources2.ViewIds.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result = 0;
                NoConnectionDialog.this.cancel();
            }
        });
    }

}
