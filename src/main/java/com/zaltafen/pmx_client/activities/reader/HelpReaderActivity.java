/*
 * Shows the reader help layout full-screen in reader orientation with black status and navigation
 * bars, then hides the help entries for features that branding settings turn off. Most entries
 * take their visibility straight from Branding helpers. The purchase entry is mapped here from
 * isInAppPurchaseEnabled.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseActivity;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;

/**
 * Shows the help screen of the reader, hiding the entries of features which are disabled by the branding.
 *
 *
 */
public class HelpReaderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //remove notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        UiUtils.setStatusAndNavigationBarColorIfAboveKitkat(this, Color.BLACK);

        UiUtils.applyReaderScreenOrientation(this);

        // Must precede applyBrandingSettings, which looks up the entries in this layout.
        setContentView(R.layout.help_reader_layout);

        applyBrandingSettings();
    }

    private void applyBrandingSettings() {
        // The bookmarks entry depends on two branding keys, bookmarks_enabled and
        // filter_menu_enabled, passed together to the combined helper.
        setVisibility(findViewById(R.id.help_reader_bookmarks), Branding.getVisibilityForBooleanAnd("bookmarks_enabled", "filter_menu_enabled"));
        setVisibility(findViewById(R.id.help_reader_image_gallery), Branding.getVisibilityForBoolean("reader_image_gallery_enabled"));
        setVisibility(findViewById(R.id.help_reader_search), Branding.getVisibilityForBoolean("search_enabled"));
        setVisibility(findViewById(R.id.help_reader_sharing), Branding.getVisibilityForBoolean("sharing_enabled"));
        // Visible when in-app purchase is enabled, otherwise GONE, so the entry takes no space.
        setVisibility(findViewById(R.id.help_reader_purchase), (Branding.isInAppPurchaseEnabled()? View.VISIBLE : View.GONE));
    }

    /**
     * If an id is not in the layout, findViewById returns null and this call throws
     * NullPointerException.
     */
    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * Public onClick handler for the layout's close control.
     */
    public void onClickCloseHelp(View v) {
        finish();
    }
}
