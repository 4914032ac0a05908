/*
 * Builds the right-hand menu and decides which of its buttons show. Visibilities come from
 * branding flags, the database's external-link check and the subscription rule. Only after that
 * does the first visible icon button get a top divider, because that step reads the visibilities
 * just set. The sign-in button text follows the stored login state on every resume.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.IconButton;

public class RightMenuFragment extends Fragment {

    /**
     * Root of the inflated layout that every lookup searches, so onCreateView must set it before
     * any other method runs.
     */
    private View mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.right_menu_fragment, container, false);

        applyBrandingSettings();
        // Must follow applyBrandingSettings, which sets the visibilities this step reads.
        handleTopDividerVisibility();

        return mLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Branding.getVisibilityForBoolean turns each named flag into the visibility constant for one
     * button.
     */
    private void applyBrandingSettings() {
        handleImprintButtonVisibility();
        setVisibility(mLayout.findViewById(R.id.right_menu_subscription_button), getSubscriptionButtonVisibility());
        setVisibility(mLayout.findViewById(R.id.right_menu_restore_button), Branding.getVisibilityForBoolean("restore_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_help_button), Branding.getVisibilityForBoolean("help_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_signing_button), Branding.getVisibilityForBoolean("sign_in_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_voucher_button), Branding.getVisibilityForBoolean("voucher_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_sharing_button), Branding.getVisibilityForBoolean("sharing_enabled"));
        setVisibility(mLayout.findViewById(R.id.right_menu_static_html_button), Branding.getVisibilityForBoolean("static_html_enabled"));
    }

    /**
     * Public, so callers can re-check the imprint button after creation, since it depends on
     * database content rather than branding.
     */
    public void handleImprintButtonVisibility() {
        setVisibility(mLayout.findViewById(R.id.right_menu_imprint_button), getImprintButtonVisibility());
    }

    private int getImprintButtonVisibility() {
        return DatabaseHelper.hasExternalLinks() ? View.VISIBLE : View.GONE;
    }

    private int getSubscriptionButtonVisibility() {
        if (Branding.shouldShowSubscriptionButton()) {
            return View.VISIBLE;
        } else {
            return View.GONE;
        }
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * Only the first visible IconButton in child order gets a divider, and the loop then stops.
     * Other child types are skipped, and if none is visible no divider is shown. Example: with
     * children A hidden, B visible and C visible, only B gets it.
     */
    private void handleTopDividerVisibility() {
        LinearLayout buttonContainer = (LinearLayout) mLayout.findViewById(R.id.right_menu_button_container);

        IconButton iconButton;
        for (int i = 0; i < buttonContainer.getChildCount(); i++) {
            View child = buttonContainer.getChildAt(i);
            if (child instanceof IconButton) {
                iconButton = (IconButton) child;
                if (iconButton.getVisibility() == View.VISIBLE) {
                    iconButton.showTopDivider();
                    return;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLoginButtonText();
    }

    /**
     * Public, so the text can be refreshed outside onResume once the login state changes.
     */
    public void refreshLoginButtonText() {
        IconButton loginButton = (IconButton) mLayout.findViewById(R.id.right_menu_signing_button);
        String buttonText = getString(PreferencesHelper.isUserLoggedIn() ? R.string.button_text_logout : R.string.button_text_login_and_register);
        loginButton.setText(buttonText);
    }
}
