/*
 * Builds the add or edit connection dialog. Each time it is shown, onStart either clears the
 * fields for a new connection or loads the record for AppSettings.connectionId from the database
 * and fills the host, port and SSH fields. The mode and the expanded state of the extra options
 * are static, so every instance shares them and they survive the dialog being recreated;
 * setDialogMode must be called before show. Loading a record also writes its quality into
 * AppSettings.qualityMode.
 */
package com.lormezo.sdk.core.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormezo.res.Resources2;
import com.lormezo.sdk.core.backend.database.ConnectionRecord;
import com.lormezo.sdk.core.backend.database.ConnectionsDbAdapter;
import com.lormezo.sdk.core.backend.session.QualityLevel;
import com.lormezo.sdk.core.ui.spinners.QualitySelectionListener;
import com.lormezo.sdk.core.util.AppSettings;

public class ConnectionDialog extends Dialog {

    /**
     * Static, so the last visibility chosen outlives this instance and is restored when
     * optionsExpanded is set.
     */
    private static int optionsVisibility;
    private static boolean optionsExpanded;
    /**
     * Set by setDialogMode before show. 80 selects the new-connection layout; any other value
     * selects the edit layout.
     */
    private static int dialogMode;
    private int selectedIndex = 0;

    private EditText nameField;
    private EditText hostField;
    private EditText portField;
    private QualitySelectionListener qualityListener;
    private CheckBox viewOnlyBox;
    private Activity ownerActivity;
    /**
     * Snapshot of AppSettings.vncPort, taken at each show.
     */
    private int savedPort;

    public ConnectionDialog(Activity activity) {
        super(activity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ownerActivity = activity;
        setCanceledOnTouchOutside(true);
    }

    /**
     * Helper method to update more_options button text and compound drawables of the
     * connection dialog
     *
     * @param expanded <code>true</code> if more options are shown,
     *                 <code>false</code> when fewer options are shown
     */
    private void updateMoreOptionsButton(Button btn, boolean expanded) {
        if (expanded) {
            btn.setText(Resources2.StringIds.hide_options);
            // The same arrow is drawn on both the left and right sides of the button.
            btn.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(android.R.drawable.arrow_up_float), null, getContext().getResources().getDrawable(android.R.drawable.arrow_up_float), null);
        } else {
            btn.setText(Resources2.StringIds.more_options);
            btn.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(android.R.drawable.arrow_down_float), null, getContext().getResources().getDrawable(android.R.drawable.arrow_down_float), null);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setDialogMode(int dialogMode) {
        ConnectionDialog.dialogMode = dialogMode;
    }

    @Override
    public void cancel() {
        // Clears the expanded flag, so the next show falls back to the view-mode rule in onStart.
        optionsExpanded = false;
        super.cancel();
    }

    @Override
    public void dismiss() {
        InputMethodManager imm = (InputMethodManager) ownerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the host field's window token to hide the soft keyboard. hostField is set in
        // onCreate, so the dialog must have been created first.
        imm.hideSoftInputFromWindow(hostField.getWindowToken(), 0);
        super.dismiss();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Resources2.LayoutIds.connection_dialog);

        nameField = (EditText) findViewById(Resources2.ViewIds.name_edit);
        hostField = (EditText) findViewById(Resources2.ViewIds.ip_edit);
        portField = (EditText) findViewById(Resources2.ViewIds.port_edit);
        qualityListener = new QualitySelectionListener();
        viewOnlyBox = (CheckBox) findViewById(Resources2.ViewIds.view_only_checkbox);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reset on every show.
        selectedIndex = 0;

        switch (dialogMode) {
            case 80:
                ((TextView) findViewById(Resources2.ViewIds.dialog_title)).setText(Resources2.StringIds.new_connection_title);
                qualityListener.setQuality(QualityLevel.AUTO_QUALITY);
                nameField.setText("");
                hostField.setText("");
                portField.setText("");
                findViewById(Resources2.ViewIds.ssh_options).setVisibility(View.GONE);
                break;

            default:
                ((TextView) findViewById(Resources2.ViewIds.dialog_title)).setText(Resources2.StringIds.edit_connection_title);

                // The database is opened for this single read and closed right after. A missing
                // record leaves the fields with whatever they last held.
                ConnectionsDbAdapter dbHelper = new ConnectionsDbAdapter(this.getContext());
                dbHelper.open();
                ConnectionRecord record = dbHelper.getConnection(AppSettings.connectionId);
                dbHelper.close();

                if (record != null) {
                    nameField.setText(record.getName());
                    hostField.setText(record.getHost());
                    portField.setText("" + record.getPort());


                    // With the pro sticker shown, SSH is turned off on this loaded copy only, and
                    // the buy prompt opens after 500 ms. The radio buttons and SSH panel below
                    // then show the connection as plain.
                    if (AppSettings.proStickerShown && record.isSshEnabled()) {
                        record.setSshEnabled(false);

                        findViewById(Resources2.ViewIds.pro_sticker).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BuyPremiumDialog dialog = new BuyPremiumDialog(getContext());
                                dialog.show();
                            }
                        }, 500);
                    }

