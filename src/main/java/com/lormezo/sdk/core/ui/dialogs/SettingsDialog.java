/*
 * Lets the user pick image quality and encoding for the connection whose id is in
 * AppSettings.connectionId. onCreate builds both spinners, and their selection listeners hold the
 * current choices. onStart loads the stored connection record, selects its encoding and the
 * current AppSettings.qualityMode, and wires Save and Cancel. Save writes the choices to the
 * connection database, updates AppSettings.qualityMode and pushes encoding, JPEG quality, CopyRect
 * and color depth into the shared EncodingSettings before applying them. Cancel and outside taps
 * close the dialog without changing anything.
 */
package com.lormezo.sdk.core.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Spinner;

import com.lormezo.res.Resources2;
import com.lormezo.sdk.protocol.encoding.EncodingType;
import com.lormezo.sdk.protocol.client.EncodingSettings;
import com.lormezo.sdk.core.analytics.Analytics;
import com.lormezo.sdk.core.backend.database.ConnectionRecord;
import com.lormezo.sdk.core.backend.database.ConnectionsDbAdapter;
import com.lormezo.sdk.core.ui.spinners.CustomSpinner;
import com.lormezo.sdk.core.ui.spinners.EncodingSelectionListener;
import com.lormezo.sdk.core.ui.spinners.OptionAdapter;
import com.lormezo.sdk.core.ui.spinners.QualitySelectionListener;
import com.lormezo.sdk.core.ui.spinners.SpinnerOption;
import com.lormezo.sdk.core.util.AppSettings;

public class SettingsDialog extends Dialog {
  private Spinner qualitySpinner;
  private CustomSpinner encodingSpinner;

  private OptionAdapter qualityAdapter;
  private QualitySelectionListener qualityListener;
  private EncodingSettings settings;
  private Activity activity;
  private EncodingSelectionListener encodingListener;
  
  public SettingsDialog(Activity activity, EncodingSettings settings) {
    super(activity);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.activity = activity;
    setTitle(Resources2.StringIds.settings);
    this.settings = settings;
    // A tap outside the dialog closes it without saving, the same as Cancel.
    setCanceledOnTouchOutside(true);
  }

  private void saveSettings() {
    EncodingType encoder;
    // An encoding id that EncodingType does not know is logged and replaced by TIGHT, so saving
    // never stops on a bad spinner value.
    try {
      encoder = EncodingType.fromId(encodingListener.getEncoding());
    } catch (IllegalArgumentException e) {
      Log.e("EncodingType.byId()", "was id=" + encodingListener.getEncoding() + "; will id=" + EncodingType.TIGHT);
      encoder = EncodingType.TIGHT;
    }
    
    ConnectionsDbAdapter db = new ConnectionsDbAdapter(this.getContext());
    db.open();

    // The chosen encoding and quality are stored for the current connection, and onStart reads the
    // encoder back from this record the next time the dialog opens.
    db.updateEncoding(AppSettings.connectionId, encoder.getId(), true, qualityListener.getQuality().getId());

    db.close();

    AppSettings.qualityMode = qualityListener.getQuality();
    settings.setPreferredEncoding(encoder);
    // A quality that allows JPEG sends 6, and every other quality sends -6.
    settings.setJpegQuality(qualityListener.getQuality().isJpegAllowed() ? 6 : -6);
    settings.setCopyRectEnabled(true);
    settings.setColorDepth(qualityListener.getQuality().getColorDepth());
    // apply runs only after all four setters, so it works with the complete new set of values.
    settings.apply();

  }
  
  public void refreshQuality() {
    // The adapter exists only once onCreate has run, so a call made before the dialog was first
    // shown does nothing.
    if (qualityAdapter == null) {
      return;
    }
    // Pending quality selections are applied only when pro is unlocked or a trial is active;
    // otherwise the list is just redrawn.
    if (AppSettings.proUnlocked || AppSettings.proTrialActive) {
      qualityAdapter.applyPendingSelection();
    }
    qualityAdapter.notifyDataSetChanged();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(Resources2.Layouts.settings_dialog);

    Analytics.trackEvent("Settings", "Open/Tap", "Settings");
    
    qualitySpinner = (Spinner) findViewById(Resources2.Ids.bit_per_pixel_spinner);

    qualitySpinner.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          Log.d("SettingsDialog", "Clicked on Quality Spinner");
          Analytics.trackEvent("UX", "Open/Tap", "Image Quality");
        }

        // Returning false leaves the touch to the spinner, so it still opens its list; the
        // listener only records the tap.
        return false;
      }
    });

    qualityAdapter = new OptionAdapter(activity, android.R.layout.simple_spinner_item,
          SpinnerOption.createQualityOptions(activity.getResources()));
    qualityListener = new QualitySelectionListener();

    qualitySpinner.setAdapter(qualityAdapter);
    qualitySpinner.setOnItemSelectedListener(qualityListener);
    
    encodingSpinner = (CustomSpinner) findViewById(Resources2.Ids.choose_encoding_spinner);
    
    OptionAdapter adapter = new OptionAdapter(activity, android.R.layout.simple_spinner_item,
        SpinnerOption.createEncodingOptions(activity.getResources()));
    encodingSpinner.setAdapter(adapter);
    encodingListener = new EncodingSelectionListener();
    encodingSpinner.setOnItemSelectedListener(encodingListener);
  }

  @Override
  protected void onStart() {
    super.onStart();
    
    ConnectionsDbAdapter db = new ConnectionsDbAdapter(this.getContext());
    db.open();

    ConnectionRecord conn = db.getConnection(AppSettings.connectionId);

    db.close();
    
    
    int enc = conn.getEncoder();
    // The quality enum's ordinal is used directly as the spinner position, so the order of the
    // quality options has to match the enum order.
    qualitySpinner.setSelection(AppSettings.qualityMode.ordinal());
    
    EncodingType encoder = null;
    try {
      encoder = EncodingType.fromId(enc);
    } catch (IllegalArgumentException e) {
      Log.e("EncodingType.byId()", "was id=" + enc + "; will id=" + EncodingType.TIGHT);
      encoder = EncodingType.TIGHT;
    }
    
    // Positions 0 to 3 assume the order in which createEncodingOptions lists the options; an
    // encoding other than these four, such as ZLIB, leaves the spinner where it was.
    switch (encoder)
    {
      case TIGHT:
        encodingSpinner.setSelection(0);
        Analytics.trackEvent("Settings", "Start To Use", "Tight");
        break;
      case HEXTILE:
        encodingSpinner.setSelection(1);
        Analytics.trackEvent("Settings", "Start To Use", "Hextile");
        break;
      case ZRLE:
        encodingSpinner.setSelection(2);
        Analytics.trackEvent("Settings", "Start To Use", "ZRLE");
        break;
      case RAW_ENCODING:
        encodingSpinner.setSelection(3);
        Analytics.trackEvent("Settings", "Start To Use", "RAW");
        break;
    }
    
    // The buttons are wired on every start; each call replaces the previous listener, so a click
    // runs only once.
    findViewById(Resources2.Ids.settings_save).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Settings are saved before dismiss, so the database and EncodingSettings are up to date
        // when the dialog closes.
        saveSettings(); 
        dismiss();
      }
    });

    findViewById(Resources2.Ids.settings_cancel).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        dismiss();
      }
    });
  }
}
