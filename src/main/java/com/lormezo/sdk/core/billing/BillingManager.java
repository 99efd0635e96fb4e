/*
 * Holds billing state for one activity. The constructor reads the public key string resource, and
 * isPurchased reports the purchased flag, which no shown method sets. dispose,
 * handleActivityResult, checkSetup and both connection callbacks have empty bodies.
 */
package com.lormezo.sdk.core.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lormezo.app.R;

public class BillingManager {

    private final String productId = "premium";
    private String publicKey;
    private boolean purchased;

    private Activity activity;
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        }
    };

    private boolean setupDone = false;
    private boolean disposed = false;

    public BillingManager(Activity activity) {
        this.activity = activity;
        // Reading the key needs the activity's resources, so construct this once the activity is
        // created, for example in onCreate.
        this.publicKey = activity.getString(R.string.billingPublicKey);
    }

    public void dispose() {
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void checkSetup(Activity activity, boolean showErrorDialog) {
    }


    public void markDisposed() {
        disposed = true;
    }


    public boolean isPurchased() {
        return purchased;
    }
}
