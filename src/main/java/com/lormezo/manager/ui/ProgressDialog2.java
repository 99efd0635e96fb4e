/*
 * Shows a modal progress dialog with a message and an optional cancel button, in a transparent
 * window with no title. Back presses are ignored and setCancelable(false) blocks outside touches,
 * so the cancel button is the only built-in way to close it.
 */
package com.lormezo.manager.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lormezo.res.Resources2;

public class ProgressDialog2 extends Dialog {

    private Button                  cancelButton;
    private TextView                titleView;
    private String                  message;
    private int                     cancelVisibility;
    /**
     * Default click action: cancel() fires any registered OnCancelListener and then dismisses the
     * dialog.
     */
    private android.view.View.OnClickListener cancelListener = v -> cancel();

    private final String logTag = "Tracer";

    @Override
    public void onBackPressed() {
        // do nothing.
    }

    /**
     * cancelVisibility is passed straight to setVisibility, so it must be View.VISIBLE,
     * View.INVISIBLE or View.GONE.
     */
    public ProgressDialog2(Context context, String message, int cancelVisibility) {
        super(context);

        this.message          = message;
        this.cancelVisibility = cancelVisibility;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Log.d(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(Resources2.layout.default_progress);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        titleView = (TextView) findViewById(Resources2.id.default_progress_title);
        cancelButton = (Button) findViewById(Resources2.id.default_cancelButton);
        cancelButton.setOnClickListener(cancelListener);
        cancelButton.setVisibility(cancelVisibility);
        titleView.setText(message);

        setCancelable(false);
    }
}
