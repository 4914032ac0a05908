/*
 * Shows a cover's description as HTML in a WebView, styled with the app's dialog text and
 * background colours. The description travels as a fragment argument set by
 * instantiateWithDescription, is read back in onCreate and is loaded when the view is created. A
 * null or empty description leaves the WebView unloaded.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zaltafen.pmx_client.R;

public class CoverDescriptionFragment extends Fragment {

    private WebView mDescriptionView;
    public static final String BUNDLE_KEY_EXTRA_DESCRIPTION = "bundle_key_extra_cover_description";
    private String mDescription;

    public static CoverDescriptionFragment instantiateWithDescription(Context context, String description) {
        final CoverDescriptionFragment coverDescriptionFragment = (CoverDescriptionFragment) instantiate(context,
                CoverDescriptionFragment.class.getName());
        // The instance is retained across configuration changes, so mDescription keeps its value
        // without the arguments being read again.
        coverDescriptionFragment.setRetainInstance(true);
        final Bundle arguments = new Bundle();
        arguments.putString(BUNDLE_KEY_EXTRA_DESCRIPTION, description);
        coverDescriptionFragment.setArguments(arguments);
        return coverDescriptionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    private void initArguments() {
        Bundle arguments = getArguments();
        // With no arguments, mDescription stays null, and setDescriptionText then loads nothing.
        if (arguments != null) {
            mDescription = arguments.getString(BUNDLE_KEY_EXTRA_DESCRIPTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_fragment_layout, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        mDescriptionView = (WebView) view.findViewById(R.id.description_text);
        setDescriptionText();
    }

    private void setDescriptionText() {
        if (!TextUtils.isEmpty(mDescription)) {
            mDescriptionView.loadDataWithBaseURL(null, getDescriptionAsHtml(), "text/html", "utf-8", null);
        }
    }

    private String getDescriptionAsHtml() {
        // Colour ints are ARGB, so the first two hex characters are the alpha byte and
        // substring(2) drops them; for example, 0xFF333333 gives "ff333333" and then "#333333".
        String textColorString = Integer.toHexString(getResources().getColor(R.color.dialog_text));
        String backgroundColorString = Integer.toHexString(getResources().getColor(R.color.dialog_background));
        String textColor = "#" + textColorString.substring(2, textColorString.length());
        String backgroundColor = "#" + backgroundColorString.substring(2, backgroundColorString.length());
        // The description is inserted without escaping, so any markup it contains is rendered as
        // HTML inside the styled body.
        return "<html><head>" +
                "<style type=\"text/css\">html, body { " +
                "font-family: \"Roboto-Light\", Roboto, sans-serif; " +
                "color: " + textColor + "; " +
                "background: " + backgroundColor + "; }</style>" +
                "<meta charset=\"utf-8\">" +
                "</head><body>" + mDescription + "</body></html>";
    }
}
