/*
 * Shows a list of remote-desktop connections by swapping a splash fragment and a main fragment,
 * and turns a chosen device or host extras into a saved connection record before it starts the
 * desktop activity. A background viewer service is both started and bound, and the two sides talk
 * through Messengers. onCreate sets up shared state in a fixed order: fragments, intent extras,
 * launch counters, preferences, billing and account checks, the lost-connection receiver, the
 * drawer, then the service binding and backend listener. The public static fields statusMessage,
 * lastMessage and extraCallPending hold connection outcomes. onResume reads them to decide whether
 * to finish, reset, lower quality or show an error. onDestroy clears them and releases the
 * receiver and the service.
 */
package com.lormezo.sdk.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lormezo.res.Resources2;
import com.lormezo.manager.debug.VersionChecker;
import com.lormezo.manager.model.ListItem;
import com.lormezo.manager.service.ViewerMainService;
import com.lormezo.manager.ui.list.DeviceAdapter;
import com.lormezo.sdk.BackendHolder;
import com.lormezo.sdk.SessionHolder;
import com.lormezo.sdk.core.analytics.Analytics;
import com.lormezo.sdk.core.billing.BillingManager;
import com.lormezo.sdk.core.billing.ProHelper;
import com.lormezo.sdk.core.backend.database.ConnectionRecord;
import com.lormezo.sdk.core.backend.database.ConnectionsDbAdapter;
import com.lormezo.sdk.core.backend.session.QualityLevel;
import com.lormezo.sdk.core.main.MainFragment;
import com.lormezo.sdk.core.main.SplashFragment;
import com.lormezo.sdk.core.ui.dialogs.AboutDialog;
import com.lormezo.sdk.core.ui.dialogs.BuyPremiumDialog;
import com.lormezo.sdk.core.ui.dialogs.ConnectionDialog;
import com.lormezo.sdk.core.ui.dialogs.NoConnectionDialog;
import com.lormezo.sdk.core.ui.dialogs.RemoveConnectionDialog;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.core.util.RatingHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Listens to device list items, the backend holder, the splash fragment and the main fragment;
 * each callback either forwards to the current fragment or leads to connectToHost.
 */
public class ConnectionListActivity extends Activity implements DeviceAdapter.ItemListener ,BackendHolder.Listener,SplashFragment.SplashListener,MainFragment.Listener{


    /**
     * The two screens switchFragment can show; getFragment maps each one to the instance created
     * in onCreate.
     */
    public enum FragmentType {
        FRAGMENT_SPLASH, FRAGMENT_MAIN
    }

    /**
     * Set by switchFragment to the screen shown before the last successful switch; both fields
     * start as FRAGMENT_SPLASH in onCreate.
     */
    private FragmentType previousFragment;
    /**
     * Gates most callbacks: the item, edit and delete handlers and the broadcast receiver act only
     * when this is FRAGMENT_MAIN, and onBackPressed dispatches on it.
     */
    private FragmentType currentFragment;

    private VersionChecker versionChecker;

    /**
     * Shared by all instances. A value starting with "Canceled" suppresses the lost-connection
     * message, and one containing "EXTRA_FINISH" makes onResume finish the activity.
     * connectToHost, the receiver and onDestroy clear it.
     */
    public static String statusMessage = "";

    // State
    ArrayList<ConnectionRecord> connections;
    /**
     * Last orientation recorded by onConfigurationChanged; it is 0 until the first change arrives.
     */
    private int orientation;

    // UI Stuff
    private Activity activity;
    private Context activityContext = this;
    private SplashFragment splashFragment;
    private MainFragment mainFragment;
    /**
     * Used by the keyboard callbacks to toggle the soft keyboard; fetched in onCreate.
     */
    private InputMethodManager inputMethodManager;
    /**
     * View from createStaticButton; onCreateContextMenu skips rows whose id matches this view's
     * id.
     */
    private View staticButton;

    // Billing
    public static Context appContext;
    /**
     * False below Gingerbread, in which case onCreate stores PROMO_USER as true.
     */
    private boolean sdkSupported = true;
    /**
     * Assigned twice in onCreate from RatingHelper.isWithinRateWindow().
     */
    private boolean isTrial;
    private BillingManager billingHelper;

    // Connections
    private ConnectivityManager connectivityManager;
    private BackendHolder connectionManager;
    private SessionHolder sdkSession;
    private String extraHost;
    /**
     * True once connectFromIntent has started a connection from host extras. While it is set,
     * switchFragment changes nothing, onServiceConnected skips the splash signal, and onResume
     * finishes the activity once lastMessage is non-empty.
     */
    static public boolean extraCallPending = false;

    /**
     * Port, viewer type and OS type read from the intent, defaulting to 5900, 0 and 1.
     */
    private int extraPort;
    private int extraVncType;
    private int extraOsType;

