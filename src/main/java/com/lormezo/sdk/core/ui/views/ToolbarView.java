/*
 * Keyboard toolbar for a remote session. attach stores the activity, SessionThread,
 * KeyboardEmulator and panel views, then setupPanels binds each key button to send a key code over
 * the connection and each toolbar button to an action that opens a dialog or flushes the session.
 * showKeyboard and hide switch the soft keyboard and the key rows together, and hide also releases
 * any held modifiers. attach must run before the show, hide, refresh and panel methods because
 * they read the views it stores, and setScreenFrame must come before setExtendedPanelOffset.
 */
package com.lormezo.sdk.core.ui.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.lormezo.res.Resources2;
import com.lormezo.sdk.core.SaleActivity;
import com.lormezo.sdk.core.billing.BillingManager;
import com.lormezo.sdk.core.backend.keyboard.KeyboardEmulator;
import com.lormezo.sdk.core.backend.session.SessionThread;
import com.lormezo.sdk.core.ui.dialogs.AboutDialog;
import com.lormezo.sdk.core.ui.dialogs.BuyPremiumDialog;
import com.lormezo.sdk.core.ui.dialogs.SettingsDialog;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.core.util.RatingHelper;

public class ToolbarView extends LinearLayout {

    private boolean keyboardShown = false;
    private KeyboardEmulator keyboardEmulator;
    private SessionThread connection;
    private View rootView;
    private View toolbarPanel;
    private View functionalPanel;
    private View extendedFunctionalPanel;
    private View extendedPanel;
    private Button openExtendedButton;
    private Handler handler;
    private Activity activity;
    private Context context;
    private SettingsDialog settingsDialog;
    private ProgressDialog progressDialog;
    private boolean screenshotTaken = false;
    private Rect screenFrame;

    private BillingManager billing;

    public ToolbarView(Context context) {
        super(context);
        this.context = context;
        // The handler uses the context's main looper, so every action posted by bindAction runs on
        // the UI thread.
        this.handler = new Handler(context.getMainLooper());
    }

    private Runnable settingsAction = new Runnable() {
        @Override
        public void run() {
            hideExtendedPanel();
            // Each click makes a new dialog with the connection's current client settings. The
            // field then stays non-null, which is what hasSettingsDialog reports.
            settingsDialog = new SettingsDialog(activity, connection.getClientSettings());
            settingsDialog.show();
        }
    };

