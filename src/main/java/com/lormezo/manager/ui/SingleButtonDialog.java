package com.lormezo.manager.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.b.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormezo.res.Resources2;

public class SingleButtonDialog extends l {
    private TextView titleView, commentView;
    private ImageView okImage;
    private String title, message;

    private View.OnClickListener confirmListener;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        b().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        b().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        super.a(savedInstanceState);
        View rootView = inflater.inflate(Resources2.layout.koino_dialog_single_button, container);

        okImage         = (ImageView) rootView.findViewById(Resources2.id.ok_onebutton);
        commentView     = (TextView) rootView.findViewById(Resources2.id.comment);
        titleView       = (TextView) rootView.findViewById(Resources2.id.title);

        okImage.setOnClickListener(confirmListener);

        if ( !message.equals("") ) {
            commentView.setText(message);
        }
        if ( !title.equals("") ) {
            titleView.setText(title);
        }

        return rootView;
    }

    public void setConfirmListener( View.OnClickListener _confirmListener ) {
        confirmListener = _confirmListener;
    }

    public void setTitle( String _title ) {
        title = _title;
    }

    public void setMessage( String _message ) {
        message = _message;
    }

}
