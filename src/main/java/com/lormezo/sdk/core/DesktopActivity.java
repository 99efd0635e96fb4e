/*
 * Runs one remote desktop session screen. onCreate loads the ConnectionRecord for
 * AppSettings.connectionId, registers a local broadcast receiver, then calls initViews and
 * initCanvas in that order; initViews changes the record's encoder and initCanvas builds the
 * SessionThread from that record. The SessionThread draws into DesktopImageView and is shared with
 * ToolbarView, KeyboardEmulator and the dialogs. A plain record starts the session on its own
 * Thread at once, while an SSH record waits for SSHTunnelService to broadcast ssh-is-connected.
 * Leaving goes through disconnect, which writes view mode and cursor state to the database, stops
 * the session and service, and finishes on the connection-successfuly-disconnected broadcast;
 * onError instead disconnects and finishes at once. Results for the list screen travel through
 * static fields on ConnectionListActivity and AppSettings.
 */
package com.lormezo.sdk.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lormezo.res.Resources2;
import com.lormezo.manager.debug.ConfigUtils;
import com.lormezo.manager.debug.VersionChecker;
import com.lormezo.manager.ui.DoubleButtonDialog;
import com.lormezo.sdk.BackendHolder;
import com.lormezo.sdk.SessionHolder;
import com.lormezo.sdk.protocol.DesktopListener;
import com.lormezo.sdk.protocol.ErrorListener;
import com.lormezo.sdk.protocol.encoding.EncodingType;
import com.lormezo.sdk.core.analytics.Analytics;
import com.lormezo.sdk.core.billing.BillingManager;
import com.lormezo.sdk.core.backend.database.ConnectionRecord;
import com.lormezo.sdk.core.backend.database.ConnectionsDbAdapter;
import com.lormezo.sdk.core.backend.database.CursorState;
import com.lormezo.sdk.core.backend.keyboard.KeyboardEmulator;
import com.lormezo.sdk.core.backend.session.SessionThread;
import com.lormezo.sdk.core.backend.ssh.SSHTunnelService;
import com.lormezo.sdk.core.ui.dialogs.AboutDialog;
import com.lormezo.sdk.core.ui.dialogs.BuyPremiumDialog;
import com.lormezo.sdk.core.ui.dialogs.PasswordDialog;
import com.lormezo.sdk.core.ui.dialogs.SettingsDialog;
import com.lormezo.sdk.core.ui.dialogs.TryProDialog;
import com.lormezo.sdk.core.ui.views.CursorView;
import com.lormezo.sdk.core.ui.views.DesktopImageView;
import com.lormezo.sdk.core.ui.views.MenuButtonView;
import com.lormezo.sdk.core.ui.views.ToolbarView;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.core.util.RatingHelper;

import java.lang.ref.WeakReference;

/**
 * Acts as the SessionCallback for BackendHolder and as the DesktopListener passed twice into
 * SessionThread, so session stop and error events arrive in onSessionStopped and onError.
 */
public class DesktopActivity extends Activity implements SensorEventListener, BackendHolder.SessionCallback, DesktopListener {

    /**
     * Obtained from BackendHolder.getInstance in initViews; this activity registers itself on it
     * as the session callback and takes its SessionHolder from it.
     */
    private BackendHolder backendHolder;
    /**
     * Notified with notifyFinished or notifyStopped, but only while
     * ConnectionListActivity.extraCallPending is set.
     */
    private SessionHolder sessionHolder;
    /**
     * Created in initCanvas and again in every onStart, and disposed in onStop and in disconnect;
     * onActivityResult forwards purchase results to whichever instance is current.
     */
    private BillingManager billingHelper;
    /**
     * Created by disconnect just before the session is stopped; the receiver dismisses it and
     * finishes the activity when connection-successfuly-disconnected arrives, and onDestroy
     * dismisses it if it is still showing.
     */
    private ProgressDialog disconnectingDialog;
    /**
     * Confirmation dialog shared by the back key and the exit menu row; both check isAdded before
     * showing it so the same fragment is not added twice.
     */
    private DoubleButtonDialog exitDialog;
    /**
     * Set to this in onCreate and used as the Toast context inside the nested runnables of
     * onError.
     */
    private Context context;

    /**
     * Menu rows looked up once in initViews; updateLayoutParams replaces their layout params on
     * each orientation, sensor or render event.
     */
    private RelativeLayout exitConnectionLayout;
    private LinearLayout selectMonitorLayout;
    private RelativeLayout selectMonitorAllLayout;
    private ImageView selectMonitorAllImage;
    private RelativeLayout selectMonitorOneLayout;
    private ImageView selectMonitorOneImage;
    private RelativeLayout selectMonitorTwoLayout;
    private ImageView selectMonitorTwoImage;
    private RelativeLayout hideMouseToolLayout;
    private ImageView hideMouseToolButton;
    private TextView hideMouseToolText;
    private RelativeLayout hideMouseImageLayout;
    private ImageView hideMouseImageButton;
    private RelativeLayout reloadLayout;
    private ImageView reloadButton;
    private RelativeLayout keyboardLayout;
    private ImageView keyboardImage;
    private LinearLayout screenControlLayout;
    private RelativeLayout fixToScreenLayout;
    private ImageView fixToScreenBackground;
    private RelativeLayout fitToScreenLayout;
    private ImageView fitToScreenBackground;
    /**
     * Root of the side menu; it starts GONE, and updateLayoutParams casts its params to
     * FrameLayout.LayoutParams, so its parent in the layout must be a FrameLayout.
     */
    private View mainMenuView;

    /**
     * Stays false until desktopImageViewHandler receives what 1001; until then
     * onConfigurationChanged returns without relayout or zoom.
     */
    private boolean isRenderCreated = false;
    /**
     * Picks fit-to-height (portrait) or fit-to-width (landscape) zoom, and whether the navigation
     * bar height is taken off the keyboard height.
     */
    private boolean isPortrait = true;
    private float density = 0;

    /**
     * Created only when dialog id 346 is built, so onActivityResult checks it for null before
     * refreshing quality.
     */
    private SettingsDialog settingsDialog;
    /**
     * Built in initCanvas; its dismiss listener ends the session unless it was submitted, and
     * PasswordRetriever polls its isSubmitted state.
     */
    private PasswordDialog passwordDialog;

    private VersionChecker versionChecker;
    /**
     * Preferences file PREFERENCES_LINK_VNC_STORAGE holding remembered passwords keyed by
     * AppSettings.connectionName.
     */
    private SharedPreferences passwordStore;

    /**
     * Loaded in onCreate before initViews and initCanvas read it; disconnect is the one place that
     * checks it for null.
     */
    private ConnectionRecord connectionSettings;
    /**
     * Created in initCanvas; the reload row, menu refresh, dialogs and the password dismiss
     * listener all call into this one instance.
     */
    private SessionThread backendConnection;
    private DesktopImageView desktopImageView;
    private ToolbarView toolbarView;

    /**
     * Obtained in onCreate; onDestroy removes this activity from it as a listener.
     */
    private SensorManager sensorManager;

    /* SSH dialogs */
    private ProgressDialog connectingDialog;

    /**
     * Set when the service binds and cleared when it drops; sendToService reports false while it
     * is null.
     */
    private Messenger serviceMessenger;
    /**
     * Wraps messageHandler and is attached as replyTo to the first message sent to the service.
     */
    private Messenger replyMessenger;
    /**
     * Set only for SSH records in initCanvas, so disconnect stops the tunnel service only when one
     * was started.
     */
    private Intent serviceIntent;

