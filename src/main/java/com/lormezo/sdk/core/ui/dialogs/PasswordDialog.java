/*
 * Shows a borderless password prompt, puts the typed password into the shared AppSettings.password
 * field, and remembers whether the save checkbox was ticked. After the dialog closes, the caller
 * reads isSubmitted and isPasswordSaved to tell a submit from a cancel. onCreate fills the info
 * line from ConnectionListActivity.lastMessage and then clears that message, so a message is shown
 * on one opening only. onStart resets the submit flag, so only a submit made during the current
 * showing counts.
 */
package com.lormezo.sdk.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lormezo.res.Resources2;
import com.lormezo.sdk.core.ConnectionListActivity;
import com.lormezo.sdk.core.util.AppSettings;

public class PasswordDialog extends Dialog
{
  private boolean submitted;
  private boolean passwordSaved = false;
  
  public PasswordDialog(Context context) {
    super(context);
    // The window feature has to be requested before any content is set, and onCreate sets content,
    // so the request is made here in the constructor.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  private void submitPassword() {
    // Both the text and the checkbox are read before dismiss, while the views still hold what the
    // user entered.
    final String pass = ((EditText) findViewById(Resources2.Ids.password_text)).getText().toString();
    passwordSaved = ((CheckBox) findViewById(Resources2.Ids.password_save_checkbox)).isChecked();
    // The password goes into a static field that other code reads, not into a return value, so it
    // stays there after the dialog is gone.
    AppSettings.password = pass;
    submitted = true;
    // The keyboard is hidden using the password field's window token before dismiss, so it does
    // not stay on screen over the next window.
    InputMethodManager imm=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(findViewById(Resources2.Ids.password_text).getWindowToken(), 0);
    dismiss();
  }
  
  public boolean isSubmitted() {
    return submitted;
  }
  
  public boolean isPasswordSaved() {
    return passwordSaved;
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    // Cleared on every show and never set by cancel, so a dialog cancelled after an earlier
    // submit reports false.
    submitted = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(Resources2.Layouts.password_dialog);
    
    // An empty message gives the default prompt in gray, and any other message is shown in green;
    // a null message takes the else branch.
    if ("".equals(ConnectionListActivity.lastMessage)) {
      ((TextView) findViewById(Resources2.Ids.info_text)).setText(Resources2.StringIds.type_your_password_below);
      ((TextView) findViewById(Resources2.Ids.info_text)).setTextColor(Color.GRAY);
    } else {
      ((TextView) findViewById(Resources2.Ids.info_text)).setText(ConnectionListActivity.lastMessage);
      ((TextView) findViewById(Resources2.Ids.info_text)).setTextColor(Color.GREEN);
    }
    // Clearing the message here means the next opening shows the default prompt unless new text is
    // set in the meantime.
    ConnectionListActivity.lastMessage = "";

    ((Button) findViewById(Resources2.Ids.password_submit)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        submitPassword();
      }
    });

    ((Button) findViewById(Resources2.Ids.password_cancel)).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Cancel only dismisses, so submitted stays false and passwordSaved keeps whatever value
        // it had before.
        dismiss();
      }
    });

    final EditText passwordText = (EditText) findViewById(Resources2.Ids.password_text);
    
    // Show the keyboard while the password field has focus, hide it otherwise
    passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        // The field must also be enabled and focusable before the keyboard is asked for; any other
        // focus change hides it.
        if (hasFocus && passwordText.isEnabled() && passwordText.isFocusable()) {
          Runnable showKeyboard = new Runnable() {
            public void run() {
              InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.showSoftInput(passwordText, InputMethodManager.SHOW_IMPLICIT);
            }
          };
          
          // Posting to the field defers the keyboard call until the focus change has been handled
          // on the UI thread.
          passwordText.post(showKeyboard);
        } else {
          Runnable hideKeyboard = new Runnable() {
            public void run() {
              InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
            }
          };
          
          passwordText.post(hideKeyboard);
        }
      }
    });
    
  }
}
