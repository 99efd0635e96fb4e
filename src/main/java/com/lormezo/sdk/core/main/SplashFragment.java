/*
 * Runs the splash screen's startup gate. After the view shows the app version, onStart launches a
 * background task that checks the network, then the app version, then blocks until the host
 * signals that its service is connected. When the task ends and the network was up, the fragment
 * either offers an update or goes on to the storage permission check. Once both storage
 * permissions are granted, it asks the host activity, through SplashListener, to open the main
 * screen. The version checker singleton, the appReady flag and the ServiceLock monitor are the
 * state shared between the UI thread and the task's worker thread.
 */
package com.lormezo.sdk.core.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class SplashFragment extends Fragment {

    private TextView versionText;
    private VersionChecker versionChecker = VersionChecker.getInstance();
    private Context appContext;
    /**
     * Monitor and flag for the hand-off between signalServiceConnected and the waiting task. The
     * flag lets a signal that arrives before the wait starts still be seen, which notifyAll alone
     * would miss.
     */
    private volatile ServiceLock serviceLock = new ServiceLock();
    private SingleButtonDialog networkDialog;
    private DoubleButtonDialog updateDialog;
    /**
     * Set on the UI thread in onPreExecute and read in onPostExecute. When false, the task result
     * is ignored because the network dialog is already up.
     */
    private boolean networkAvailable;
    private SplashListener listener;
    /**
     * Result of the version check. It stays false until the background task sets it, so
     * checkStartup skips the update prompt whenever the check returned false.
     */
    private boolean appReady = false;

    /**
     * Opens the main screen only when both read and write storage permissions are already granted.
     * Otherwise it requests both together with request code 1, whether or not a rationale should
     * be shown, so the outcome arrives in the activity's permission result callback rather than
     * here.
     */
    private void requestStoragePermission() {
        if (getActivity().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")== PackageManager.PERMISSION_GRANTED) {
            openMainScreen();
        }
        else if(getActivity().shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
            getActivity().requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        }

        else

            getActivity().requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);

    }

    private void openMainScreen() {
        // Hands navigation to the host activity. The listener is set in onAttach, so the fragment
        // must be attached.
        listener.onItemClick(ConnectionListActivity.FragmentType.FRAGMENT_MAIN);
    }

    private void showNetworkErrorDialog() {
        // Dismisses any earlier copy first, so repeated failures never stack two dialogs.
        if (networkDialog != null) {
            networkDialog.dismiss();
            networkDialog = null;
        }

        networkDialog = new SingleButtonDialog();
        // Not cancelable, so the confirm button, which finishes the activity, is the only way out.
        networkDialog.setCancelable(false);
        networkDialog.setTitle(getResources().getString(Resources2.StringIds.dialog_title_default));
        networkDialog.setMessage(getResources().getString(Resources2.StringIds.dialog_network_unavailable));
        networkDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (networkDialog != null)
                    networkDialog.dismiss();
                getActivity().finish();
            }
        });
        networkDialog.show(getFragmentManager(), "SplashNetworkCheckDialog");
    }

    private String getVersionLabel() {
        // Used only if the package lookup fails, and in that case the checker is given no current
        // version. For a versionName of 2.1 the label reads Ver 2.1. This runs from onCreateView,
        // which precedes onStart, so the checker has the version before the task calls
        // checkVersion.
        String version = "0.9.9"; // default
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionChecker.setCurrentVersion(version);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "Ver " + version;
    }

    private void showUpdateDialog(String message) {
        // Replaces any earlier update dialog; the message text comes from the version checker.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }

        updateDialog = new DoubleButtonDialog();
        updateDialog.setCancelable(false);
        updateDialog.setTitle(getResources().getString(Resources2.StringIds.dialog_title_default));
        updateDialog.setMessage(message);
        updateDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm sends the user to the store listing for this package and closes the
                // activity, so startup stops here.
                ConfigUtils.openStore(getActivity(), VersionChecker.getPackageName(appContext));
                if (updateDialog != null)
                    updateDialog.dismiss();
                getActivity().finish();
            }
        });
        updateDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateDialog != null)
                    updateDialog.dismiss();
                // Declining the update continues startup exactly as an up-to-date app would.
                requestStoragePermission();
            }
        });
        updateDialog.show(getFragmentManager(), "");
    }

    private void checkStartup() {
        // Offers the update only when the version check returned true and reported the app out of
        // date; every other case goes straight to the permission step.
        if (appReady) {
            if (!versionChecker.isUpToDate())
                showUpdateDialog(versionChecker.getMessage());
            else
                requestStoragePermission();
        } else {
            requestStoragePermission();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Resources2.LayoutIds.screen_splash, container, false);
        versionText = (TextView) view.findViewById(Resources2.ViewIds.splash_version_text);
        versionText.setText(getVersionLabel());
        return view;
    }

    public void onSplashDone() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SplashListener or this cast throws ClassCastException.
        // The application context is kept because it outlives the activity.
        listener = (SplashListener) activity;
        appContext = activity.getApplicationContext();
    }

    public void signalServiceConnected() {
        // Setting the flag under the lock before notifyAll wakes a task that is already waiting,
        // or lets one that has not started waiting skip the wait.
        synchronized (serviceLock) {
            serviceLock.connected = true;
            serviceLock.notifyAll();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new task starts on every onStart, so returning to this screen repeats the whole check.
        new ServiceCheckTask().execute();
    }

    public class ServiceCheckTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean runStartupChecks(Void... params) {
            // Runs on the worker thread: it sleeps 2.5 s, checks the version, then blocks until
            // the service is connected. An interrupted wait is only logged, and the method returns
            // true in every case.
            try {
                // wait 2.5 s before checking the version
                Thread.sleep(2500);
            } catch (Exception e) {
            }

            appReady = versionChecker.checkVersion(getActivity());

            synchronized (serviceLock) {
                // The flag is checked before waiting, so a connection signalled during the sleep
                // is not missed. With no signal at all, this waits indefinitely.
                if (!serviceLock.connected) try {
                    serviceLock.wait();
                } catch (InterruptedException e) {
                    Log.v("Park", String.format("[Main] Service Connect Wait <error : %s>", e.toString()));
                }
            }
            return true;
        }

        protected void onStartupChecked(Boolean result) {
            // Acts only when onPreExecute found the network up. A false result shows the network
            // dialog; true proceeds to checkStartup.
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
            if (getActivity() != null) onStartupChecked(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the worker starts. With no network it shows the dialog
            // at once; the worker still runs, but its result is ignored.
            if (!ConfigUtils.isNetworkAvailable(getActivity())) {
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
