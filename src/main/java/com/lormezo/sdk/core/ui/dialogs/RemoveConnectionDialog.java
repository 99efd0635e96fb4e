/*
 * Asks the user to confirm removing a saved connection, showing its address and port. After
 * dismiss, the caller reads getResult and gets REMOVE or CANCEL.
 */
package com.lormezo.sdk.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lormezo.res.Resources2;

public class RemoveConnectionDialog extends Dialog {
  private String connectionAddress;
  private int port;
  private int result;
  
  public static final int REMOVE = 43;
  public static final int CANCEL = 45;
  
  public RemoveConnectionDialog(Context context, String connectionAddress, int port) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    this.connectionAddress = connectionAddress;
    this.port = port;
  }

  public int getResult() {
    return result;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(Resources2.Layouts.remove_connection_dialog);
    
    findViewById(Resources2.Ids.remove_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // REMOVE is set only by this button; every other way of closing the dialog leaves the
        // CANCEL that onStart preset.
        result = REMOVE;
        dismiss();
      }
    });

    findViewById(Resources2.Ids.cancel_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        result = CANCEL;
        dismiss();
      }
    });
    
    String details = connectionAddress;
    // An address without a colon gets the port appended, so "myhost" with port 5900 shows as
    // "myhost::5900"; an address that already contains a colon is shown unchanged and the port is
    // left out.
    if (!details.contains(":")) {
      details = details + "::" + port;
    }
    ((TextView) findViewById(Resources2.Ids.remove_connection_details_text)).setText(details);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Presetting CANCEL on each show means a back press or outside tap reads as a cancel.
    result = CANCEL;
  }
}
