package com.lormezo.sdk.core.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lormezo.res.Resources2;
import com.lormezo.sdk.core.backend.database.ConnectionsDbAdapter;
import com.lormezo.sdk.core.util.AppSettings;

public class FingerprintDialogActivity extends Activity {

    private String fingerprintValue;

    /**
     * Stores the accepted fingerprint, broadcasts the acceptance and closes this activity.
     */
    private void acceptFingerprint() {
        ConnectionsDbAdapter dbHelper = new ConnectionsDbAdapter(this);
        dbHelper.open();
        dbHelper.updateSshFingerprint(AppSettings.connectionId, fingerprintValue);
        dbHelper.close();

        Intent intent = new Intent("finger-print-action");

        intent.putExtra("finger-print-action-accept", true);

        //send broadcast
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        this.finish();
    }

    /**
     * Broadcasts the rejection of the fingerprint and closes this activity.
     */
    private void denyFingerprint() {

        Intent intent = new Intent("finger-print-action");

        intent.putExtra("finger-print-action-accept", false);

        //send broadcast
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        this.finish();

    }

    /**
     * The back key answers as Deny does, so the tunnel that waits for the answer gets one.
     */
    @Override
    public void onBackPressed() {
        denyFingerprint();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Resources2.LayoutIds.finger_print_dialog);
        // A tap outside would close the prompt with no answer, so it stays until answered.
        setFinishOnTouchOutside(false);

        // read the fingerprint and its state from the intent
        Bundle extras = getIntent().getExtras();
        fingerprintValue = extras.getString("finger-print");

        switch (extras.getInt("finger-print-state")) {
            case 12:
                ((TextView) findViewById(Resources2.ViewIds.fingerprint_changed_or_new_text)).setText(Resources2.StringIds.fingerprintChangedText);
                break;

            case 121:
                ((TextView) findViewById(Resources2.ViewIds.fingerprint_changed_or_new_text)).setText(Resources2.StringIds.fingerprintNewText);
                break;

            default:
                break;
        }
        ((TextView) findViewById(Resources2.ViewIds.fingerprint_text)).setText(fingerprintValue);

        findViewById(Resources2.ViewIds.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptFingerprint();
            }
        });

        findViewById(Resources2.ViewIds.deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                denyFingerprint();
            }
        });

    }

}