                    ((RadioButton) findViewById(Resources2.ViewIds.ssh_connection_radio)).setChecked(record.isSshEnabled());
                    ((RadioButton) findViewById(Resources2.ViewIds.plain_connection_radio)).setChecked(!record.isSshEnabled());

                    findViewById(Resources2.ViewIds.ssh_options).setVisibility(record.isSshEnabled() ? View.VISIBLE : View.GONE);

                    // Each SSH field is filled only when the record has a value, so null strings
                    // or a zero port leave the field as it was.
                    if (record.getSshHost() != null)
                        ((EditText) findViewById(Resources2.ViewIds.ssh_host)).setText(record.getSshHost());
                    if (record.getSshPort() != 0) {
                        ((EditText) findViewById(Resources2.ViewIds.ssh_port)).setText("" + record.getSshPort());
                    }
                    if (record.getSshUsername() != null)
                        ((EditText) findViewById(Resources2.ViewIds.ssh_username)).setText(record.getSshUsername());
                    if (record.getSshPassword() != null)
                        ((EditText) findViewById(Resources2.ViewIds.ssh_password)).setText(record.getSshPassword());
                    // Side effect: the global quality setting now follows the record being edited.
                    AppSettings.qualityMode = record.getQuality();
                }

                break;
        }


        // View mode 2 checks the view-only box.
        viewOnlyBox.setChecked(AppSettings.viewMode == 2);
        savedPort = AppSettings.vncPort;

        hostField.setEnabled(true);

        // When the options were not left expanded, view mode 0 collapses them and any other mode
        // expands them. Either way, the choice is saved in optionsVisibility for the next show.
        if (!optionsExpanded) {
            if (AppSettings.viewMode == 0) {
                findViewById(Resources2.ViewIds.more_options_table).setVisibility(View.GONE);
                updateMoreOptionsButton((Button) findViewById(Resources2.ViewIds.more_options_button), false);
                optionsVisibility = View.GONE;
            } else {
                findViewById(Resources2.ViewIds.more_options_table).setVisibility(View.VISIBLE);
                updateMoreOptionsButton((Button) findViewById(Resources2.ViewIds.more_options_button), true);


                // Scroll down to the bottom of the options
                final ScrollView scrollView = (ScrollView) findViewById(Resources2.ViewIds.scroll_view_with_options);
                // Posted so the scroll runs after the pending layout, when the expanded table has
                // its height.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                optionsVisibility = View.VISIBLE;
            }
        } else {
            // Restores the visibility saved on an earlier show.
            findViewById(Resources2.ViewIds.more_options_table).setVisibility(optionsVisibility);
            updateMoreOptionsButton((Button) findViewById(Resources2.ViewIds.more_options_button), optionsVisibility == View.VISIBLE);
            // Scroll down to the bottom of the options
            final ScrollView scrollView = (ScrollView) findViewById(Resources2.ViewIds.scroll_view_with_options);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }

    }

}
