/*
 * Shows a dialog for naming a new group or renaming an existing one, and reports the result
 * through GroupListener. Callers set it up with setEditMode, setName, setDevice and setListener
 * before the view is created, and onCreateView uses editMode and name to choose the title and
 * prefill the text. A text watcher shows or hides a guide label as the field becomes empty or
 * filled, and onClick passes the entered name on without checking it.
 */
package com.lormezo.manager.ui.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lormezo.resources.R;
import com.lormezo.manager.model.ListItem;
import com.lormezo.sdk.core.main.MainFragment;

public class GroupDialog extends DialogFragment implements View.OnClickListener {

    public interface GroupListener {
        void onAdd(String name);

        void onEdit(ListItem item);

        void onCancel();
    }

    private GroupListener listener;

    private boolean editMode = false;
    private ListItem device;
    /**
     * Prefill text for edit mode; an empty name makes onCreateView show the add title even when
     * editMode is true.
     */
    private String name = "";

    private TextView titleView, guideView;
    private EditText nameEdit;
    private Button okButton, cancelButton;

    private View.OnClickListener clickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);

        View layout = inflater.inflate(R.layout.dialog_group, container);

        titleView = (TextView) layout.findViewById(R.id.title);
        nameEdit = (EditText) layout.findViewById(R.id.group_name_edit);

        okButton = (Button) layout.findViewById(R.id.ok_group_btn);
        cancelButton = (Button) layout.findViewById(R.id.cancel_group_btn);

        guideView = (TextView) layout.findViewById(R.id.group_guide);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        if (editMode && !name.equals("")) {
            titleView.setText(getResources().getString(R.string.dialog_group_title_edit));
            nameEdit.setText(name);
            // The guide starts hidden because the field is prefilled. The watcher is not attached
            // yet, so this setText does not trigger it.
            guideView.setVisibility(View.GONE);
        } else {
            titleView.setText(getResources().getString(R.string.dialog_group_title_add));
        }

        // It is attached after any prefill, so only the user's typing and the clearing done in
        // onClick change the guide's visibility.
        nameEdit.addTextChangedListener(nameWatcher);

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
     * The argument is stored as a GroupListener, so MainFragment must implement that interface.
     */
    public void setListener(MainFragment listener) {
        this.listener = listener;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    // Shows the guide text only while the name field is empty
    TextWatcher nameWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 0) {
                guideView.setVisibility(View.VISIBLE);
            } else {
                guideView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Exceptions from either path are caught and dropped, leaving any earlier steps applied.
        try {
            if (v.getId() == R.id.ok_group_btn) {
                // The name is passed on as typed, even when empty. Clearing the field afterwards
                // fires the watcher, which shows the guide again.
                String name = nameEdit.getText().toString();
                nameEdit.setText("");
                this.name = "";

                // This branch tests editMode alone, unlike the title choice, so edit mode needs
                // setDevice to have been called. The device is renamed in place before onEdit gets
                // it.
                if (editMode) {
                    device.setName(name);

                    listener.onEdit(device);
                } else {
                    listener.onAdd(name);
                }
            } else if (v.getId() == R.id.cancel_group_btn) {
                nameEdit.setText("");
                this.name = "";

                listener.onCancel();

                dismiss();
            }
        } catch (Exception e) {
        }
    }
}