    private ServiceConnectionImpl serviceConnection;
    private MessageHandler messageHandler;


    /**
     * Taken in onCreate; disconnect compares the current time against it to count SSH sessions
     * longer than 30 seconds.
     */
    private long startTime;
    /**
     * Read from the os_type extra with default 1; a value of 3 turns off the secure flag given to
     * SessionThread.
     */
    private int osType = 1;
    /**
     * Bound to the main looper so background threads, such as PasswordRetriever, can post dialog
     * work to the UI thread.
     */
    private Handler mainHandler;

    /**
     * Makes sessionHolder.notifyFinished run at most once, whichever of disconnect or the password
     * dismiss listener gets there first.
     */
    private boolean finishRequested = false;

    /**
     * Turns the binder of a connected service into serviceMessenger and announces this activity's
     * reply messenger to it.
     */
    private class ServiceConnectionImpl implements ServiceConnection
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            serviceMessenger = new Messenger(service);

            // The first message carries what 1 and replyTo, so the service learns where to send
            // its replies before anything else.
            Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger; // replies from the service come back to this activity

            sendToService(msg);
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the messenger makes later sendToService calls return false instead of
            // sending to a dead binder.
            serviceMessenger = null;
        }
    }

    /**
     * Returns true only when a messenger exists and send did not throw; a RemoteException is
     * logged and reported as false, so callers need not catch it.
     */
    private boolean sendToService(Message msg)
    {
        if (serviceMessenger == null)
        {
            return false;
        }
        try
        {
            serviceMessenger.send(msg);
            return true;
        }
        catch (RemoteException e)
        {
            Log.d("Park", String.format("[DesktopMain -> Service] Send to Service <error : %s>", e.toString()));
            return false;
        }
    }

    // handler to process all messages from service
    private static class MessageHandler extends Handler
    {
        /**
         * Held weakly so queued messages do not keep a destroyed activity alive; a message that
         * arrives after the activity is collected is dropped.
         */
        private final WeakReference<DesktopActivity> activityReference;

        public MessageHandler(DesktopActivity handleActivity)
        {
            activityReference = new WeakReference<>(handleActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            DesktopActivity handleActivity = activityReference.get();
            if (handleActivity != null)
            {
                handleActivity.handleServiceMessage(msg);
            }
        }
    }

    private void handleServiceMessage(Message msg)
    {
        try {
            int opCode = msg.what;
        }
        catch (Exception err)
        {

        }

    }

    /**
     * Tears the session down in a fixed order: save view mode, signal the external caller, count
     * SSH sessions, reset flags, save cursor state, stop the session behind a progress dialog,
     * stop the tunnel service, then release views. Synchronized so the exit dialog and onError
     * cannot interleave these steps. The activity is finished later by the receiver, not here.
     */
    private synchronized void disconnect() {

        // Writes the view mode first, before any view or session state is released.
        sendDisconnectStatus();

        // For an external caller the status becomes EXTRA_FINISH and notifyFinished fires once,
        // guarded by finishRequested.
        if (ConnectionListActivity.extraCallPending) {
            if (!finishRequested) {
                finishRequested = true;
                sessionHolder.notifyFinished();
            }
            ConnectionListActivity.statusMessage = "EXTRA_FINISH";
        }
        // Counts only SSH sessions by users with neither pro nor an active trial. Example: started
        // at 1000 ms and disconnected at 45000 ms gives 44000 > 30000, so ssh-success-sessions
        // goes from 2 to 3 and an analytics event is sent; a 20-second session leaves the counter
        // unchanged.
        if (!AppSettings.proUnlocked && !AppSettings.proTrialActive && connectionSettings != null && connectionSettings.isSshEnabled()) {
            if (System.currentTimeMillis() - startTime > 30000) {
                // Mode 0 is Context.MODE_PRIVATE; the counter defaults to 0 when the key is
                // missing.
                SharedPreferences sp = this.getSharedPreferences("PREFERENCES_STORAGE", 0);
                int ssh_success_sessions = sp.getInt("ssh-success-sessions", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("ssh-success-sessions", ssh_success_sessions + 1);
                editor.commit();
                Analytics.trackEvent("PRO Suggestion", "SSH Suggestion", "Successful SSH session!");
            }
        }
        // Resets the shared AppSettings flags showHelp and autoScroll, which outlive this
        // activity.
        AppSettings.showHelp = false;
        AppSettings.autoScroll = false;
        billingHelper.dispose();
        // Cursor position, zoom matrix and remote resolution are stored only when orientation is
        // not locked and a resolution is known; a session that never received a frame leaves the
        // stored state alone.
        if (backendConnection != null && desktopImageView != null) {
            if (!AppSettings.lockOrientation && desktopImageView.getResolution() != null) {
                CursorState cursorState = new CursorState(desktopImageView.getCursorPosition(),
                        desktopImageView.getMatrixValues(), desktopImageView.getResolution());
                // The adapter is opened and closed around the single update, as in
                // sendDisconnectStatus.
                ConnectionsDbAdapter connectionsDbAdapter = new ConnectionsDbAdapter(this);
                connectionsDbAdapter.open();
                connectionsDbAdapter.updateCursorState(AppSettings.connectionId, cursorState);
                connectionsDbAdapter.close();
            }
        }
        // The dialog stays up until the receiver hears connection-successfuly-disconnected, which
        // dismisses it and finishes the activity.
        try {
            if (backendConnection != null) {
                disconnectingDialog = new ProgressDialog(this);
                disconnectingDialog.setTitle(Resources2.StringIds.disconnecting_text);
                disconnectingDialog.setMessage(getString(Resources2.StringIds.disconnecting_text));
                disconnectingDialog.show();
                backendConnection.stop();
            }
        } catch (Exception e) {
            // If building or showing the dialog throws, the session is still stopped, but no
            // dialog exists for the receiver to finish on.
            if (backendConnection != null)
                backendConnection.stop();
        }
        // Stops the SSH tunnel service started in initCanvas; plain records never set
        // serviceIntent.
        if (serviceIntent!= null)
            this.stopService(serviceIntent);
        // Only enabled views are reset, and onConnectionReady is called on the image view before
        // release.
        if (desktopImageView != null && desktopImageView.isEnabled()) {
            desktopImageView.onConnectionReady();
            desktopImageView.release();
        }
        if (toolbarView != null && toolbarView.isEnabled()) {
            toolbarView.reset();
        }
    }

    /**
     * Saves AppSettings.viewMode on the record for AppSettings.connectionId unless orientation is
     * locked, opening and closing the adapter around the one update.
     */
    private void sendDisconnectStatus() {
        if (!AppSettings.lockOrientation) {
            ConnectionsDbAdapter connectionsDbAdapter = new ConnectionsDbAdapter(this);
            connectionsDbAdapter.open();
            connectionsDbAdapter.updateMode(AppSettings.connectionId, AppSettings.viewMode);
            connectionsDbAdapter.close();
        }
    }

    /**
     * Recomputes the screen frame and the side menu's sizes for the current orientation and screen
     * class. It is called from initCanvas, on render creation, on configuration changes and on
     * every sensor event, so it must stay cheap and repeatable.
     */
    private void updateLayoutParams() {
        Display display = getWindowManager().getDefaultDisplay();
        Rect size = new Rect();
        // API 13 and up report the usable rect; older APIs build it from the deprecated width and
        // height of the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            display.getRectSize(size);
        else
            size = new Rect(0, 0, display.getWidth(), display.getHeight());
        // The bottom edge is passed through RatingHelper.roundToPixel before the frame reaches the
        // image view.
        size.bottom = RatingHelper.roundToPixel(size.bottom);
        // The menu button is clamped to the new frame only when the image view exists, as in the
        // initCanvas call.
        if (desktopImageView != null) {
            desktopImageView.setScreenFrame(size);
            MenuButtonView menuButton = (MenuButtonView)findViewById(Resources2.ViewIds.menu_button_view);
            menuButton.clampToScreen();
        }

				// dp sizes are turned into pixels and truncated by the int cast. At density 2.0,
				// 156 dp gives 312 px and 50 dp gives 100 px; at density 1.5 the 1.5 dp margin is
				// 2.25 px, which truncates to 2.
				int portraitMenuWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 156,  getResources().getDisplayMetrics());
				int portraitMenuItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

				int landscapeMenuWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 176,  getResources().getDisplayMetrics());

				int portraitMenuWidth_alt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 216,  getResources().getDisplayMetrics());
				int portraitMenuItemHeight_alt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());

				int landscapeMenuWidth_alt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,216,  getResources().getDisplayMetrics());
				int landscapeMenuItemHeight_alt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());

				int menuItemMarginTopBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
				int menuItemMarginLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics());

				int mMonitor = 1;

				Log.e("Park", "checkSwitchedOrientation() monitor : " + mMonitor);

				// Four branches: small portrait uses a 156 dp menu with fixed 50 dp rows, large
				// portrait a 216 dp menu with 70 dp rows, small landscape a 176 dp menu whose rows
				// share the height by weight, and large landscape a 216 dp menu with 70 dp rows.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

					if (ConfigUtils.isLargeScreen(DesktopActivity.this) == false){
						// Only the width is changed on the existing params, so the menu keeps its
						// gravity and margins from the layout.
						FrameLayout.LayoutParams menuLP = (FrameLayout.LayoutParams) mainMenuView.getLayoutParams();
						menuLP.width = portraitMenuWidth;
						mainMenuView.setLayoutParams(menuLP);

						LinearLayout.LayoutParams exitConnectionLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight);
							exitConnectionLayoutLP.bottomMargin = menuItemMarginTopBottom;
							exitConnectionLayout.setLayoutParams(exitConnectionLayoutLP);

						LinearLayout.LayoutParams selectMonitorLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight);
							selectMonitorLayoutLP.topMargin = menuItemMarginTopBottom;
							selectMonitorLayoutLP.bottomMargin = menuItemMarginTopBottom;
							selectMonitorLayout.setLayoutParams(selectMonitorLayoutLP);

							LinearLayout.LayoutParams selectMonitorAllLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
							selectMonitorAllLayoutLP.rightMargin = menuItemMarginLeftRight;
							selectMonitorAllLayout.setLayoutParams(selectMonitorAllLayoutLP);

						// All four branches hide both single-monitor rows, leaving only the
						// all-monitors choice visible.
						selectMonitorOneLayout.setVisibility(View.GONE);
						selectMonitorTwoLayout.setVisibility(View.GONE);

						LinearLayout.LayoutParams hideMouseImageLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight);
							hideMouseImageLayoutLP.topMargin = menuItemMarginTopBottom;
							hideMouseImageLayoutLP.bottomMargin = menuItemMarginTopBottom;
							hideMouseImageLayout.setLayoutParams(hideMouseImageLayoutLP);

						LinearLayout.LayoutParams hideMouseToolLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight);
							hideMouseToolLayoutLP.topMargin = menuItemMarginTopBottom;
							hideMouseToolLayoutLP.bottomMargin = menuItemMarginTopBottom;
							hideMouseToolLayout.setLayoutParams(hideMouseToolLayoutLP);

						LinearLayout.LayoutParams reloadLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight);
							reloadLayoutLP.topMargin = menuItemMarginTopBottom;
							reloadLayoutLP.bottomMargin = menuItemMarginTopBottom;
							reloadLayout.setLayoutParams(reloadLayoutLP);

						LinearLayout.LayoutParams keyboardLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight);
							keyboardLayoutLP.topMargin = menuItemMarginTopBottom;
							keyboardLayoutLP.bottomMargin = menuItemMarginTopBottom;
							keyboardLayout.setLayoutParams(keyboardLayoutLP);

						LinearLayout.LayoutParams screenControlLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight);
							screenControlLayoutLP.topMargin = menuItemMarginTopBottom;
							screenControlLayout.setLayoutParams(screenControlLayoutLP);

						// Zero width with weight 1 on both fix and fit splits the screen control
						// row in half, each side keeping a 1.5 dp inner margin.
						LinearLayout.LayoutParams fixToScreenLayoutLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
							fixToScreenLayoutLP.rightMargin = menuItemMarginLeftRight;
							fixToScreenLayout.setLayoutParams(fixToScreenLayoutLP);

						LinearLayout.LayoutParams fitToScreenLayoutLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
							fitToScreenLayoutLP.leftMargin = menuItemMarginLeftRight;
							fitToScreenLayout.setLayoutParams(fitToScreenLayoutLP);

					} else {
						FrameLayout.LayoutParams menuLP = (FrameLayout.LayoutParams) mainMenuView.getLayoutParams();
						menuLP.width = portraitMenuWidth_alt;
						mainMenuView.setLayoutParams(menuLP);

							LinearLayout.LayoutParams exitConnectionLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight_alt);
							exitConnectionLayoutLP.bottomMargin = menuItemMarginTopBottom;
							exitConnectionLayout.setLayoutParams(exitConnectionLayoutLP);

							LinearLayout.LayoutParams selectMonitorLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight_alt);
							selectMonitorLayoutLP.topMargin = menuItemMarginTopBottom;
							selectMonitorLayoutLP.bottomMargin = menuItemMarginTopBottom;
							selectMonitorLayout.setLayoutParams(selectMonitorLayoutLP);

							LinearLayout.LayoutParams selectMonitorAllLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
							selectMonitorAllLayoutLP.rightMargin = menuItemMarginLeftRight;
							selectMonitorAllLayout.setLayoutParams(selectMonitorAllLayoutLP);

							selectMonitorOneLayout.setVisibility(View.GONE);
							selectMonitorTwoLayout.setVisibility(View.GONE);

							LinearLayout.LayoutParams hideMouseImageLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight_alt);
							hideMouseImageLayoutLP.topMargin = menuItemMarginTopBottom;
							hideMouseImageLayoutLP.bottomMargin = menuItemMarginTopBottom;
							hideMouseImageLayout.setLayoutParams(hideMouseImageLayoutLP);

							LinearLayout.LayoutParams hideMouseToolLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight_alt);
							hideMouseToolLayoutLP.topMargin = menuItemMarginTopBottom;
							hideMouseToolLayoutLP.bottomMargin = menuItemMarginTopBottom;
							hideMouseToolLayout.setLayoutParams(hideMouseToolLayoutLP);

							LinearLayout.LayoutParams reloadLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight_alt);
							reloadLayoutLP.topMargin = menuItemMarginTopBottom;
							reloadLayoutLP.bottomMargin = menuItemMarginTopBottom;
							reloadLayout.setLayoutParams(reloadLayoutLP);

							LinearLayout.LayoutParams keyboardLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight_alt);
							keyboardLayoutLP.topMargin = menuItemMarginTopBottom;
							keyboardLayoutLP.bottomMargin = menuItemMarginTopBottom;
							keyboardLayout.setLayoutParams(keyboardLayoutLP);

							LinearLayout.LayoutParams screenControlLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitMenuItemHeight_alt);
							screenControlLayoutLP.topMargin = menuItemMarginTopBottom;
							screenControlLayout.setLayoutParams(screenControlLayoutLP);

							LinearLayout.LayoutParams fixToScreenLayoutLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
							fixToScreenLayoutLP.rightMargin = menuItemMarginLeftRight;
							fixToScreenLayout.setLayoutParams(fixToScreenLayoutLP);

							LinearLayout.LayoutParams fitToScreenLayoutLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
							fitToScreenLayoutLP.leftMargin = menuItemMarginLeftRight;
							fitToScreenLayout.setLayoutParams(fitToScreenLayoutLP);

					}
				} else {
					if (ConfigUtils.isLargeScreen(DesktopActivity.this) == false){
						FrameLayout.LayoutParams menuLP = (FrameLayout.LayoutParams) mainMenuView.getLayoutParams();
						menuLP.width = landscapeMenuWidth;
						mainMenuView.setLayoutParams(menuLP);

						// Height 0 with weight 1 makes every row take an equal share of the menu's
						// height in small landscape, instead of a fixed height.
						LinearLayout.LayoutParams exitConnectionLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
							exitConnectionLayoutLP.bottomMargin = menuItemMarginTopBottom;
							exitConnectionLayout.setLayoutParams(exitConnectionLayoutLP);

						LinearLayout.LayoutParams selectMonitorLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
							selectMonitorLayoutLP.topMargin = menuItemMarginTopBottom;
							selectMonitorLayoutLP.bottomMargin = menuItemMarginTopBottom;
							selectMonitorLayout.setLayoutParams(selectMonitorLayoutLP);

							LinearLayout.LayoutParams selectMonitorAllLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
							selectMonitorAllLayoutLP.rightMargin = menuItemMarginLeftRight;
							selectMonitorAllLayout.setLayoutParams(selectMonitorAllLayoutLP);

						selectMonitorOneLayout.setVisibility(View.GONE);
						selectMonitorTwoLayout.setVisibility(View.GONE);

						LinearLayout.LayoutParams hideMouseImageLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
							hideMouseImageLayoutLP.topMargin = menuItemMarginTopBottom;
							hideMouseImageLayoutLP.bottomMargin = menuItemMarginTopBottom;
							hideMouseImageLayout.setLayoutParams(hideMouseImageLayoutLP);

						LinearLayout.LayoutParams hideMouseToolLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
							hideMouseToolLayoutLP.topMargin = menuItemMarginTopBottom;
							hideMouseToolLayoutLP.bottomMargin = menuItemMarginTopBottom;
							hideMouseToolLayout.setLayoutParams(hideMouseToolLayoutLP);

						LinearLayout.LayoutParams reloadLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
							reloadLayoutLP.topMargin = menuItemMarginTopBottom;
							reloadLayoutLP.bottomMargin = menuItemMarginTopBottom;
							reloadLayout.setLayoutParams(reloadLayoutLP);

						LinearLayout.LayoutParams keyboardLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
							keyboardLayoutLP.topMargin = menuItemMarginTopBottom;
							keyboardLayoutLP.bottomMargin = menuItemMarginTopBottom;
							keyboardLayout.setLayoutParams(keyboardLayoutLP);

						LinearLayout.LayoutParams screenControlLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
							screenControlLayoutLP.topMargin = menuItemMarginTopBottom;
							screenControlLayout.setLayoutParams(screenControlLayoutLP);

						LinearLayout.LayoutParams fixToScreenLayoutLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
							fixToScreenLayoutLP.rightMargin = menuItemMarginLeftRight;
							fixToScreenLayout.setLayoutParams(fixToScreenLayoutLP);

						LinearLayout.LayoutParams fitToScreenLayoutLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
							fitToScreenLayoutLP.leftMargin = menuItemMarginLeftRight;
							fitToScreenLayout.setLayoutParams(fitToScreenLayoutLP);

					} else {
						FrameLayout.LayoutParams menuLP = (FrameLayout.LayoutParams) mainMenuView.getLayoutParams();
						menuLP.width = landscapeMenuWidth_alt;
						mainMenuView.setLayoutParams(menuLP);

						LinearLayout.LayoutParams exitConnectionLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, landscapeMenuItemHeight_alt);
							exitConnectionLayoutLP.bottomMargin = menuItemMarginTopBottom;
							exitConnectionLayout.setLayoutParams(exitConnectionLayoutLP);

						LinearLayout.LayoutParams selectMonitorLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, landscapeMenuItemHeight_alt);
							selectMonitorLayoutLP.topMargin = menuItemMarginTopBottom;
							selectMonitorLayoutLP.bottomMargin = menuItemMarginTopBottom;
							selectMonitorLayout.setLayoutParams(selectMonitorLayoutLP);

							LinearLayout.LayoutParams selectMonitorAllLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
							selectMonitorAllLayoutLP.rightMargin = menuItemMarginLeftRight;
							selectMonitorAllLayout.setLayoutParams(selectMonitorAllLayoutLP);

							selectMonitorOneLayout.setVisibility(View.GONE);
							selectMonitorTwoLayout.setVisibility(View.GONE);

							LinearLayout.LayoutParams hideMouseImageLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, landscapeMenuItemHeight_alt);
							hideMouseImageLayoutLP.topMargin = menuItemMarginTopBottom;
							hideMouseImageLayoutLP.bottomMargin = menuItemMarginTopBottom;
							hideMouseImageLayout.setLayoutParams(hideMouseImageLayoutLP);

							LinearLayout.LayoutParams hideMouseToolLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, landscapeMenuItemHeight_alt);
							hideMouseToolLayoutLP.topMargin = menuItemMarginTopBottom;
							hideMouseToolLayoutLP.bottomMargin = menuItemMarginTopBottom;
							hideMouseToolLayout.setLayoutParams(hideMouseToolLayoutLP);

							LinearLayout.LayoutParams reloadLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, landscapeMenuItemHeight_alt);
							reloadLayoutLP.topMargin = menuItemMarginTopBottom;
							reloadLayoutLP.bottomMargin = menuItemMarginTopBottom;
							reloadLayout.setLayoutParams(reloadLayoutLP);

							LinearLayout.LayoutParams keyboardLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, landscapeMenuItemHeight_alt);
							keyboardLayoutLP.topMargin = menuItemMarginTopBottom;
							keyboardLayoutLP.bottomMargin = menuItemMarginTopBottom;
							keyboardLayout.setLayoutParams(keyboardLayoutLP);

							LinearLayout.LayoutParams screenControlLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, landscapeMenuItemHeight_alt);
							screenControlLayoutLP.topMargin = menuItemMarginTopBottom;
							screenControlLayout.setLayoutParams(screenControlLayoutLP);

							LinearLayout.LayoutParams fixToScreenLayoutLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
							fixToScreenLayoutLP.rightMargin = menuItemMarginLeftRight;
							fixToScreenLayout.setLayoutParams(fixToScreenLayoutLP);

							LinearLayout.LayoutParams fitToScreenLayoutLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
							fitToScreenLayoutLP.leftMargin = menuItemMarginLeftRight;
							fitToScreenLayout.setLayoutParams(fitToScreenLayoutLP);
					}
				}
    }

    /**
     * Opens SaleActivity marked as a first-time sale view, passing the days left computed by
     * RatingHelper.daysUntilEndDate.
     */
    private void showSaleDialog() {
        Intent intent = new Intent(getApplicationContext(), SaleActivity.class);
        intent.putExtra("show-sale-first-time", true);
        intent.putExtra("sale-days-left", RatingHelper.daysUntilEndDate());
        startActivity(intent);
    }

    /**
     * True only when the device reports neither a permanent menu key nor a back key, and is used
     * to treat an on-screen navigation bar as present.
     */
    private boolean hasNoHardwareKeys() {
        boolean hasMenuKey = ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * Reads the system navigation_bar_height dimen in pixels; getIdentifier returns 0 when the
     * resource does not exist, and then 0 is returned.
     */
    private int getNavigationBarHeight() {
        int result = 0;
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Forwards the stop to the session holder only for an external caller; any exception from it
     * is swallowed so the session callback cannot throw.
     */
    @Override
    public void onSessionStopped() {
        try {
            if (ConnectionListActivity.extraCallPending && sessionHolder != null) {
                sessionHolder.notifyStopped();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases the image, disconnects, maps the error text to a user message and finishes at once,
     * without waiting for the disconnect broadcast.
     */
    @Override
    public void onError(String errorMessage) {
        desktopImageView.release();

        disconnect();

        System.gc();

        // The null check has to come first, because the contains and startsWith calls below need a
        // non-null string.
        if (errorMessage == null) {
            errorMessage = getResources().getString(Resources2.StringIds.unexpectedly_exception);
        }
        // Memory failures become the out_of_memory string; for example, "bitmap size exceeds VM
        // budget" matches. A normal close becomes the empty string, which does not start with Auth
        // and is handed to orDefaultMessage.
        if (errorMessage.contains("OutOfMemory") || errorMessage.contains("bitmap size exceeds") || errorMessage.contains("Out of memory")) {
            errorMessage = getResources().getString(Resources2.StringIds.out_of_memory);
        } else if (errorMessage.contains("Connection normal closed")) {
            errorMessage = "";
        }
        // Messages starting with Auth also show a short login-failure toast, posted back onto the
        // UI thread.
        if(errorMessage.startsWith("Auth")){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    context,getResources().getString(Resources2.StringIds.password_login_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }).start();
        }
        // The list screen reads this value after the activity finishes;
        // RatingHelper.orDefaultMessage chooses the text from the message and resources.
        ConnectionListActivity.lastMessage = RatingHelper.orDefaultMessage(errorMessage, getResources());
        finish();
    }

    /**
     * Binds the menu views, builds the service messaging objects and the exit dialog, and reads
     * the launch extras. It needs connectionSettings already loaded, since it may change the
     * encoder; onCreate loads it first.
     */
    public void initViews() {
        mainMenuView = findViewById(Resources2.ViewIds.main_menu);
        // The side menu starts hidden; ToolbarView, which receives the same view in initCanvas, is
        // handed control of it.
        mainMenuView.setVisibility(View.GONE);

        exitConnectionLayout = (RelativeLayout)findViewById(Resources2.ViewIds.exit_connection_layout);
        selectMonitorLayout = (LinearLayout)findViewById(Resources2.ViewIds.select_monitor_layout);
        selectMonitorAllLayout = (RelativeLayout)findViewById(Resources2.ViewIds.select_monitor_all_layout);
        selectMonitorAllImage = (ImageView)findViewById(Resources2.ViewIds.select_monitor_all);
        selectMonitorOneLayout = (RelativeLayout)findViewById(Resources2.ViewIds.select_monitor_one_layout);
        selectMonitorOneImage = (ImageView)findViewById(Resources2.ViewIds.select_monitor_one);
        selectMonitorTwoLayout = (RelativeLayout)findViewById(Resources2.ViewIds.select_monitor_two_layout);
        selectMonitorTwoImage = (ImageView)findViewById(Resources2.ViewIds.select_monitor_two);
        hideMouseToolLayout = (RelativeLayout)findViewById(Resources2.ViewIds.hide_mouse_tool_layout);
        hideMouseToolButton = (ImageView)findViewById(Resources2.ViewIds.hide_mouse_tool_button);
        hideMouseToolText = (TextView)findViewById(Resources2.ViewIds.hide_mouse_tool_text);
        hideMouseImageLayout = (RelativeLayout)findViewById(Resources2.ViewIds.hide_mouse_image_layout);
        hideMouseImageButton = (ImageView)findViewById(Resources2.ViewIds.hide_mouse_image_button);
        reloadLayout = (RelativeLayout)findViewById(Resources2.ViewIds.reload_layout);
        reloadButton = (ImageView)findViewById(Resources2.ViewIds.reload_button);
        keyboardLayout = (RelativeLayout)findViewById(Resources2.ViewIds.keyboard_layout);
        keyboardImage = (ImageView)findViewById(Resources2.ViewIds.keyboard_image);
        screenControlLayout = (LinearLayout)findViewById(Resources2.ViewIds.screen_control_layout);
        fixToScreenLayout = (RelativeLayout)findViewById(Resources2.ViewIds.fix_to_screen_layout);
        fixToScreenBackground = (ImageView)findViewById(Resources2.ViewIds.fix_to_screen_background);
        fitToScreenLayout = (RelativeLayout)findViewById(Resources2.ViewIds.fit_to_screen_layout);
        fitToScreenBackground = (ImageView)findViewById(Resources2.ViewIds.fit_to_screen_background);

        serviceConnection = new ServiceConnectionImpl();
        messageHandler = new MessageHandler(this);
        // Every reply from the service goes through this messenger to messageHandler and then to
        // handleServiceMessage.
        replyMessenger = new Messenger(messageHandler);

        backendHolder = BackendHolder.getInstance(this);
        backendHolder.setSessionCallback(this);
        sessionHolder = backendHolder.getSessionHolder();

        exitDialog = new DoubleButtonDialog();
        exitDialog.setCancelable(false);
        exitDialog.setTitle(getResources().getString(Resources2.StringIds.dialog_title_default));
        exitDialog.setMessage(getResources().getString(Resources2.StringIds.dialog_message_exit));
        // Confirming records a cancel message for the list screen and saves a thumbnail before
        // disconnect releases the image view.
        exitDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exitDialog != null)
                    exitDialog.dismiss();
                ConnectionListActivity.lastMessage = "Canceled by user.";
                // An external caller gets EXTRA_FINISH as status; otherwise the status repeats the
                // cancel text.
                if (ConnectionListActivity.extraCallPending) {
                    ConnectionListActivity.statusMessage = "EXTRA_FINISH";
                } else {
                    ConnectionListActivity.statusMessage = "Canceled by user.";
                }
                desktopImageView.saveThumbnail();
                disconnect();
            }
        });
        // Cancelling only closes the dialog and leaves the session running.
        exitDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exitDialog != null)
                    exitDialog.dismiss();
            }
        });

        Intent it = getIntent();
        // Missing extras fall back to vnc_type 0 and os_type 1.
        vncType = it.getIntExtra("vnc_type", 0);
        osType = it.getIntExtra("os_type", 1);

        // vncType 0 or 1 sets the TIGHT encoder id on the in-memory record, not in the database;
        // any other value keeps the stored encoder.
        if(vncType == 0){
            connectionSettings.setEncoder(EncodingType.TIGHT.getId());
        }else if(vncType == 1){
            connectionSettings.setEncoder(EncodingType.TIGHT.getId());
        }

    }

    /**
     * Set from the vnc_type extra in initViews; a value of 1 turns off the secure flag in
     * initCanvas.
     */
    private int vncType = 0;

    /**
     * Wires the canvas, toolbar, cursor, keyboard and dialogs to one SessionThread, starts the
     * session or the SSH tunnel, and installs the click handlers for every menu row. It runs after
     * initViews, which has set up the exit dialog, sessionHolder and the encoder.
     */
    protected void initCanvas() {
        final View desktopLayout = findViewById(Resources2.ViewIds.desktop_layout);
        // track the on-screen keyboard height through layout changes
        desktopLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: root 1920 px, visible frame 0 to 1100, extended keyboard 120 px gives
                // 1920 - 1100 + 120 = 940. The value is skipped when it equals the root height,
                // and in portrait with no hardware keys a 96 px navigation bar is taken off,
                // giving 844.
                Rect rect = new Rect();
                desktopLayout.getWindowVisibleDisplayFrame(rect);
                int rootViewHeight = desktopLayout.getRootView().getHeight();
                int visibleAreaHeight = rect.bottom - rect.top;
                int keyboardHeight = rootViewHeight - visibleAreaHeight + desktopLayout.findViewById(Resources2.ViewIds.extended_keyboard).getHeight();
                if (keyboardHeight != rootViewHeight) {
                	if(hasNoHardwareKeys() && isPortrait) {
                		keyboardHeight -= getNavigationBarHeight();
                	}
                    desktopImageView.setKeyboardHeight(keyboardHeight);
                }
            }
        });
        billingHelper = new BillingManager(this);
        toolbarView = new ToolbarView(this);
        desktopImageView = (DesktopImageView) findViewById(Resources2.ViewIds.desktop_canvas);
        passwordDialog = new PasswordDialog(this);
        // A dismiss without submit stops the session and finishes. finish() also makes isFinishing
        // true, which ends the wait loop in PasswordRetriever.getPassword.
        passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!passwordDialog.isSubmitted()) {
                    backendConnection.stop();
                    desktopImageView.onConnectionReady();
                    if (ConnectionListActivity.extraCallPending) {
                        // Shares finishRequested with disconnect so notifyFinished fires once per
                        // activity.
                        if (!finishRequested) {
                            finishRequested = true;
                            sessionHolder.notifyFinished();
                        }
                        ConnectionListActivity.statusMessage = "EXTRA_FINISH";
                    }
                    finish();
                }
            }
        });

        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        final CursorView cursorView = (CursorView) findViewById(Resources2.ViewIds.cursor_view);
        final MenuButtonView menuButtonView = (MenuButtonView)findViewById(Resources2.ViewIds.menu_button_view);
        // The menu button learns whether a navigation bar is assumed and its height, and is
        // anchored to the full display size.
        menuButtonView.setNavigationBarShown(hasNoHardwareKeys());
        menuButtonView.setNavigationBarHeight(getNavigationBarHeight());
        Display display = getWindowManager().getDefaultDisplay();
        menuButtonView.setAnchor(display.getWidth(), display.getHeight());
        cursorView.setMenuButtonView(menuButtonView);
        // CursorView reports keyboard state through cursorViewHandler, which swaps the keyboard
        // menu icon.
        cursorView.setHandler(cursorViewHandler);

        // Posted to the main looper, so the connecting dialog is shown after the current callback
        // returns. Cancelling it stops the session and finishes, marking EXTRA_FINISH for an
        // external caller.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                desktopImageView.showConnectingDialog(connectionSettings);
                desktopImageView.getConnectionDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (ConnectionListActivity.extraCallPending) {
                            ConnectionListActivity.statusMessage = "EXTRA_FINISH";
                        }
                        backendConnection.stop();
                        finish();
                    }
                });
            }
        });

        final KeyboardEmulator keyboardEmulator = (KeyboardEmulator) findViewById(Resources2.ViewIds.fake_edit_text);

        // Handed to SessionThread as its ErrorListener; the session calls getPassword from its own
        // thread.
        PasswordRetriever passwordRetriever = new PasswordRetriever();

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // secure is true unless vncType is 1 or osType is 3. For example, vncType 0 with osType 1
        // gives true, and vncType 1 gives false whatever osType is.
        boolean secure = false;
        if(vncType != 1 && osType != 3){
        	secure = true;
        }
        backendConnection = new SessionThread(connectionSettings,passwordRetriever, desktopImageView, this, clipboardManager, this,secure,osType);

        // Plain records start the session thread from a posted runnable; SSH records skip it here
        // and start in sshStatusReceiver instead.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connectionSettings.isSshEnabled())
                    new Thread(backendConnection).start();
            }
        });
        // an SSH record starts its session once the tunnel is up (ssh-is-connected)
        if (connectionSettings.isSshEnabled()) {
            // The tunnel service gets the target host and port plus the SSH host, port, username
            // and password as extras; the blocking progress dialog covers the time until the
            // service answers.
            serviceIntent = new Intent(this, SSHTunnelService.class).putExtra("host", connectionSettings.getHost())
                    .putExtra("port", connectionSettings.getPort()).putExtra("ssh_host", connectionSettings.getSshHost())
                    .putExtra("ssh_port", connectionSettings.getSshPort()).putExtra("ssh_username", connectionSettings.getSshUsername())
                    .putExtra("ssh_password", connectionSettings.getSshPassword());
            connectingDialog = ProgressDialog.show(this, getString(Resources2.StringIds.connecting_text_title), getString(Resources2.StringIds.connecting_text_msg));
            startService(serviceIntent);
        }

        final Button popupButton = (Button)this.findViewById(Resources2.ViewIds.popup);
        final DesktopActivity activity = this;
        // The popup opens a TryProDialog of type TYPE_TRY_DEMO with the live session, then hides
        // itself on the next main-loop turn.
        popupButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		TryProDialog tryProDialog = new TryProDialog(activity, TryProDialog.ProSuggestionType.TYPE_TRY_DEMO, backendConnection);
        		tryProDialog.show();
        		mainHandler.post(new Runnable() {
					@Override
					public void run() {
						popupButton.setVisibility(View.GONE);
					}
        		});
        	}
        });


        // The image view sends what 1001 to desktopImageViewHandler once rendering is ready, which
        // enables relayout and the first zoom.
        desktopImageView.setMainHandler(desktopImageViewHandler);

        // One SessionThread is shared by the image view, toolbar and keyboard emulator, so input
        // from any of them goes to the same session.
        desktopImageView.bindControls(backendConnection, toolbarView, cursorView, popupButton, vibrator);
        toolbarView.attach(this, backendConnection, keyboardEmulator,
                findViewById(Resources2.ViewIds.extended_keyboard),
                findViewById(Resources2.ViewIds.extended_keyboard_older_froyo),
                findViewById(Resources2.ViewIds.main_menu),
                billingHelper);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        cursorView.bindToolbar(toolbarView, (LinearLayout) findViewById(Resources2.ViewIds.scroller_layout));

        keyboardEmulator.setConnection(backendConnection);

        // Tapping exit shows the same confirmation dialog as the back key.
        findViewById(Resources2.ViewIds.exit_connection_layout).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 if (!exitDialog.isAdded()) {
				 	   exitDialog.show(getFragmentManager(), "RemoteExitCheckDialog");
				 }
			 }
        });

        findViewById(Resources2.ViewIds.select_monitor_all_layout).setOnClickListener(new View.OnClickListener() {
        	 @Override
        	 public void onClick(View v) {

        	 }
        });
        findViewById(Resources2.ViewIds.select_monitor_one_layout).setOnClickListener(new View.OnClickListener() {
       	 @Override
       	 public void onClick(View v) {

       	 }
      });
      findViewById(Resources2.ViewIds.select_monitor_two_layout).setOnClickListener(new View.OnClickListener() {
     	 @Override
     	 public void onClick(View v) {

     	 }
    });
        // Acts only while the cursor is enabled, toggling the cursor tools and switching the row
        // icon to match.
        findViewById(Resources2.ViewIds.hide_mouse_image_layout).setOnClickListener(new View.OnClickListener() {
	       	 @Override
	       	 public void onClick(View v) {
               if (cursorView.isCursorEnabled()) {
	       	     	if (cursorView.isToolsVisible()) {
                        cursorView.fadeOutTools();
                        hideMouseImageButton.setBackgroundResource(Resources2.DrawableIds.icon_mouse_hide_on);
                    } else {
                        cursorView.fadeInTools();
                        hideMouseImageButton.setBackgroundResource(Resources2.DrawableIds.icon_mouse_hide_off);
                    }
                    toolbarView.hideExtendedPanel();
	       	     }
	      	}
        });

        // Flushes the session when there is one, then closes the extended panel.
        findViewById(Resources2.ViewIds.reload_layout).setOnClickListener(new View.OnClickListener() {
	       	 @Override
	       	 public void onClick(View v) {
							 	 if (backendConnection != null) {
									 backendConnection.flush();
								 }
								 toolbarView.hideExtendedPanel();
	       	}
      });

        // Toggles the soft keyboard and keeps both the cursor view button and the menu icon in
        // step with it.
        findViewById(Resources2.ViewIds.keyboard_layout).setOnClickListener(new View.OnClickListener() {
	       	 @Override
	       	 public void onClick(View v) {
		             	if (toolbarView.isKeyboardShown()) {
		             			toolbarView.hide();
		             			cursorView.setKeyboardButtonCurrentImage(false);
		             			keyboardImage.setBackgroundResource(Resources2.DrawableIds.icon_keyboard_off);
		             	   } else {
		             	   	  toolbarView.showKeyboard();
		             	   	  cursorView.setKeyboardButtonCurrentImage(true);
		             	   	  keyboardImage.setBackgroundResource(Resources2.DrawableIds.icon_keyboard_on);
		             	   }
		             	   toolbarView.hideExtendedPanel();
	       	}
       });

			 // Toggles the image view's screen-fix mode and swaps the row background to show the
			 // new state.
			 findViewById(Resources2.ViewIds.fix_to_screen_layout).setOnClickListener(new View.OnClickListener() {
			 	 @Override
			 	 public void onClick(View v) {
					 	 if (desktopImageView.getScreenFixMode()) {
						 	 	desktopImageView.setScreenFixMode(false);
						 	 	fixToScreenBackground.setBackgroundResource(Resources2.DrawableIds.main_menu_item_exit);
					   } else {
					 	   	desktopImageView.setScreenFixMode(true);
					 	   	fixToScreenBackground.setBackgroundResource(Resources2.DrawableIds.btn_screen_bg_select);
					 	}
						toolbarView.hideExtendedPanel();
			 		}
			 });
		 	 // Fits the desktop height in portrait and its width in landscape, the same choice
		 	 // used after rotation.
		 	 findViewById(Resources2.ViewIds.fit_to_screen_layout).setOnClickListener(new View.OnClickListener() {
		 	 	 @Override
		 	 	 public void onClick(View v) {
                    if (isPortrait) {
                        desktopImageView.zoomToFitHeight();
                    } else {
                        desktopImageView.zoomToFitWidth();
                    }
		 	 		}
		 	 }
		   );
        // Switching the cursor on or off re-fits the desktop 200 ms later with the shared
        // runnables. Turning it off also resets the hide-mouse image icon, and each toggle is sent
        // to analytics.
        findViewById(Resources2.ViewIds.hide_mouse_tool_layout).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 if (cursorView.isCursorEnabled()) {
                     cursorView.disableCursor();
                     if (isPortrait) {
                         desktopImageView.postDelayed(fitHeightRunnable, 200);
                     } else {
                         desktopImageView.postDelayed(fitWidthRunnable, 200);
                     }
                     hideMouseToolButton.setBackgroundResource(Resources2.DrawableIds.icon_mouse);
                     hideMouseToolText.setText(Resources2.StringIds.show_mouse_tool_text);
                     hideMouseImageButton.setBackgroundResource(Resources2.DrawableIds.icon_mouse_hide_off);
                 } else {
                     cursorView.enableCursor();
                     if (isPortrait) {
                         desktopImageView.postDelayed(fitHeightRunnable, 200);
                     } else {
                         desktopImageView.postDelayed(fitWidthRunnable, 200);
                     }
                     hideMouseToolButton.setBackgroundResource(Resources2.DrawableIds.icon_pad);
                     hideMouseToolText.setText(Resources2.StringIds.hide_mouse_tool_text);
                 }
                 toolbarView.hideExtendedPanel();
                 Analytics.trackEvent("UX", "Start To Use", "Hide/show mouse tool");
             }
       });

        // Runs before the render exists; the image view is already found here, so the screen frame
        // and menu button clamp are applied.
        updateLayoutParams();

        // retry every 5 seconds until the thumbnail has been saved
        Runnable thumbnailTask = new Runnable() {
            @Override
            public void run() {
                if (!desktopImageView.saveThumbnail())
                    desktopImageView.postDelayed(this, 5000);
            }
        };
        // The first attempt is made 10 s after setup, then every 5 s while saveThumbnail returns
        // false. Example: fails at 10 s and 15 s, succeeds at 20 s, and no further attempts are
        // posted.
        desktopImageView.postDelayed(thumbnailTask, 10000);
    }


    /**
     * Required by SensorEventListener; accuracy changes need no action here.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Purchase results go to the billing manager first; then the settings quality, toolbar and any
     * toolbar settings dialog are refreshed with the new state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        billingHelper.handleActivityResult(requestCode, resultCode, data);
        if(settingsDialog != null)
        	settingsDialog.refreshQuality();
        toolbarView.refresh();
        if (toolbarView.hasSettingsDialog()) {
            toolbarView.refreshSettingsDialog();
        }
    }

    /**
     * Back closes the keyboard first, then the extended panel, and only then asks whether to exit.
     */
    @Override
    public void onBackPressed() {
        if (toolbarView.isKeyboardShown()) {
            toolbarView.hide();
        } else if (toolbarView.isExtendedPanelVisible()) {
            toolbarView.hideExtendedPanel();
        } else if(!exitDialog.isAdded()) {
       	    exitDialog.show(getFragmentManager(), "RemoteExitCheckDialog");
        }
    }

    /**
     * Changes before the first render are ignored; after it, the menu is relaid out and the
     * desktop re-fitted 200 ms later to height in portrait or width in landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isRenderCreated) {
            Log.e("Park", "onConfigurationChanged !isRenderCreated.");
            return;
        }
        updateLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
            if (desktopImageView != null) {
                desktopImageView.postDelayed(fitHeightRunnable, 200);
            }
        } else {
            isPortrait = false;
            if (desktopImageView != null) {
                desktopImageView.postDelayed(fitWidthRunnable, 200);
            }
        }
    }

    /**
     * Sets fullscreen and keep-screen-on before inflating the layout, then loads the connection
     * and calls initViews and initCanvas in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(Resources2.LayoutIds.desktop);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            wm.getDefaultDisplay().getSize(size);
        else {
            size.x = wm.getDefaultDisplay().getWidth();
            size.y = wm.getDefaultDisplay().getHeight();
        }

        context = this;
        startTime = System.currentTimeMillis();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Created before initCanvas, which posts to it, and before PasswordRetriever can be
        // called.
        mainHandler = new Handler(getMainLooper());
        versionChecker = VersionChecker.getInstance();
        passwordStore = context.getSharedPreferences("PREFERENCES_LINK_VNC_STORAGE", MODE_PRIVATE);

        // Registered before initCanvas starts any tunnel service, so an early ssh-is-connected
        // broadcast is not missed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ssh-is-connected");
        filter.addAction("ssh-is-lost");
        filter.addAction("ssh-needs-password");
        filter.addAction("connection-successfuly-disconnected");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                sshStatusReceiver, filter);

        ConnectionsDbAdapter connectionsDbAdapter = new ConnectionsDbAdapter(
                this);
        connectionsDbAdapter.open();
        // The record is looked up by the shared AppSettings.connectionId set before this screen
        // opens.
        connectionSettings = connectionsDbAdapter.getConnection(AppSettings.connectionId);
        connectionsDbAdapter.close();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        // Initial orientation decides the first zoom direction and keyboard-height handling until
        // onConfigurationChanged updates it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }

        initViews();
        initCanvas();
    }



    /**
     * Maps dialog ids to dialogs: 346 settings built from the session's client settings, 2345 the
     * shared password dialog, 7 buy premium, and any other id the about dialog; the menu's
     * showDialog(2) ends in that default case.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 346:
                settingsDialog = new SettingsDialog(this, backendConnection.getClientSettings());
                dialog = settingsDialog;
                break;
            case 2345:
                dialog = passwordDialog;
                break;
            case 7:
                dialog = new BuyPremiumDialog(this);
                break;
            default:
                AppSettings.sshHost = "Desktop: About Dialog";
                final AboutDialog aboutDialog = new AboutDialog(this, billingHelper);
                aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the about dialog after its buy action opens the sale screen.
                        if (aboutDialog.isBuyClicked()) {
                            showSaleDialog();
                        }
                    }
                });
                dialog = aboutDialog;
                break;
        }
        return dialog;
    }

    /**
     * The menu key toggles the extended panel; returning false keeps the system options menu from
     * being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (toolbarView.isExtendedPanelVisible())
            toolbarView.hideExtendedPanel();
        else
            toolbarView.showExtendedPanel();
        return false;
    }

    /**
     * Undoes the receiver and sensor registrations and dismisses a still-showing disconnect dialog
     * so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sshStatusReceiver);
        sensorManager.unregisterListener(this);
        if (disconnectingDialog != null && disconnectingDialog.isShowing()) {
            disconnectingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Settings and about are consumed; refresh flushes the session but still returns false, as
     * does any other item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int id = item.getItemId();
        if (id == Resources2.ViewIds.settings) {
            showDialog(346);
        } else if (id == Resources2.ViewIds.about) {
            showDialog(2);
        } else {
            if (id == Resources2.ViewIds.refresh) {
                backendConnection.flush();
            }
            consumed = false;
        }

        return consumed;
    }

    /**
     * Every sensor event triggers a full relayout of the frame and the menu.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        updateLayoutParams();
    }

    /**
     * Marks the desktop as the current screen and stamps the last connect time in AppSettings; a
     * fresh BillingManager pairs with the dispose in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this, "Desktop");
        AppSettings.currentScreen = "desktop";
        AppSettings.lastConnectTime = System.currentTimeMillis();

        billingHelper = new BillingManager(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
        billingHelper.dispose();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Receives keyboard state from CursorView: what 2001 shows the keyboard-on icon, 2002 the off
     * icon, and other codes are ignored; exceptions are logged, not thrown.
     */
    private Handler cursorViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                try {
                    switch (msg.what) {
                        case 2001:
                            keyboardImage.setBackgroundResource(Resources2.DrawableIds.icon_keyboard_on);
                            break;
                        case 2002:
                            keyboardImage.setBackgroundResource(Resources2.DrawableIds.icon_keyboard_off);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e("Park", "cursorViewHandler Exception : " + e);
                }
            }
        }
    };

    /**
     * Receives render readiness from the image view. On what 1001 it enables configuration
     * handling, relays out, and fits to height or width after 200 ms unless the view reports its
     * earlier state was restored, which keeps that zoom.
     */
    private Handler desktopImageViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                try {
                    switch (msg.what) {
                        case 1001:
                            isRenderCreated = true;
                            updateLayoutParams();
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                isPortrait = true;
                                if (desktopImageView != null && !desktopImageView.isViewRestored()) {
                                    desktopImageView.postDelayed(fitHeightRunnable, 200);
                                }
                            } else {
                                isPortrait = false;
                                if (desktopImageView != null && !desktopImageView.isViewRestored()) {
                                    desktopImageView.postDelayed(fitWidthRunnable, 200);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e("Park", "desktopImageViewHandler Exception : " + e);
                }
            }
        }
    };

    /**
     * Kept as fields so the same instances can be passed to postDelayed from the handlers,
     * rotation and cursor toggles.
     */
    final Runnable fitHeightRunnable = new Runnable() {
        @Override
        public void run() {
            desktopImageView.zoomToFitHeight();
        }
    };

    final Runnable fitWidthRunnable = new Runnable() {
        @Override
        public void run() {
            desktopImageView.zoomToFitWidth();
        }
    };

    /**
     * Each action is tested on its own rather than in an else chain. Connected dismisses the
     * progress dialog and starts the session thread; lost finishes; disconnected finishes only
     * when disconnect created its progress dialog.
     */
    private BroadcastReceiver sshStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ssh-is-connected")) {
                if (connectingDialog != null)
                    connectingDialog.dismiss();
                new Thread(backendConnection).start();
            }
            if (intent.getAction().equals("ssh-is-lost")) {
                if (connectingDialog != null)
                    connectingDialog.dismiss();
                finish();
            }
            if (intent.getAction().equals("connection-successfuly-disconnected")) {
                if (disconnectingDialog != null) {
                    disconnectingDialog.dismiss();
                    finish();
                }
            }
        }
    };

    /**
     * Supplies the password to the session thread, from the store when one was remembered and
     * otherwise from the dialog.
     */
    public class PasswordRetriever implements ErrorListener {

        // Blocks the calling thread until the password dialog has been answered or closed.
        @Override
        public String getPassword()
        {
        	// The store is keyed by connection name; a missing key reads as the empty string and
        	// leads to the prompt.
        	String passwordKey = AppSettings.connectionName;
        	String pw = passwordStore.getString(passwordKey, "");

        	if("".equals(pw) || pw == null)
        	{
        		// The dialog must be shown on the main thread, while this method keeps the session
        		// thread waiting below.
        		mainHandler.post(new Runnable() {
	        			@Override
	        			public void run() {
	        				passwordDialog.show();
	        			}
        		});

        		// Polls every 500 ms and stops once the dialog is submitted or the activity is
        		// finishing, as it is after a dismiss without submit.
        		while(!passwordDialog.isSubmitted() && !isFinishing())
        		{
        			SystemClock.sleep(500);
        		}

        		// When the user asked to remember it, AppSettings.password is committed under the
        		// connection name, so the next session skips the prompt.
        		if(passwordDialog.isPasswordSaved())
        		{
        			SharedPreferences.Editor editor = passwordStore.edit();
    				editor.putString(passwordKey, AppSettings.password);
    				editor.commit();
        		}
	        // After the prompt, the value returned is whatever AppSettings.password holds; a
	        // stored password is returned without showing the dialog.
	        pw = AppSettings.password;
        	}
            Log.d("Park","PasswordRetriever end");
    		return pw;
        }
    }
}
