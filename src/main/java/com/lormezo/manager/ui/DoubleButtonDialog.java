/*
 * Shows a two-button dialog fragment in an untitled, transparent window. The title, message and
 * button labels are filled in only where a non-empty string was set; otherwise the layout's own
 * text stays. Listeners and strings are copied into the views only when onCreateView runs, so
 * setters must be called before the dialog is shown, and later calls do not change views already
 * built.
 */
package com.lormezo.manager.ui;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lormezo.res.Resources2;

public class DoubleButtonDialog extends DialogFragment {
    private TextView titleView, commentView;
    private Button confirmButton, cancelButton;
    /**
     * Empty strings mean "keep the layout default"; a null passed to setTitle or setMessage throws
     * NullPointerException at the equals checks below.
     */
    private String title = "", message = "", confirmText = "", cancelText = "";

    private View.OnClickListener confirmListener, cancelListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is added, which is why this comes ahead
        // of inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(Resources2.layout.koino_dialog_double_button, container);

        commentView     = (TextView) rootView.findViewById(Resources2.id.comment);
        titleView       = (TextView) rootView.findViewById(Resources2.id.title);

        confirmButton = (Button) rootView.findViewById(Resources2.id.ok_twobutton);
        cancelButton = (Button) rootView.findViewById(Resources2.id.cancel_twobutton);

        // Clicks do not dismiss the dialog by themselves, so the supplied listener has to do it. A
        // null listener leaves the button doing nothing.
        confirmButton.setOnClickListener(confirmListener);
        cancelButton.setOnClickListener(cancelListener);

        if ( !title.equals("") ) {
            titleView.setText(title);
        }
        if ( !message.equals("") ) {
            commentView.setText(message);
        }
        if ( !confirmText.equals("") ) {
            confirmButton.setText(confirmText);
        }
        if ( !cancelText.equals("") ) {
            cancelButton.setText(cancelText);
        }

        return rootView;
    }

    public void setConfirmListener( View.OnClickListener confirmListener ) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public void setMessage( String message ) {
        this.message = message;
    }

}
