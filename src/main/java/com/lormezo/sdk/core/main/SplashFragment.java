package com.lormezo.sdk.core.main;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.c.a_2;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormezo.manager.debug.ConfigUtils;
import com.lormezo.manager.debug.VersionChecker;
import com.lormezo.manager.ui.DoubleButtonDialog;
import com.lormezo.manager.ui.SingleButtonDialog;
import com.lormezo.res.Resources2;
import com.lormezo.sdk.core.ConnectionListActivity;

public class SplashFragment extends m {

    private TextView versionText;
    private VersionChecker preferences = VersionChecker.getInstance();
    private Context appContext;
    private volatile ServiceLock serviceLock = new ServiceLock();
    private SingleButtonDialog networkDialog;
    private DoubleButtonDialog updateDialog;
    private boolean networkAvailable;
    private SplashListener listener;
    private boolean appReady = false;

    private void requestStoragePermission() {
        if (a_2.a(i(), "android.permission.READ_EXTERNAL_STORAGE") == 0 && a_2.a(i(), "android.permission.WRITE_EXTERNAL_STORAGE")== PackageManager.PERMISSION_GRANTED) {
            openMainScreen();
        }
        else if(android.support.v4.b.a.a(i(),"android.permission.WRITE_EXTERNAL_STORAGE")) {
            android.support.v4.b.a.a(i(), new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        }

        else

            android.support.v4.b.a.a(i(), new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);

    }

    private void openMainScreen() {
        listener.onItemClick(ConnectionListActivity.FragmentType.FRAGMENT_MAIN);
    }

    private void showNetworkErrorDialog() {
        if (networkDialog != null) {
            networkDialog.dismiss();
            networkDialog = null;
        }

        networkDialog = new SingleButtonDialog();
        networkDialog.setCancelable(false);
        networkDialog.setTitle(j().getString(Resources2.StringIds.dialog_title_default));
        networkDialog.setMessage(j().getString(Resources2.StringIds.dialog_network_unavailable));
        networkDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (networkDialog != null)
                    networkDialog.dismiss();
                i().finish();
            }
        });
        networkDialog.a(k(), "SplashNetworkCheckDialog");
    }

    private String getVersionLabel() {
        String version = "0.9.9"; // default
        try {
            version = i().getPackageManager().getPackageInfo(i().getPackageName(), 0).versionName;
            preferences.setCurrentVersion(version);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "Ver " + version;
    }

    private void showUpdateDialog(String message) {
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }

        updateDialog = new DoubleButtonDialog();
        updateDialog.setCancelable(false);
        updateDialog.setTitle(j().getString(Resources2.StringIds.dialog_title_default));
        updateDialog.setMessage(message);
        updateDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigUtils.openStore(i(), VersionChecker.getPackageName(appContext));
                if (updateDialog != null)
                    updateDialog.dismiss();
                i().finish();
            }
        });
        updateDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateDialog != null)
                    updateDialog.dismiss();
                requestStoragePermission();
            }
        });
        updateDialog.a(k(), "");
    }

    private void checkStartup() {
        if (appReady) {
            if (!preferences.isUpToDate())
                showUpdateDialog(preferences.getMessage());
            else
                requestStoragePermission();
        } else {
            requestStoragePermission();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Resources2.LayoutIds.screen_splash, container, false);
        versionText = (TextView) view.findViewById(Resources2.ViewIds.splash_version_text);
        versionText.setText(getVersionLabel());
        return view;
    }

    public void onSplashDone() {
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        listener = (SplashListener) activity;
        appContext = activity.getApplicationContext();
    }

    public void signalServiceConnected() {
        synchronized (serviceLock) {
            serviceLock.connected = true;
            serviceLock.notifyAll();
        }
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
    }

    @Override
    public void e() {
        super.e();
        new ServiceCheckTask().execute();
    }

    public class ServiceCheckTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean runStartupChecks(Void... params) {
            try {
                // wait 2.5 s before checking the version
                Thread.sleep(2500);
            } catch (Exception e) {
            }

            appReady = preferences.checkVersion(i());

            synchronized (serviceLock) {
                if (!serviceLock.connected) try {
                    serviceLock.wait();
                } catch (InterruptedException e) {
                    Log.v("Park", String.format("[Main] Service Connect Wait <error : %s>", e.toString()));
                }
            }
            return true;
        }

        protected void onStartupChecked(Boolean result) {
            if (networkAvailable) {
                if (!result) {
                    showNetworkErrorDialog();
                } else {
                    checkStartup();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return runStartupChecks(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // the user may have left meanwhile, taking the fragment off its screen
            if (i() != null) onStartupChecked(result);
        }

        @Override
        protected void onPreExecute() {
            if (!ConfigUtils.isNetworkAvailable(i())) {
                networkAvailable = false;
                showNetworkErrorDialog();
            } else {
                networkAvailable = true;
            }
        }
    }

    private class ServiceLock {
        public boolean connected = false;
    }

    public interface SplashListener {
        public void onItemClick(ConnectionListActivity.FragmentType fragmentType);
    }
}
