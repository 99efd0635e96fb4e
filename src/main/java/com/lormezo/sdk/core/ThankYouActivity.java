/*
 * Shows an HTML thank-you message whose string resource id comes from the html-string-extra intent
 * extra, defaulting to the promo text. The rate button opens this app's store listing, stores the
 * rated flag in the PREFERENCES_STORAGE file and closes the screen. The OK button only closes it.
 */
package com.lormezo.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lormezo.app.R;
import com.lormezo.sdk.core.util.RatingHelper;

public class ThankYouActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thank_you_layout);
        final Activity activity = this;

        final int resId = getIntent().getIntExtra("html-string-extra", R.string.thank_you_promo_html_string);

        WebView thankYouHtmlWebView = ((WebView)findViewById(R.id.thank_you_html_content));
        thankYouHtmlWebView.getSettings().setDefaultTextEncodingName("utf-8");
        thankYouHtmlWebView.loadDataWithBaseURL(null, getResources().getString(resId), "text/html", "utf-8", null);

        findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike ProHelper.openProPage, this tries no web-page fallback, and the rated
                // flag is saved only after startActivity returns.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + activity.getPackageName())));
                SharedPreferences.Editor editor = activity.getSharedPreferences("PREFERENCES_STORAGE", MODE_PRIVATE).edit();
                editor.putBoolean(RatingHelper.KEY_RATED, true);
                editor.commit();
                finish();
            }
        });

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