    private final Runnable screenshotProgressAction = new Runnable() {
        @Override
        public void run() {
            hideExtendedPanel();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(Resources2.StringIds.shooting));
            progressDialog.show();
            // The flag stays set until clearScreenshotTaken() is called, and the progress dialog
            // stays up until dismissProgress() is called.
            screenshotTaken = true;
        }
    };

    private final Runnable screenshotDialogAction = new Runnable() {
        @Override
        public void run() {
            hideExtendedPanel();
            // A label string is stored in AppSettings.sshHost before the premium dialog opens.
            AppSettings.sshHost = "Desktop: Take Screenshot";
            BuyPremiumDialog dialog = new BuyPremiumDialog(activity);
            dialog.show();
        }
    };

    /**
     * setupToolbarActions chooses this action: the premium dialog when neither pro nor the trial
     * is active, otherwise the progress action.
     */
    private Runnable screenshotAction;

    private Runnable aboutAction = new Runnable() {
        @Override
        public void run() {
            hideExtendedPanel();
            final AboutDialog dialog = new AboutDialog(activity, billing);
            // The sale screen opens only after the dialog closes, and only if its buy button was
            // clicked.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (dialog.isBuyClicked()) {
                        openSaleActivity();
                    }
                }
            });
            dialog.show();
        }
    };

    private Runnable reloadAction = new Runnable() {
        @Override
        public void run() {
            hideExtendedPanel();
            connection.flush();
        }
    };

    private void bindFunctionalKey(int resId, final int key) {
        bindKeyButton(functionalPanel, resId, key);
    }

    private void bindKeyButton(View panel, int resId, final int key) {
        Button button = (Button)panel.findViewById(resId);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // connection is read at click time, so a later setConnection also changes where
                // these keys are sent.
                connection.sendKeyTap(key);
            }
        });
    }

    private void bindAction(View panel, final Runnable action) {
        panel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action runs in a later message on the main looper, not inside the click
                // callback.
                handler.post(action);
            }
        });
    }

    private void setupPanels(View funcPanel, final View popupPanel, final Button openPanel) {
        // These fields are set first because bindKeys and bindFunctionKeys find their buttons
        // through them. setupToolbarActions reads toolbarPanel, which attach sets before calling
        // this method.
        this.functionalPanel = funcPanel;
        this.extendedFunctionalPanel = popupPanel;
        this.openExtendedButton = openPanel;

        // Both rows share one listener object, so its scrolling state is common to them.
        functionalPanel.setOnTouchListener(scrollTouchListener);
        extendedFunctionalPanel.setOnTouchListener(scrollTouchListener);

        openPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The open button's pressed state also remembers whether the extra row was open.
                // showKeyboard() reads it to restore the row.
                if (popupPanel.getVisibility() != VISIBLE) {
                    popupPanel.setVisibility(VISIBLE);
                    openPanel.setPressed(true);
                } else {
                    popupPanel.setVisibility(GONE);
                    openPanel.setPressed(false);
                }
            }
        });
        bindKeys();
        bindFunctionKeys();
        setupToolbarActions();

    }

    private void releaseModifier(int resId) {
        ToggleButton toggleButton = (ToggleButton)functionalPanel.findViewById(resId);
        // Only a checked toggle is released. Unchecking it also runs the listener set in
        // bindModifierToggle.
        if (toggleButton.isChecked()) {
            toggleButton.setChecked(false);
            if (resId == Resources2.ViewIds.ctrl_button) {
                connection.sendKey(0xffe3, false); //0xffe4 is right control
            } else if (resId == Resources2.ViewIds.alt_button) {
                connection.sendKey(0xffe9, false); //0xffea is right alt
            } else if (resId == Resources2.ViewIds.shift_button) {
                connection.sendKey(0xffe1, false); //0xffe2 is right shift
            } else if (resId == Resources2.ViewIds.cmd_button) {
                // The Cmd and Win toggles are bound to the same code, so releasing either one
                // releases the same key.
                connection.sendKey(0xffeb, false); //0xffeb is windows key
            } else if (resId == Resources2.ViewIds.win_button) {
                connection.sendKey(0xffeb, false); //0xffeb is windows key
            }
        }
    }

    private void bindModifierToggle(int resId, final int keyCode) {
        final ToggleButton toggleButton = (ToggleButton)functionalPanel.findViewById(resId);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggleButton, boolean checked) {
                // Keeps the emulator's modifier state and the remote key state in step: checking
                // the toggle presses the key, unchecking it releases the key.
                keyboardEmulator.holdModifier(keyCode, checked);
                connection.sendKey(keyCode, checked);
            }
        });
    }

    private void bindCtrlAltDel(int resId) {
        Button button = (Button)functionalPanel.findViewById(resId);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presses the three keys in order, then releases them in the same order, as one
                // combined stroke.
                connection.sendKey(0xffe3, true); //0xffe4 is right control
                connection.sendKey(0xffe9, true); //0xffea is right alt
                connection.sendKey(0xffff, true); //0xffff is delete
                connection.sendKey(0xffe3, false); //0xffe4 is right control
                connection.sendKey(0xffe9, false); //0xffea is right alt
                connection.sendKey(0xffff, false); //0xffff is delete
            }
        });
    }

    private final OnTouchListener scrollTouchListener = new OnTouchListener() {
        private boolean scrolling = false;
        private MotionEvent lastEvent;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The down event is copied with obtain because the framework may reuse the original
            // after the callback returns.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastEvent = MotionEvent.obtain(event);
            }

            // A move with no recorded down only stores itself, and the next move scrolls.
            // scrolling then stays true until ACTION_UP, so each gesture scrolls once, by one
            // pixel.
            if(event.getAction() == MotionEvent.ACTION_MOVE && !scrolling) {
                if(lastEvent == null) {
                    lastEvent = MotionEvent.obtain(event);
                } else {
                    // Example: a move from x 40 to x 55 gives 15 / 15 = 1 and scrollBy(-1, 0).
                    // With no horizontal change, 0f / 0f is NaN, which casts to 0, so nothing
                    // scrolls.
                    scrolling = true;
                    // sign of the horizontal movement
                    int scrollDirection = (int)((event.getX() - lastEvent.getX()) / Math.abs(event.getX() - lastEvent.getX()));
                    // the keys follow the finger, as the panel's own drag moves them
                    view.scrollBy(-scrollDirection, 0);
                    view.invalidate();
                }
            }

            if(event.getAction() == MotionEvent.ACTION_UP) {
                scrolling = false;
                lastEvent = null;
            }

            // Returning false lets the panel and its buttons still handle the touch.
            return false;
        }
    };


    private void setupToolbarActions() {
        // The sticker and screenshotAction depend on the pro flags at call time. refresh() runs
        // this again, and each bindAction replaces the previous click listener.
        if (!AppSettings.proUnlocked && !AppSettings.proTrialActive) {
            toolbarPanel.findViewById(Resources2.ViewIds.pro_sticker).setVisibility(View.VISIBLE);
        } else {
            toolbarPanel.findViewById(Resources2.ViewIds.pro_sticker).setVisibility(View.GONE);
        }

        if (!AppSettings.proUnlocked && !AppSettings.proTrialActive) {
            screenshotAction = screenshotDialogAction;
        } else {
            screenshotAction = screenshotProgressAction;
        }

        bindAction(toolbarPanel.findViewById(Resources2.ViewIds.settings_button), settingsAction);
        bindAction(toolbarPanel.findViewById(Resources2.ViewIds.screenshot_button), screenshotAction);
        bindAction(toolbarPanel.findViewById(Resources2.ViewIds.reload_button), reloadAction);
        bindAction(toolbarPanel.findViewById(Resources2.ViewIds.about_button), aboutAction);
    }

    private void bindKeys() {
        bindCtrlAltDel(Resources2.ViewIds.ctrl_alt_del);

        bindFunctionalKey(Resources2.ViewIds.esc_button, 0xff1b);
        bindFunctionalKey(Resources2.ViewIds.tab_button, 0xff09);

        bindModifierToggle(Resources2.ViewIds.ctrl_button, 0xffe3);
        bindModifierToggle(Resources2.ViewIds.alt_button, 0xffe9);
        bindModifierToggle(Resources2.ViewIds.shift_button, 0xffe1);

        bindModifierToggle(Resources2.ViewIds.win_button, 0xffeb);
        bindModifierToggle(Resources2.ViewIds.cmd_button, 0xffeb);

        bindFunctionalKey(Resources2.ViewIds.left_arrow_button, 0xff51);
        bindFunctionalKey(Resources2.ViewIds.up_arrow_button, 0xff52);
        bindFunctionalKey(Resources2.ViewIds.right_arrow_button, 0xff53);
        bindFunctionalKey(Resources2.ViewIds.down_arrow_button, 0xff54);
    }

    private void bindFunctionKeys() {
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.insert_button, 0xff63);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.delete_button, 0xffff);

        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.home_button, 0xff50);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.end_button, 0xff57);

        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.page_up_button, 0xff55);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.page_down_button, 0xff56);

        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.f1_button, 0xffbe);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.f2_button, 0xffbf);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.f3_button, 0xffc0);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.f4_button, 0xffc1);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.f5_button, 0xffc2);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.f6_button, 0xffc3);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.f7_button, 0xffc4);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.f8_button, 0xffc5);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.f9_button, 0xffc6);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.f10_button, 0xffc7);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.f11_button, 0xffc8);
        bindKeyButton(extendedFunctionalPanel, Resources2.ViewIds.f12_button, 0xffc9);
    }


    private void openSaleActivity() {
        Intent intent = new Intent(activity, SaleActivity.class);
        intent.putExtra("show-sale-first-time", true);
        intent.putExtra("sale-days-left", RatingHelper.daysUntilEndDate());
        activity.startActivity(intent);
    }

    public void refresh() {
        setupToolbarActions();
    }

    public void setExtendedPanelOffset(int yOffset) {
        // View.setY does not exist before Honeycomb, so older devices use top padding instead.
        // Example: frame height 1920 and offset 600 place the panel at y 1320.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            extendedPanel.setY((float) (screenFrame.height() - yOffset));
        } else {
            extendedPanel.setPadding(0, (screenFrame.height() - yOffset), 0, 0);
        }
    }

    /**
     * Must be called before any method that touches the panels; it ends by binding every button
     * through setupPanels.
     */
    public void attach(Activity activity, SessionThread connection, KeyboardEmulator keyboardEmulator, View rootView, View extendedPanel, View toolbarPanel, BillingManager billing) {
        this.activity = activity;
        this.connection = connection;
        this.keyboardEmulator = keyboardEmulator;
        this.toolbarPanel = toolbarPanel;
        this.billing = billing;
        this.rootView = rootView;
        this.extendedPanel = extendedPanel;
        setupPanels(rootView.findViewById(Resources2.ViewIds.functional_panel),
                    rootView.findViewById(Resources2.ViewIds.extended_functional_panel),
                    (Button)rootView.findViewById(Resources2.ViewIds.open_extended_functional_panel));
    }

    public void reset()
    {

    }

    public boolean isKeyboardShown()
    {
        return keyboardShown;
    }

    public void hide()
    {
        // The emulator's modifiers are released first. The releaseModifier calls below then send
        // key releases for any toggle still checked.
        keyboardEmulator.releaseModifiers();
        // Posting to the emulator view runs the hide on its UI queue, after the current work
        // finishes.
        keyboardEmulator.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(keyboardEmulator.getWindowToken(), 0);
            }
        });

        releaseModifier(Resources2.ViewIds.ctrl_button);
        releaseModifier(Resources2.ViewIds.alt_button);
        releaseModifier(Resources2.ViewIds.shift_button);
        releaseModifier(Resources2.ViewIds.win_button);
        releaseModifier(Resources2.ViewIds.cmd_button);

        functionalPanel.setVisibility(View.GONE);
        // INVISIBLE keeps the open button's space, while both key rows are GONE and take none.
        openExtendedButton.setVisibility(View.INVISIBLE);
        extendedFunctionalPanel.setVisibility(View.GONE);

        keyboardShown = false;
    }

    public boolean hasSettingsDialog() {
        return settingsDialog != null;
    }

    /**
     * Only valid when hasSettingsDialog() is true. settingsDialog is set only by settingsAction.
     */
    public void refreshSettingsDialog() {
        settingsDialog.refreshQuality();
    }

    public boolean isScreenshotTaken() {
        return screenshotTaken;
    }

    public void clearScreenshotTaken() {
        screenshotTaken = false;
    }

    public int getExtendedKeyboardHeight()
    {
        // This is the root view's measured height, so it is 0 until that view has been measured.
        // MenuButtonView.clampToScreen uses it as the keyboard height.
        return rootView.getMeasuredHeight();
    }

    public Rect getScreenFrame()
    {
        return screenFrame;
    }


    public void showKeyboard() {
        keyboardEmulator.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Focus is requested first because the input method is shown for the focused view.
                keyboardEmulator.requestFocus();
                manager.showSoftInput(keyboardEmulator, InputMethodManager.SHOW_FORCED);
            }
        });
        functionalPanel.setVisibility(View.VISIBLE);
        openExtendedButton.setVisibility(View.VISIBLE);
        if (openExtendedButton.isPressed()) {
            extendedFunctionalPanel.setVisibility(View.VISIBLE);
        }

        keyboardShown = true;
    }

    public void resetKeyboard()
    {
        keyboardEmulator.clearText();
    }

    public boolean isExtendedPanelVisible() {
        // The extended panel here is toolbarPanel, not the extendedPanel field that
        // setExtendedPanelOffset moves.
        return toolbarPanel.getVisibility() == View.VISIBLE;
    }

    public void showExtendedPanel() {
        toolbarPanel.setVisibility(View.VISIBLE);

        // Slides the panel down into place from one panel height above, over 500 ms. Example: a
        // height of 120 starts it 120 pixels higher.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, -toolbarPanel.getHeight(),0.0f);
        animation.setDuration(500);
        toolbarPanel.startAnimation(animation);
    }

    public void hideExtendedPanel() {
        // INVISIBLE rather than GONE keeps the panel's layout space, so getHeight() still gives
        // the slide distance for the next show.
        toolbarPanel.setVisibility(View.INVISIBLE);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void setConnection(SessionThread connection) {
        this.connection = connection;
    }

    public void setScreenFrame(Rect screenFrame) {
        this.screenFrame = screenFrame;
    }
}