    /**
     * Separate preferences file; after an authentication failure, onResume blanks its entry keyed
     * by the connection name.
     */
    private SharedPreferences lormeZoPreferences;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; sendToService and
     * unbindViewerService check it before sending.
     */
    private Messenger serviceMessenger;
    /**
     * Wraps handler so that service replies reach handleServiceMessage; it goes out as replyTo
     * with the register and unregister messages.
     */
    private Messenger replyMessenger;
    private ViewerServiceConnection serviceConnection;
    private ActivityHandler handler;

    /**
     * onCreate sets this, and onDestroy clears it only if it still points to that instance, so a
     * newer activity's reference survives an older one's teardown.
     */
    private static ConnectionListActivity instance;
    private static final Object instanceLock = new Object();
    private Handler uiHandler = new Handler();
    private DrawerLayout drawerLayout;

    private boolean pendingFlag=false;

    /**
     * Registered with the local broadcast manager in onCreate for two actions and unregistered in
     * onDestroy. For either action, when the main fragment is showing, it queues the matching
     * message unless statusMessage starts with "Canceled". On any other screen, statusMessage is
     * left untouched.
     */
    private BroadcastReceiver lostConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("remote-is-lost-bad-network")) {
                if (currentFragment == FragmentType.FRAGMENT_MAIN && mainFragment != null) {
                    if (!statusMessage.startsWith("Canceled")) {
                        mainFragment.setPendingMessage(getResources().getString(Resources2.StringIds.remote_connection_lost_bad_network));
                    }
                    // Cleared after each handled loss so that a stale "Canceled" does not suppress
                    // a later broadcast.
                    statusMessage = "";
                }
            } else if(intent.getAction().equals("remote-is-lost-host-disconn")){
                if (currentFragment == FragmentType.FRAGMENT_MAIN && mainFragment != null) {
                    if (!statusMessage.startsWith("Canceled")) {
                        mainFragment.setPendingMessage(getResources().getString(Resources2.StringIds.remote_connection_lost_host_disconn));
                    }
                    statusMessage = "";
                }
            }
        }
    };


    // SERVICE CONNECTION
    private class ViewerServiceConnection implements ServiceConnection {

        /**
         * Wraps the binder in a Messenger and registers replyMessenger with what code 1. It then
         * tells the splash fragment the service is ready, unless a host from intent extras is
         * being connected or the splash is not the current screen.
         */
        public void onServiceConnected(ComponentName className, IBinder binder) {
            serviceMessenger = new Messenger(binder);

            // 1: register this client with the service
            Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger;

            // A failed send is only logged; serviceMessenger stays set until onServiceDisconnected
            // clears it.
            sendToService(msg);

            if(extraCallPending==false && currentFragment == FragmentType.FRAGMENT_SPLASH) {
                splashFragment.signalServiceConnected();
            }
        }

        /**
         * Clearing the messenger makes later sendToService calls return false and skips the
         * unregister message in unbindViewerService.
         */
        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
        }
    }

    /**
     * Holds the activity weakly so that queued messages do not keep a destroyed activity alive;
     * messages that arrive after it has been collected are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<ConnectionListActivity> activityRef;

        public ActivityHandler(ConnectionListActivity activity) {
            activityRef = new WeakReference<ConnectionListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ConnectionListActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleServiceMessage(msg);
            }
        }
    }

    /**
     * Hashes each account name with sha1Hex and compares the hash with every entry of
     * RatingHelper.signatureHashes. On a match it logs an event, then calls checkSetup(this, true)
     * and markDisposed on the billing manager. The break leaves only the inner loop, so every
     * account is checked, and several matching accounts repeat the billing calls. A null or empty
     * array only logs an error event. billingHelper must exist before this runs, as onCreate
     * ensures.
     */
    private void checkAccounts(Account[] accounts){
        if(accounts != null && accounts.length != 0){

            for(Account account : accounts)
            {
                String accountHash = sha1Hex(account.name);

                for(String email : RatingHelper.signatureHashes)
                {
                    if(email.equals(accountHash))
                    {
                        Analytics.trackEvent("Billing", "Start To Use", "Email In White List");
                        billingHelper.checkSetup(this, true);
                        billingHelper.markDisposed();
                        break;
                    }
                }
            }
        }else{
            // No Account detected
            Analytics.trackEvent("Error", "Start To Use", "No Google Account");
        }
    }

    /**
     * Returns false when no messenger is held, or when send throws RemoteException, which is
     * logged; true means the send call returned normally.
     */
    private boolean sendToService(Message msg) {
        boolean sent = false;

        if (serviceMessenger != null) {
            sent = true;
            try {

                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.d("Morrow", String.format("[Main -> Service] Send to Service <error : %s>", e.toString()));
                sent = false;
            }
        }

        return sent;
    }

    /**
     * Returns false only when the main fragment is showing and some list item's host equals the
     * argument exactly. Any exception, such as a null group list or item host, is swallowed and
     * gives true. onResume passes lastMessage here, so an error text equal to a saved host is
     * reported as an invalid host.
     */
    private boolean isNewConnection(String host) {
        try
        {
            if (currentFragment == FragmentType.FRAGMENT_MAIN)
            {
                for (ListItem item : mainFragment.getGroups())
                {
                    if (item.getHost().equals(host)) return false;
                }
            }
        }
        catch (Exception ignored)
        {
        }

        return true;
    }

    /**
     * Lowercases the input, hashes it with SHA-1 and renders the digest as an unsigned hexadecimal
     * BigInteger. BigInteger drops leading zeros, so a digest whose first byte is 0x0a yields text
     * starting with "a" and shorter than 40 characters. Whitelist entries only match when stored
     * in this same form.
     */
    private String sha1Hex(String in){
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Log.e("Morrow", "Error in getting SHA-1 digest.");
        }
        assert digest != null;
        digest.update(in.toLowerCase().getBytes(), 0, in.toLowerCase().length());
        return new BigInteger(1, digest.digest()).toString(16);
    }

    /**
     * Starts the desktop activity through appContext, passing viewer type and OS type as extras;
     * connectToHost fills AppSettings with host, port and name just before this call.
     */
    private void startDesktopActivity(int vncType, int osType){
        Intent intent = new Intent(appContext, DesktopActivity.class);
        intent.putExtra("vnc_type",vncType);
        intent.putExtra("os_type",osType);
        appContext.startActivity(intent);
    }

    /**
     * Runs on the main thread, through ActivityHandler, for each reply from the service;
     * exceptions are swallowed.
     */
    private void handleServiceMessage(Message msg) {
        try {
            switch (msg.what) {
                default:
                    break;
            }
        } catch(Exception e) {
        }
    }

    /**
     * Replaces the content of layout_parent with the fragment for the given type, then records the
     * previous and current types. Nothing happens while extraCallPending is set, so an activity
     * started from host extras shows neither screen. Nothing happens either when getFragment
     * returns null. commit is asynchronous, so currentFragment changes before the fragment is
     * attached.
     */
    private void switchFragment(FragmentType fragment) {
        Log.d("Morrow", String.format("[Main] changeFragment : %s", fragment.toString()));

        if (!extraCallPending) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            if (getFragment(fragment) != null)
            {
                fragmentTransaction.replace(Resources2.ViewIds.layout_parent, getFragment(fragment));
                fragmentTransaction.commit();
                previousFragment = currentFragment;
                currentFragment = fragment;
            }
        }
    }

    /**
     * Splits users into two groups from the MD5 of the first account's name. Byte 4 of the digest,
     * read as signed, picks group 1 when it is 0 to 127 and group 2 when it is negative. For
     * example, 0x7f gives group 1 and 0x80, read as -128, gives group 2. A null first account
     * gives group 1; a null or empty array leaves targetGroup as it was. The resulting group is
     * then sent as an analytics event.
     */
    private void updateTargetGroup(Account[] accounts){
        String currentAccount = "";
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            AppSettings.targetGroup = 1;
        }
        assert digest != null;
        if(accounts!= null && accounts.length != 0){
            if(accounts[0] ==null){
                AppSettings.targetGroup = 1;
            }else{
                currentAccount = accounts[0].name;
                byte[] data = currentAccount.getBytes();
                digest.update(data,0,data.length);
                byte[] accountBytes = digest.digest();

                boolean targetAGroup = (accountBytes[4] >= 0);

                if (targetAGroup){
                    AppSettings.targetGroup = 1;
                }else{
                    AppSettings.targetGroup = 2;
                }
            }
        }

        Analytics.trackEvent("Billing",
                "target-group-action-" + AppSettings.targetGroup,
                "chosen-target-" + AppSettings.targetGroup);
    }

    /**
     * Returns the instance created in onCreate; before onCreate both are null, so switchFragment
     * would do nothing.
     */
    private Fragment getFragment(FragmentType fragment) {
        Fragment ret = null;

        switch (fragment) {
            case FRAGMENT_SPLASH:
                ret = splashFragment;
                break;
            case FRAGMENT_MAIN:
                ret = mainFragment;
                break;
            default:
                Log.d("Morrow", "[Main] get fragment error");
                break;
        }
        return ret;
    }


    /**
     * Returns the instance that onCreate stored; if none is stored, it constructs one under a
     * class lock and keeps it.
     */
    public static ConnectionListActivity getInstance(){
        if(instance == null){
            synchronized (ConnectionListActivity.class) {
                if (instance == null) {
                    instance = new ConnectionListActivity();
                }
            }
        }
        return instance;
    }

    /**
     * Gets the backend holder for this activity, registers this as its listener and keeps its
     * session holder; it runs last in onCreate.
     */
    private void initSdk(){
        connectionManager = BackendHolder.getInstance(this);
        connectionManager.setListener(this);
        sdkSession = connectionManager.getSessionHolder();
    }

    /**
     * The layout must contain drawer_layout, or findViewById returns null and the next call
     * throws; the lock stops the user from swiping the drawer open.
     */
    private void initDrawer(){
        drawerLayout = (DrawerLayout)findViewById(Resources2.ViewIds.drawer_layout);
        // 1: locked closed
        drawerLayout.setDrawerLockMode(1);
    }

    private void resetView(){

    }

    /**
     * Builds a non-clickable view about 65 density-independent pixels high using densityDpi * 65 /
     * 160; at 320 dpi that is 130 pixels. It also stores the density in AppSettings. The id comes
     * from the static_button_id string, which must parse as an integer or parseInt throws. It
     * reads resources through activity, so it must run after onCreate sets that field.
     */
    private View createStaticButton() {
        View staticButton = new View(this);
        final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        staticButton.setMinimumHeight(metrics.densityDpi * 65 / 160);
        AppSettings.screenDensityDpi = metrics.densityDpi;
        staticButton.setClickable(false);
        staticButton.setOnLongClickListener(null);


        staticButton.setId(Integer.parseInt(activity.getResources().getString(Resources2.StringIds.static_button_id)));


        return staticButton;
    }

    /**
     * Opens the sale activity marked as a first showing, passing the days left from RatingHelper.
     */
    private void showSaleScreen() {
        Intent saleIntent = new Intent(getApplicationContext(), SaleActivity.class);
        saleIntent.putExtra("show-sale-first-time", true);
        saleIntent.putExtra("sale-days-left", RatingHelper.daysUntilEndDate());

        startActivity(saleIntent);
    }

    private void clearPending() {

    }


    /**
     * Counts launches for the rating prompt and stops counting once the user has rated or chosen
     * never to rate. Otherwise it adds one to the stored count, so 2 becomes 3. A missing
     * first-launch time reads as 0 and is replaced by the current time. commit writes
     * synchronously.
     */
    private void incrementLaunchCount() {
        final SharedPreferences prefs = getSharedPreferences(
                "PREFERENCES_STORAGE", 0);

        if (prefs.getBoolean(RatingHelper.KEY_RATED, false)
                || prefs.getBoolean(RatingHelper.KEY_NEVER_RATE, false)) {
            return;
        }

        // Get the number of launches
        final SharedPreferences.Editor editor = prefs.edit();

        int launchCount = prefs.getInt(RatingHelper.KEY_LAUNCHES_COUNT, 0) + 1;
        editor.putInt(RatingHelper.KEY_LAUNCHES_COUNT, launchCount);

        long firstLaunchTime = prefs.getLong(RatingHelper.KEY_FIRST_LAUNCH, 0);

        if (firstLaunchTime == 0) {
            firstLaunchTime = System.currentTimeMillis();
            editor.putLong(RatingHelper.KEY_FIRST_LAUNCH, firstLaunchTime);
        }

        editor.commit();
    }

    /**
     * Copies a backup file from a folder on external storage over the app's database file, but
     * only when that folder exists. The input stream is opened before the output, so a missing
     * backup file throws before the database file is opened for writing. Any IOException is
     * printed and the method returns.
     */
    private void restoreBackupDatabase() {
        try {
            String packageName = getPackageName();
            File externalStorage = Environment
                    .getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            String folder = "//Remote Ripple//backup//";
            String backupDBPath = "rippledb";
            String currentDBPath = "//data//" + packageName
                    + "//databases//rippledb";
            File importFolder = new File(externalStorage, folder);

            if (importFolder.exists()) {
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(externalStorage, folder
                        + backupDBPath);

                try (FileChannel src = new FileInputStream(backupDB)
                        .getChannel();
                     FileChannel dst = new FileOutputStream(currentDB)
                        .getChannel()) {
                    // Copies from position 0 up to the backup's size; try-with-resources closes
                    // both channels even when the copy throws.
                    dst.transferFrom(src, 0, src.size());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected is called
     * later, asynchronously.
     */
    private void bindViewerService() {
        Intent servIntent = new Intent(this, ViewerMainService.class);
        bindService(servIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends unregister code 2 only while a messenger is held, then unbinds. Any exception from
     * unbindService, such as when no binding exists, is ignored.
     */
    private void unbindViewerService() {
        if (serviceMessenger != null) {
            // 2: unregister this client from the service
            Message msg = Message.obtain(null, 2);

            msg.replyTo = replyMessenger;
            sendToService(msg);
        }

        try{

            unbindService(serviceConnection);
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts on the row at position in connections. Edit stores that record's id in AppSettings and
     * opens the connection dialog. Remove asks for confirmation before deleting the record. Remove
     * all deletes every record at once. Each path that changes data calls onResume to refresh, and
     * connections must hold the row or get throws.
     */
    public void onContextMenuAction(final int item, final int position)
    {
        final ConnectionsDbAdapter dbAdapter = new ConnectionsDbAdapter(this);

        if (item == Resources2.ViewIds.edit)
        {
            Analytics.trackEvent("UX", "Open/Tap", "Context Menu: Edit");
            AppSettings.connectionId = connections.get(position).getConnectionId();

            final ConnectionDialog connectionDialog = new ConnectionDialog(activity);
            connectionDialog.setDialogMode(60);

            connectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface d)
                {
                    // Selected index 2 resets the view and 3 reruns onResume; any other result
                    // does nothing.
                    if (connectionDialog.getSelectedIndex() == 2)
                    {
                        resetView();
                    }

                    if (connectionDialog.getSelectedIndex() == 3)
                    {
                        onResume();
                    }
                }
            });

            connectionDialog.show();
        }
        else if (item == Resources2.ViewIds.remove)
        {
            Analytics.trackEvent("UX", "Open/Tap", "Context Menu: Remove");

            final RemoveConnectionDialog removeDialog = new RemoveConnectionDialog(this,
                    connections.get(position).getHost(),
                    connections.get(position).getPort());

            removeDialog.show();

            // The listener is installed after show, which still works because dismissal only
            // happens on a later user action.
            removeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface d)
                {
                    if (removeDialog.getResult() == RemoveConnectionDialog.REMOVE)
                    {
                        dbAdapter.open();
                        // Reads connections when the dialog is dismissed, so the list must not
                        // change while the dialog is open.
                        dbAdapter.delete(connections.get(position).getConnectionId());
                        dbAdapter.close();
                        onResume();
                    }
                }
            });
        }
        else if (item == Resources2.ViewIds.remove_all)
        {
            Analytics.trackEvent("UX", "Open/Tap", "Context Menu: Remove All");

            dbAdapter.open();
            // Deletes without a confirmation dialog, unlike single removal.
            dbAdapter.deleteAll();
            dbAdapter.close();

            onResume();
        }
    }

    @Override
    public void onItemClick(ListItem item) {
        if (currentFragment == FragmentType.FRAGMENT_MAIN && mainFragment != null)
            mainFragment.onItemClicked(item);
    }

    @Override
    public void onItemClick(FragmentType item){
        switchFragment(item);
    }

    /**
     * serverSpec must be "host:port". A missing port throws ArrayIndexOutOfBoundsException, and a
     * non-numeric one throws NumberFormatException. For example, "myhost:5901" gives host myhost
     * and port 5901. The record stored under AppSettings.connectionId is kept when host and port
     * match; otherwise every record is deleted and the new one saved. AppSettings then gets the
     * host, port, view mode 0, name and a fixed password before the desktop activity starts.
     */
    public void connectToHost(String name, String serverSpec, int vncType, int osType){
        // Clears both message strings so an outcome from an earlier session cannot make onResume
        // finish or show an error.
        lastMessage="";
        statusMessage="";

        ConnectionRecord connection;
        ConnectionsDbAdapter dbAdapter;
        final String namePort[] = serverSpec.split(":");
        int port = Integer.parseInt(namePort[1]);

        connection = new ConnectionRecord(namePort[0], port, QualityLevel.AUTO_QUALITY, 0, name, "", "", 0, "", false);

        dbAdapter = new ConnectionsDbAdapter(appContext);

        dbAdapter.open();
        ConnectionRecord last = dbAdapter.getConnection(AppSettings.connectionId);
        // The same device keeps its record, and with it the view and quality saved for it.
        if (last == null || !last.getHost().equals(namePort[0]) || last.getPort() != port) {
            dbAdapter.deleteAll();
            // save returns the new record's id, which becomes the current connection id.
            AppSettings.connectionId = (dbAdapter.save(connection));
        }
        AppSettings.hostAddress = namePort[0];
        AppSettings.vncPort = port;
        AppSettings.viewMode = 0;
        AppSettings.connectionName = name;
        AppSettings.password = "password";
        dbAdapter.close();
        startDesktopActivity(vncType, osType);
    }


    @Override
    public void onEdit(ListItem item){
        if(currentFragment == FragmentType.FRAGMENT_MAIN && mainFragment != null) {
            mainFragment.openItemEditor(item);
        }
    }

    @Override
    public void onDelete(ListItem item){
        if(currentFragment == FragmentType.FRAGMENT_MAIN && mainFragment != null) {
            mainFragment.confirmDelete(item);
        }
    }

    @Override
    public void onDeviceSelected(ListItem item){
        // Rebuilds a "host:port" spec for connectToHost; for example, host "pc" and port 5900 give
        // "pc:5900".
        String host = item.getHost();
        String port = String.valueOf(item.getPort());
        String nameport = host +":" +port;

        connectToHost(item.getName(), nameport, item.getVncType(), item.getOsType());
    }

    /**
     * Connects straight from intent extras when extra_host is present and non-empty, using the
     * "host:port" string as both display name and server spec. Setting extraCallPending first
     * stops switchFragment and onServiceConnected from showing or signalling the splash. It also
     * makes onResume finish the activity once a message comes back.
     */
    public void connectFromIntent() {
        final Intent intent = getIntent();
        extraHost = intent.getStringExtra("extra_host");

        // Without a host, the activity opens the normal list flow.
        if (extraHost == null || extraHost.isEmpty()) return;

        Log.e("Morrow", "=== EXTRA CALL ===");

        extraPort = intent.getIntExtra("extra_port", 5900);

        extraVncType = intent.getIntExtra("extra_vnc_type", 0);
        extraOsType = intent.getIntExtra("extra_os_type", 1);

        extraCallPending = true;

        connectToHost(extraHost+":"+extraPort, extraHost+":"+extraPort, extraVncType, extraOsType);
    }
    private Runnable pendingTaskA = new Runnable() {
        @Override
        public void run() {
        }
    };

    private Runnable pendingTaskB = new Runnable() {
        @Override
        public void run() {

        }
    };


    /**
     * A started service lives independently of its bindings until stopService; onDestroy does both
     * unbind and stop.
     */
    public void startViewerService(){
        Intent i = new Intent(this, ViewerMainService.class);
        startService(i);
    }

    public void stopViewerService(){
        Intent i = new Intent(this, ViewerMainService.class);
        stopService(i);
    }


    @Override
    public void onExitConfirmed() {
        // Calls the base back handling directly, because this class's onBackPressed would route
        // the press to the fragment again.
        super.onBackPressed();
    }

    @Override
    public void onKeyboardShown() {
        // toggleSoftInput with flags 0, 0 flips the keyboard's visibility rather than forcing it
        // shown.
        inputMethodManager.toggleSoftInput(0, 0);
    }

    /**
     * super is not called, so every result goes only to billingHelper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes back to the splash fragment's done handler or the main fragment's back handler. Any
     * exception, including a null currentFragment in the switch, is swallowed and the press is
     * ignored.
     */
    @Override
    public void onBackPressed() {
        try
        {
            switch (currentFragment)
            {
                case FRAGMENT_SPLASH:
                    splashFragment.onSplashDone();
                    break;
                case FRAGMENT_MAIN:
                    mainFragment.handleBack();
                    break;
                default:
                    super.onBackPressed();
            }

        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            if (!AppSettings.proUnlocked && AppSettings.proTrialActive) {
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast assumes the menu came from an AdapterView; a null or different menu info throws
        // here.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        onContextMenuAction(item.getItemId(), info.position);

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: instance and appContext are set first, the fragments exist before
     * connectFromIntent and switchFragment, and billingHelper exists before checkAccounts.
     * replyMessenger is ready before the service is bound, because onServiceConnected sends it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        activity = this;
        instance = this;

        if (appContext == null) appContext = this;

        Analytics.startSession(this);
        AppSettings.qualityMode = QualityLevel.AUTO_QUALITY;

        // Below Gingerbread, PROMO_USER is stored as true, so the later read of that flag keeps
        // proTrialActive set.
        sdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        if (!sdkSupported) {
            SharedPreferences prefs = getSharedPreferences(
                    "PREFERENCES_STORAGE", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PROMO_USER", true);
            editor.commit();
            AppSettings.proTrialActive = true;
        }

        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(Resources2.LayoutIds.login);

        // Colouring the status bar needs Lollipop; translucency is cleared and system bar
        // backgrounds enabled so that setStatusBarColor takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(Resources2.ColorIds.link_vnc_main));
        }

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        splashFragment = new SplashFragment();
        mainFragment = new MainFragment();

        previousFragment = FragmentType.FRAGMENT_SPLASH;
        currentFragment = previousFragment;
        // before the splash, so that a start with a host's extras starts no splash check
        connectFromIntent();
        switchFragment(currentFragment);

        incrementLaunchCount();
        isTrial = RatingHelper.isWithinRateWindow();

        lormeZoPreferences = activity.getSharedPreferences("PREFERENCES_LINK_VNC_STORAGE", MODE_PRIVATE);

        SharedPreferences prefs = getSharedPreferences("PREFERENCES_STORAGE", MODE_PRIVATE);

        // asked within the last 7 days
        if (prefs.getLong("last_time_asked_about_copy_paste", -1L) + 604800000L > System.currentTimeMillis()) {
            // A missing timestamp reads as -1, so the sum lies far in the past and the flag stays
            // unset.
            AppSettings.copyPasteAskedRecently = true;
        }

        // Replaces the value set in the old-SDK branch with the stored flag, which that branch
        // wrote as true.
        AppSettings.proTrialActive = prefs.getBoolean("PROMO_USER",
                false);

        AppSettings.fullScreen = prefs.getBoolean("accepted-ssh-demo",
                false);
        AppSettings.cursorVisible = prefs.getBoolean("suggest-low-demo",
                false);

        // more than one day since the demo start
        AppSettings.keepAwake = System.currentTimeMillis()
                - prefs.getLong("accepted-demo-start-timestamp",
                System.currentTimeMillis()) > 86400000L;

        staticButton = createStaticButton();

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // The array may be empty; checkAccounts and updateTargetGroup both handle that case.
        Account[] accounts = AccountManager.get(this).getAccounts();

        billingHelper = new BillingManager(this);
        checkAccounts(accounts);

        updateTargetGroup(accounts);

        Analytics.trackEvent("Backend", "Start To Use",
                "Launched In " + (AppSettings.proUnlocked ? "PRO" : "Free"));

        // lastMessage starts as null, and onResume calls methods on it, so it must be set to empty
        // before the first onResume.
        lastMessage = "";
        isTrial = RatingHelper.isWithinRateWindow();

        if (billingHelper == null) {

            billingHelper = new BillingManager(this);
        }

        prefs.getBoolean("PREMIUM", false);
        if (!AppSettings.proUnlocked && !AppSettings.proTrialActive) {
        }

        // Both actions are handled by lostConnectionReceiver; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("remote-is-lost-bad-network");
        filter.addAction("remote-is-lost-host-disconn");
        LocalBroadcastManager.getInstance(this).registerReceiver(lostConnectionReceiver, filter);

        initDrawer();

        // The connection, handler and reply messenger must exist before bindViewerService, since
        // onServiceConnected uses replyMessenger.
        serviceConnection = new ViewerServiceConnection();
        handler = new ActivityHandler(this);
        replyMessenger = new Messenger(handler);

        startViewerService();
        bindViewerService();

        versionChecker = VersionChecker.getInstance();

        initSdk();
    }

    /**
     * Shows the connection menu for every row except the one whose id equals the parsed
     * static_button_id; that string must be numeric.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {

        String staticId = activity.getResources().getString(Resources2.StringIds.static_button_id);

        if (((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getId() != Integer.parseInt(staticId)) {
            super.onCreateContextMenu(menu, v, menuInfo);
            getMenuInflater().inflate(Resources2.MenuIds.login_context_menu, menu);

            Analytics.trackEvent("UX", "Open/Tap", "Context Menu");
        }

    }

    /**
     * Builds dialogs for showDialog ids. Id 7 gives the purchase dialog and 45 the no-connection
     * dialog, which resets the view on result 2. Any other id, including the 2 used by
     * onOptionsItemSelected, gives the about dialog, whose buy choice opens the sale screen on
     * dismiss.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 7:
                dialog = new BuyPremiumDialog(this);
                break;

            case 45:

                final NoConnectionDialog noConnectionDialog = new NoConnectionDialog(this);

                noConnectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (noConnectionDialog.getResult() == 2) {
                            resetView();
                        }
                    }
                });

                dialog = noConnectionDialog;
                break;

            default:
                final AboutDialog aboutDialog = new AboutDialog(this, billingHelper);

                AppSettings.sshHost =  "Connection List: About Dialog";

                aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface d)
                    {
                        if (aboutDialog.isBuyClicked())
                        {
                            showSaleScreen();
                        }
                    }
                });

                dialog = aboutDialog;
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;

    }

    /**
     * Outcome text that onResume reads, where empty means nothing to report. connectToHost,
     * onCreate and onDestroy clear it, and onResume clears it after reporting.
     */
    public static String lastMessage;
    /**
     * Resets the shared statics so a later instance starts clean. The service was both started and
     * bound, so it needs both unbinding and stopping before it can be destroyed.
     */
    @Override
    protected void onDestroy() {
        lastMessage = "";
        statusMessage = "";
        extraCallPending = false;
        if (instance == this) instance = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lostConnectionReceiver);
        unbindViewerService();
        stopViewerService();

        super.onDestroy();
    }

    /**
     * Host extras in a later intent are not read here; in this class, only onCreate calls
     * connectFromIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item shows dialog id 2, which onCreateDialog builds as the about dialog.
        showDialog(2);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switchFragment(FragmentType.FRAGMENT_MAIN);

                } else {
                    Toast.makeText(
                            activity,
                            getResources().getString(
                                    Resources2.StringIds.request_permissions_fail),
                            Toast.LENGTH_SHORT).show();

                    finish();
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
    }


    /**
     * Takes the first matching outcome from the shared messages. It finishes on an EXTRA_FINISH
     * status, or on any message after an intent-started call. It resets after an authentication
     * message that does not contain "many", or after IllegalArgumentException text. After an
     * out-of-memory message it switches the current connection to low quality. Otherwise it takes
     * the normal resume path: restore or back up the database, then show any remaining message.
     */
    @Override
    protected void onResume() {

        super.onResume();

        SharedPreferences prefs = getSharedPreferences(
                "PREFERENCES_STORAGE", MODE_PRIVATE);

        // True from the second successful session on: a count of 2 gives true and 1 gives false.
        AppSettings.proStickerShown = prefs.getInt("ssh-success-sessions", 0)>1;

        Log.e("Morrow", "LoginActivity onResume message : "+lastMessage);
        if (statusMessage.contains("EXTRA_FINISH") || (!lastMessage.isEmpty() && extraCallPending)) {
            finish();
        } else if ((lastMessage.startsWith("Auth") || lastMessage.startsWith("auth")) && !lastMessage.contains("many")) {
            resetView();
            SharedPreferences.Editor editor = lormeZoPreferences.edit();
            // Blanks the value keyed by the current connection name after an authentication
            // failure.
            editor.putString(AppSettings.connectionName, "");
            editor.commit();
        } else if (lastMessage.contains("IllegalArgumentException")) {
            resetView();
        } else if (lastMessage.startsWith(getString(Resources2.StringIds.out_of_memory))) {
            final ConnectionsDbAdapter dbAdapter = new ConnectionsDbAdapter(this);
            dbAdapter.open();
            // Quality is lowered only once; if it is already low, nothing is updated or reset.
            boolean alreadyLow = dbAdapter.queryQuality(AppSettings.connectionId) == QualityLevel.LOW_QUALITY;

            dbAdapter.close();

            if (!alreadyLow) {
                dbAdapter.open();
                dbAdapter.updateQuality(AppSettings.connectionId, QualityLevel.LOW_QUALITY);
                dbAdapter.close();
                resetView();
            }
        } else {
            clearPending();

            // Pro users get the restore once, guarded by ran-once-flag; free users call the backup
            // on every normal resume instead.
            if (AppSettings.proUnlocked && !prefs.getBoolean("ran-once-flag", false)) {
                restoreBackupDatabase();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ran-once-flag", true);
                editor.commit();
                clearPending();
            }

            if (!AppSettings.proUnlocked) {
                ProHelper.backupDatabase(getPackageName());
            }

            if (!lastMessage.equals("")) {
                if (!lastMessage.startsWith("Canceled")
                        && !lastMessage.startsWith("Cannot read")
                        && !lastMessage.startsWith("Connection closed")) {
                }
                // Maps raw errors to readable strings, and the first matching test wins, so text
                // containing "null" takes precedence over the host check.
                if (lastMessage.contains("null")) {
                    lastMessage = getResources().getString(Resources2.StringIds.error_message_null);
                } else if(!isNewConnection(lastMessage)){
                    lastMessage = getResources().getString(Resources2.StringIds.error_message_invalid_host);
                }
                else if(lastMessage.contains("12 bytes")){
                    lastMessage = getResources().getString(Resources2.StringIds.vnc_type_not_matching_lormezo_to_othervnc);
                }
                else if(lastMessage.contains("Failed to allocate")){
                    lastMessage = getResources().getString(Resources2.StringIds.error_message_null);
                }
                // Messages containing "Socket closed" are not shown, but lastMessage is still
                // cleared below.
                if(!(lastMessage.contains("Socket closed"))) {
                    mainFragment.showOneButtonDialog(null, lastMessage);
                }

                lastMessage = "";
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Set on each start so other code can tell this screen is current.
        AppSettings.currentScreen = "connections";

        Analytics.trackScreen(this, "Connection List");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the analytics session that onCreate started and disposes the billing manager on
        // every stop.
        Analytics.endSession(this);
        billingHelper.dispose();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (!AppSettings.proUnlocked && !AppSettings.proTrialActive && !billingHelper.isPurchased()) {
        }
    }

    @Override
    public void onKeyboardHidden() {
        // SHOW_FORCED with HIDE_IMPLICIT_ONLY toggles the keyboard, using different flags from
        // onKeyboardShown.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

}
