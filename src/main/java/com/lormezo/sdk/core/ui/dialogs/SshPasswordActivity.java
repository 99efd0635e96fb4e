/*
 * Shows a password prompt for an SSH tunnel as its own activity and answers through a local
 * broadcast with the "request-password-action" action. Submit sends the cancel flag false plus the
 * typed password; Cancel sends the cancel flag true with no password. Both buttons finish the
 * activity after sending, and the back key goes through Cancel, so each way of leaving the prompt
 * sends an answer.
 */
package com.lormezo.sdk.core.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lormezo.res.Resources2;

public class SshPasswordActivity extends Activity {
  /**
   * Set to this activity in onCreate and used by submitPassword and the keyboard runnables to
   * reach the input method service.
   */
  private Context context;

  private void submitPassword() {
    final String pass = ((EditText) findViewById(Resources2.Ids.password_text)).getText().toString();
    InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is hidden before finish, so it does not stay over the screen underneath.
    imm.hideSoftInputFromWindow(findViewById(Resources2.Ids.password_text).getWindowToken(), 0);
    
    Intent setPasswordIntent = new Intent("request-password-action");
    // Restricting the intent to this app's package keeps the password from going to receivers in
    // other apps.
    setPasswordIntent.setPackage(getPackageName());
    // Receivers can check the cancel flag first; when it is false, the password extra holds the
    // typed text, which may be empty.
    setPasswordIntent.putExtra("cancel-password-extra", false);
    setPasswordIntent.putExtra("received-password-extra", pass);
    // LocalBroadcastManager delivers only to receivers registered in this app's process.
    LocalBroadcastManager.getInstance(this).sendBroadcast(setPasswordIntent);
    this.finish();
  }
  
  /**
   * The back key answers as Cancel does, so the tunnel that waits for the answer gets one.
   */
  @Override
  public void onBackPressed() {
    findViewById(Resources2.Ids.password_cancel).performClick();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The window feature has to be requested before setContentView, which is why this line comes
    // first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(Resources2.Layouts.ssh_password_dialog);
    // A tap outside would close the prompt with no answer, so it stays until answered.
    setFinishOnTouchOutside(false);
    
    ((TextView) findViewById(Resources2.Ids.info_text)).setText(Resources2.StringIds.type_your_password_below);
    ((TextView) findViewById(Resources2.Ids.info_text)).setTextColor(Color.GRAY);

    ((Button) findViewById(Resources2.Ids.password_submit)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        submitPassword();
      }
    });

    ((Button) findViewById(Resources2.Ids.password_cancel)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent setPasswordIntent = new Intent("request-password-action");
        setPasswordIntent.setPackage(getPackageName());
        // The cancel answer carries no password extra, only the flag.
        setPasswordIntent.putExtra("cancel-password-extra", true);
        LocalBroadcastManager.getInstance(SshPasswordActivity.this).sendBroadcast(setPasswordIntent);
        SshPasswordActivity.this.finish();
      }
    });

    // Assigned after the listeners are attached but before any click or focus event can run, so
    // none of them sees a null context.
    context = this;
    
    final EditText passwordText = (EditText) findViewById(Resources2.Ids.password_text);
    // Show the keyboard while the password field has focus, hide it otherwise
    passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && passwordText.isEnabled() && passwordText.isFocusable()) {
          Runnable showKeyboard = new Runnable() {
            public void run() {
              InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.showSoftInput(passwordText, InputMethodManager.SHOW_IMPLICIT);
            }
          };
          
          // Posting defers the keyboard call until the focus change has been handled on the UI
          // thread.
          passwordText.post(showKeyboard);
        } else {
          Runnable hideKeyboard = new Runnable() {
            public void run() {
              InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
            }
          };
          
          passwordText.post(hideKeyboard);
        }
      }
    });
    
  }
}
