/*
 * Shows a debug screen of checkboxes for toggling Branding feature flags at runtime. onCreate
 * inflates the preference XML, then initPreferences wires each checkbox to a Branding key and
 * seeds its checked state from Branding.getBoolean. When a checkbox is clicked, onPreferenceClick
 * matches its key against the same resource ids and writes the new value back with
 * Branding.setBoolean. The resource-id-to-Branding-key pairs are written out twice, once in
 * initPreferences and once in onPreferenceClick, so adding or renaming a flag means editing both
 * lists identically.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;

public class DebugBrandingSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    //---------------------------- Init --------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initPreferences, because findPreference only finds preferences after
        // this XML has been added.
        addPreferencesFromResource(R.xml.debug_branding_settings);
        initPreferences();
    }

    /**
     * The Branding key is not always the resource name without its prefix (the left menu key maps
     * to "filter_menu_enabled", user subscriptions to "active_subscription_view_enabled"), so copy
     * each pair exactly as written here into onPreferenceClick.
     */
    private void initPreferences() {
        initPreference(R.string.debug_bookmarks_enabled_key, "bookmarks_enabled");
        initPreference(R.string.debug_help_enabled_key, "help_enabled");
        initPreference(R.string.debug_deletion_mode_enabled_key, "deletion_mode_enabled");
        initPreference(R.string.debug_paypal_enabled_key, "paypal_enabled");
        initPreference(R.string.debug_registration_enabled_key, "registration_enabled");
        initPreference(R.string.debug_search_enabled_key, "search_enabled");
        initPreference(R.string.debug_sharing_enabled_key, "sharing_enabled");
        initPreference(R.string.debug_signing_enabled_key, "sign_in_enabled");
        initPreference(R.string.debug_voucher_enabled_key, "voucher_enabled");

        initPreference(R.string.debug_hotzone_highlighting_enabled_key, "reader_hotzone_highlighting_enabled");
        initPreference(R.string.debug_image_gallery_enabled_key, "reader_image_gallery_enabled");
        initPreference(R.string.debug_left_menu_enabled_key, "filter_menu_enabled");
        initPreference(R.string.debug_page_numbers_enabled_key, "reader_page_numbers_enabled");
        initPreference(R.string.debug_sharing_email_enabled_key, "sharing_email_enabled");
        initPreference(R.string.debug_sharing_facebook_enabled_key, "sharing_facebook_enabled");

        initPreference(R.string.debug_user_subscriptions_enabled_key, "active_subscription_view_enabled");
        initPreference(R.string.debug_reader_orientation_landscape_enabled_key, "reader_orientation_landscape_enabled");
        initPreference(R.string.debug_reader_orientation_portrait_enabled_key, "reader_orientation_portrait_enabled");
        initPreference(R.string.debug_selectable_text_mode_enabled_key, "reader_selectable_text_mode_enabled");
        initPreference(R.string.debug_swipeable_image_gallery_enabled_key, "reader_image_gallery_swipeable_enabled");
        initPreference(R.string.debug_search_highlighting_enabled_key, "reader_search_highlighting_enabled");
    }


    //---------------------------- Preference view handling ------------------------------------------------------------

    private void initPreference(int resId, String brandingKey) {
        String key = getString(resId);
        // Every key passed in must name a CheckBoxPreference in the XML, because the cast fails
        // for any other preference type.
        CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
        // A key missing from the XML is skipped, so that checkbox gets no listener and is never
        // synced.
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
            // This replaces whatever state the checkbox restored on its own, so the screen always
            // opens showing the current Branding values.
            pref.setChecked(Branding.getBoolean(brandingKey));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A CheckBoxPreference toggles itself before its click listener is called, so this reads
        // the state the user just chose.
        boolean isChecked = ((CheckBoxPreference) preference).isChecked();

        // Compares the key strings one by one. A preference whose key matches none of these ids is
        // ignored and Branding stays unchanged.
        if (keyEquals(preference, R.string.debug_bookmarks_enabled_key)) {
            setBranding("bookmarks_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_help_enabled_key)) {
            setBranding("help_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_deletion_mode_enabled_key)) {
            setBranding("deletion_mode_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_paypal_enabled_key)) {
            setBranding("paypal_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_registration_enabled_key)) {
            setBranding("registration_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_search_enabled_key)) {
            setBranding("search_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_sharing_enabled_key)) {
            setBranding("sharing_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_signing_enabled_key)) {
            setBranding("sign_in_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_voucher_enabled_key)) {
            setBranding("voucher_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_hotzone_highlighting_enabled_key)) {
            setBranding("reader_hotzone_highlighting_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_image_gallery_enabled_key)) {
            setBranding("reader_image_gallery_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_left_menu_enabled_key)) {
            setBranding("filter_menu_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_page_numbers_enabled_key)) {
            setBranding("reader_page_numbers_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_sharing_email_enabled_key)) {
            setBranding("sharing_email_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_sharing_facebook_enabled_key)) {
            setBranding("sharing_facebook_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_user_subscriptions_enabled_key)) {
            setBranding("active_subscription_view_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_reader_orientation_landscape_enabled_key)) {
            setBranding("reader_orientation_landscape_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_reader_orientation_portrait_enabled_key)) {
            setBranding("reader_orientation_portrait_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_selectable_text_mode_enabled_key)) {
            setBranding("reader_selectable_text_mode_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_swipeable_image_gallery_enabled_key)) {
            setBranding("reader_image_gallery_swipeable_enabled", isChecked);
        } else if (keyEquals(preference, R.string.debug_search_highlighting_enabled_key)) {
            setBranding("reader_search_highlighting_enabled", isChecked);
        }

        // False marks the click as not consumed, so the framework's usual click handling continues
        // after Branding is updated.
        return false;
    }

    private void setBranding(String key, boolean checked) {
        Branding.setBoolean(key, checked);
    }

    private boolean keyEquals(Preference preference, int resId) {
        String key = preference.getKey();
        // A preference with no key never matches, instead of throwing inside equals.
        return key != null && key.equals(getString(resId));
    }
}
