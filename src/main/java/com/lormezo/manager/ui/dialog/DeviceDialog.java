/*
 * Shows a dialog for entering or editing a device's name, host, port, OS and VNC kind, and reports
 * the result through DeviceListener. Callers set the listener, edit mode and device through the
 * setters before the view is built, because onCreateView reads editMode and device once to pick
 * the title and prefill the fields. Two groups of check boxes are made to act like radio groups in
 * onClick. The OK handler checks the text, maps the checked boxes to integer codes, and then
 * either changes the given device and calls onUpdate or calls onAdd with the raw values.
 */
package com.lormezo.manager.ui.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lormezo.resources.R;
import com.lormezo.manager.model.ListItem;
import com.lormezo.sdk.core.main.MainFragment;

public class DeviceDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Callbacks for the dialog's outcome: onAdd gets the port as the checked digit string, while
     * onUpdate gets the same ListItem instance passed to setDevice, already changed.
     */
    public interface DeviceListener {
        void onAdd(String name, String host, String port, int osType, int vncType);

        void onUpdate(ListItem item);

        void onCancel();
    }

    /**
     * Set through setListener; the OK and cancel paths both call it, so it must be set before the
     * user can click.
     */
    private DeviceListener listener;

    private boolean editMode = false;
    private ListItem device = null;

    private TextView titleView;
    private EditText nameEdit, ipEdit, portEdit;
    private CheckBox windowsCheck, linuxCheck, macCheck;
    private CheckBox linkCheck, otherCheck;
    private Button okButton, cancelButton;

    private View.OnClickListener clickListener;

    /**
     * Restores the add defaults: empty text fields, with Windows and LormeZo checked.
     */
    private void resetFields() {
        nameEdit.setText("");
        ipEdit.setText("");
        portEdit.setText("");

        windowsCheck.setChecked(true);
        linuxCheck.setChecked(false);
        macCheck.setChecked(false);

        linkCheck.setChecked(true);
        otherCheck.setChecked(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both window changes run before the layout is inflated, because requestFeature must be
        // called before content is added to the window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);

        View layout = inflater.inflate(R.layout.dialog_device, container);

        titleView = (TextView) layout.findViewById(R.id.title);
        nameEdit = (EditText) layout.findViewById(R.id.name_edit);
        ipEdit = (EditText) layout.findViewById(R.id.ip_edit);
        portEdit = (EditText) layout.findViewById(R.id.port_edit);

        windowsCheck = (CheckBox) layout.findViewById(R.id.check_os_windows);
        linuxCheck = (CheckBox) layout.findViewById(R.id.check_os_linux);
        macCheck = (CheckBox) layout.findViewById(R.id.check_os_mac);

        linkCheck = (CheckBox) layout.findViewById(R.id.check_type_link);
        otherCheck = (CheckBox) layout.findViewById(R.id.check_type_other);

        okButton = (Button) layout.findViewById(R.id.ok_device_btn);
        cancelButton = (Button) layout.findViewById(R.id.cancel_device_btn);

        windowsCheck.setOnClickListener(this);
        linuxCheck.setOnClickListener(this);
        macCheck.setOnClickListener(this);

        linkCheck.setOnClickListener(this);
        otherCheck.setOnClickListener(this);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Without a device, edit mode falls back to the add title and leaves the fields as the
        // layout defines them.
        if (editMode && device != null) {
            titleView.setText(getResources().getString(R.string.dialog_device_title_edit));

            nameEdit.setText(device.getName());
            ipEdit.setText(device.getHost());
            // getPort is numeric, so it is joined to an empty string to get text for the field.
            portEdit.setText("" + device.getPort());

            // OS type: 1 = Windows, 2 = Linux, 3 = Mac
            if (device.getOsType() == 1) {
                // Codes other than 1, 2 or 3 match no branch, so the boxes keep the checks the
                // layout gives them; the VNC pair below works the same way for codes other than 0
                // or 1.
                windowsCheck.setChecked(true);
                linuxCheck.setChecked(false);
                macCheck.setChecked(false);
            } else if (device.getOsType() == 2) {
                windowsCheck.setChecked(false);
                linuxCheck.setChecked(true);
                macCheck.setChecked(false);
            } else if (device.getOsType() == 3) {
                windowsCheck.setChecked(false);
                linuxCheck.setChecked(false);
                macCheck.setChecked(true);
            }

            // VNC type: 0 = LormeZo, 1 = other VNC
            if (device.getVncType() == 0) {
                linkCheck.setChecked(true);
                otherCheck.setChecked(false);
            } else if (device.getVncType() == 1) {
                linkCheck.setChecked(false);
                otherCheck.setChecked(true);
            }

        } else {
            titleView.setText(getResources().getString(R.string.dialog_device_title_add));
        }

        nameEdit.requestFocus();

        return layout;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setDevice(ListItem device) {
        this.device = device;
    }

    /**
     * The argument is stored as a DeviceListener, so MainFragment must implement that interface
     * for this to compile.
     */
    public void setListener(MainFragment listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Sets the window to full width and content height after the dialog exists; it is
            // skipped when the fragment has no dialog.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Any exception raised while handling a click is caught and dropped, so handling stops at
        // the failing step and the steps before it stay applied.
        try {
            // A CheckBox toggles itself before this listener runs, so each branch forces the
            // clicked box back on and clears its siblings. Clicking a box that is already checked
            // therefore leaves it checked, and one OS box is on after any click in this group.
            if (v.getId() == R.id.check_os_windows) {
                windowsCheck.setChecked(true);
                linuxCheck.setChecked(false);
                macCheck.setChecked(false);
            } else if (v.getId() == R.id.check_os_linux) {
                windowsCheck.setChecked(false);
                linuxCheck.setChecked(true);
                macCheck.setChecked(false);
            } else if (v.getId() == R.id.check_os_mac) {
                windowsCheck.setChecked(false);
                linuxCheck.setChecked(false);
                macCheck.setChecked(true);
            }

            // The two VNC boxes follow the same pattern.
            if (v.getId() == R.id.check_type_link) {
                linkCheck.setChecked(true);
                otherCheck.setChecked(false);
            } else if (v.getId() == R.id.check_type_other) {
                linkCheck.setChecked(false);
                otherCheck.setChecked(true);
            }

            if (v.getId() == R.id.ok_device_btn) {
                // The text is read into locals before resetFields clears the fields below.
                String name = nameEdit.getText().toString();
                String host = ipEdit.getText().toString();
                String port = portEdit.getText().toString();
                // Windows (1) and LormeZo (0) are the defaults. Linux gives 2 and takes precedence
                // over Mac, which gives 3. Other VNC gives 1.
                int osType = 1;
                int vncType = 0;

                if (linuxCheck.isChecked()) {
                    osType = 2;
                } else if (macCheck.isChecked()) {
                    osType = 3;
                }

                if (otherCheck.isChecked()) {
                    vncType = 1;
                }

                // Only emptiness and a port of at most nine digits are checked, so text made only
                // of spaces counts as filled. On failure the dialog stays open and the fields keep
                // their text.
                if (name.isEmpty() || host.isEmpty() || !port.matches("\\d{1,9}")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.empty_device_value), Toast.LENGTH_SHORT).show();
                } else {
                    // The fields are cleared before either callback runs. Unlike cancel, this path
                    // does not call dismiss.
                    resetFields();

                    if (editMode) {
                        // In edit mode the device object from setDevice is changed in place before
                        // onUpdate receives it.
                        device.setName(name);
                        device.setHost(host);
                        // parseInt cannot overflow here, because the regex allows at most nine
                        // digits, so the largest value is 999999999. No port range is checked, so
                        // "70000" is accepted and stored as 70000.
                        device.setPort(Integer.parseInt(port));
                        device.setOsType(osType);
                        device.setVncType(vncType);

                        listener.onUpdate(device);
                    } else {
                        listener.onAdd(name, host, port, osType, vncType);
                    }
                }
            } else if (v.getId() == R.id.cancel_device_btn) {
                // Cancel clears the fields, tells the listener and then closes the dialog, in that
                // order.
                resetFields();

                listener.onCancel();

                dismiss();
            }
        } catch (Exception e) {
        }
    }
}
