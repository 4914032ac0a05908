/*
 * Builds its whole layout in code: the HTML string in a padded TextView inside a ScrollView.
 */
package com.zaltafen.pmx_client.mvpviews.lockscreeninfo;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;

/**
 * Answers the frequent questions about free reading, from the lock screen: a scrolling text of
 * R.string.lock_screen_faq (HTML).
 */
public class LockScreenFAQActivity extends BaseActivity {

    private static final int PADDING_DP = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Converts 16 dp to pixels, e.g. 32 px at density 2.0; the cast truncates, so density 1.5
        // gives 24.
        final int padding = (int) (PADDING_DP * getResources().getDisplayMetrics().density);
        final TextView faqText = new TextView(this);
        faqText.setPadding(padding, padding, padding, padding);
        faqText.setText(Html.fromHtml(getString(R.string.lock_screen_faq)));
        // Makes the links in the HTML answers clickable; without it they are shown but do not
        // react to taps.
        faqText.setMovementMethod(LinkMovementMethod.getInstance());

        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(faqText);
        setContentView(scrollView);
    }
}
