/*
 * Shows a one-button dialog fragment whose confirm control is an image, in an untitled transparent
 * window. The title, message and click listener are copied into the views only when onCreateView
 * runs, so they must be set before the dialog is shown.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.lormezo.res.Resources2;

public class SingleButtonDialog extends DialogFragment {
    private TextView titleView, commentView;
    private ImageView okImage;
    /**
     * Both start as null, so setTitle and setMessage must each be called with a non-null value
     * before the dialog is shown, or the equals checks in onCreateView throw NullPointerException.
     * An empty string keeps the layout's own text.
     */
    private String title, message;

    private View.OnClickListener confirmListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(Resources2.layout.koino_dialog_single_button, container);

        okImage         = (ImageView) rootView.findViewById(Resources2.id.ok_onebutton);
        commentView     = (TextView) rootView.findViewById(Resources2.id.comment);
        titleView       = (TextView) rootView.findViewById(Resources2.id.title);

        // The click does not dismiss the dialog by itself, so the listener has to do it.
        okImage.setOnClickListener(confirmListener);

        if ( !message.equals("") ) {
            commentView.setText(message);
        }
        if ( !title.equals("") ) {
            titleView.setText(title);
        }

        return rootView;
    }

    public void setConfirmListener( View.OnClickListener confirmListener ) {
        this.confirmListener = confirmListener;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public void setMessage( String message ) {
        this.message = message;
    }

}
