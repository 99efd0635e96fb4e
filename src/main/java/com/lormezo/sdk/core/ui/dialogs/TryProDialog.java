/*
 * Offers a demo or a pro purchase, with a title, text and buttons that depend on a suggestion
 * type. onCreate replaces the type given to the constructor with one chosen from the
 * AppSettings.keepAwake and AppSettings.cursorVisible flags. Try it and Continue switch the
 * session to ZLIB encoding, apply and flush it, and mark the demo active. Try it also stores the
 * demo start time and sets cursorVisible, so the next showing picks the in-progress type. Buy
 * opens the pro page, and Cancel marks the demo as declined.
 */
package com.lormezo.sdk.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lormezo.res.Resources2;
import com.lormezo.sdk.core.analytics.Analytics;
import com.lormezo.sdk.core.billing.ProHelper;
import com.lormezo.sdk.core.backend.session.SessionThread;
import com.lormezo.sdk.core.util.AppSettings;
import com.lormezo.sdk.protocol.encoding.EncodingType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TryProDialog extends Dialog {
  private ProSuggestionType type;
  private boolean suggestionShown = false;
  /**
   * The session whose client settings the Try it and Continue buttons change and flush.
   */
  private final SessionThread session;
  
  /**
   * Each type carries a title resource, a text resource and the label sent with the analytics
   * event.
   */
  public static enum ProSuggestionType {
    TYPE_TRY_DEMO(Resources2.StringIds.try_demo_title, Resources2.StringIds.try_demo_text, "Try Demo suggestion"),
    TYPE_DEMO_PROGRESS(Resources2.StringIds.demo_in_progress_title, Resources2.StringIds.demo_in_progress_text, "Demo in progress"),
    TYPE_DEMO_FINISHED(Resources2.StringIds.demo_is_finished_title, Resources2.StringIds.demo_is_finished_text, "Demo is expired");

    private int titleRes, textRes;
    private String label;

    ProSuggestionType(int titleRes, int text2Res, String label) {
      this.titleRes = titleRes;
      this.textRes = text2Res;
      this.label = label;
    }

    public int getTitle() {
      return titleRes;
    }

    public int getText2() {
      return textRes;
    }

    public String getLabel() {
      return label;
    }
  }

  public TryProDialog(Context context, ProSuggestionType type, SessionThread session) {
    super(context);
    suggestionShown = false;
    this.type = type;
    this.session = session;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(Resources2.Layouts.try_low_dialog);

    // keepAwake takes precedence over cursorVisible, and one of the three branches always runs, so
    // the constructor's type is always replaced.
    if (AppSettings.keepAwake) {
      type = ProSuggestionType.TYPE_DEMO_FINISHED;
    } else if (AppSettings.cursorVisible) {
      type = ProSuggestionType.TYPE_DEMO_PROGRESS;
    } else {
      type = ProSuggestionType.TYPE_TRY_DEMO;
    }

    Analytics.trackEvent("PRO Suggestion", "Quality Suggestion", "Try PRO dialog is shown: " + type.getLabel());

    ((TextView)findViewById(Resources2.Ids.dialog_title)).setText(type.getTitle());
    ((TextView)findViewById(Resources2.Ids.dialog_textview)).setText(type.getText2());

    // Each type shows exactly two of the four buttons and hides the other two.
    switch (type) {
      case TYPE_TRY_DEMO:
        findViewById(Resources2.Ids.try_it_button).setVisibility(View.VISIBLE);
        findViewById(Resources2.Ids.buy_pro_button).setVisibility(View.VISIBLE);
        findViewById(Resources2.Ids.continue_demo_button).setVisibility(View.GONE);
        findViewById(Resources2.Ids.cancel_button).setVisibility(View.GONE);
        break;
      case TYPE_DEMO_PROGRESS:
        findViewById(Resources2.Ids.try_it_button).setVisibility(View.GONE);
        findViewById(Resources2.Ids.buy_pro_button).setVisibility(View.VISIBLE);
        findViewById(Resources2.Ids.continue_demo_button).setVisibility(View.VISIBLE);
        findViewById(Resources2.Ids.cancel_button).setVisibility(View.GONE);
        // The demo ends one day after it was accepted
        SharedPreferences settings = getContext().getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE);
        // If no start time is stored, the current time is used, so the end shown is 24 hours from
        // now; 24*60*60*1000 is 86,400,000 ms, which fits in an int.
        Date finishDate = new Date(settings.getLong("accepted-demo-start-timestamp", System.currentTimeMillis()) + 24*60*60*1000);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String text = ((TextView)findViewById(Resources2.Ids.dialog_textview)).getText().toString();
        // The text resource is expected to contain a |date| placeholder; if it has none, the text
        // stays as it is.
        text = text.replace("|date|", df.format(finishDate));
        ((TextView)findViewById(Resources2.Ids.dialog_textview)).setText(text);
        break;
      case TYPE_DEMO_FINISHED:
        findViewById(Resources2.Ids.try_it_button).setVisibility(View.GONE);
        findViewById(Resources2.Ids.buy_pro_button).setVisibility(View.VISIBLE);
        findViewById(Resources2.Ids.continue_demo_button).setVisibility(View.GONE);
        findViewById(Resources2.Ids.cancel_button).setVisibility(View.VISIBLE);
        break;
    }


    findViewById(Resources2.Ids.try_it_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Analytics.trackEvent("PRO Suggestion", "Quality Suggestion", "Try it pressed");

        // The new encoding is applied to the client settings and then flushed to the session, in
        // that order, so it takes effect straight away.
        session.getClientSettings().setPreferredEncoding(EncodingType.ZLIB);
        session.getClientSettings().apply();
        session.flush();

        AppSettings.demoModeActive = true;
        AppSettings.demoDeclined = false;

        SharedPreferences settings = getContext().getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean("suggest-low-demo", true);
        // This timestamp is what the in-progress case reads back to work out the end date it
        // shows.
        prefsEditor.putLong("accepted-demo-start-timestamp", Calendar.getInstance(Locale.getDefault()).getTimeInMillis());
        // commit writes synchronously, so the preferences are saved before the dialog closes.
        prefsEditor.commit();

        // Setting this flag makes the next showing pick the in-progress type, unless keepAwake is
        // set.
        AppSettings.cursorVisible = true;
        TryProDialog.this.dismiss();
      }
    });

    findViewById(Resources2.Ids.buy_pro_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Analytics.trackEvent("PRO Suggestion", "Quality Suggestion", "Buy PRO pressed");
        Analytics.trackEvent("Billing", "Open/Tap", "Go to PRO page from Demo dialog");
        ProHelper.openProPage(getContext());

        TryProDialog.this.dismiss();
      }
    });
    // Continue does not touch the stored start time, so the demo keeps its original end date.
    findViewById(Resources2.Ids.continue_demo_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Analytics.trackEvent("PRO Suggestion", "Quality Suggestion", "Continue Demo pressed");
        session.getClientSettings().setPreferredEncoding(EncodingType.ZLIB);
        session.getClientSettings().apply();
        session.flush();

        AppSettings.demoModeActive = true;
        AppSettings.demoDeclined = false;
        TryProDialog.this.dismiss();
      }
    });

    findViewById(Resources2.Ids.cancel_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Analytics.trackEvent("PRO Suggestion", "Quality Suggestion", "Cancel pressed");
        // Cancel is visible only in the finished state; it turns the demo off and records that it
        // was declined.
        AppSettings.demoModeActive = false;
        AppSettings.demoDeclined = true;
        TryProDialog.this.dismiss();
      }
    });
  }
}
