/*
 * Builds the imprint screen. It inflates a layout, then adds one button to its container for each
 * ExternalLink returned by DatabaseHelper.getExternalLinks, and clicking a button opens that
 * link's URL in an external browser. The inflater from onCreateView is kept in a field so that
 * initViews can inflate the buttons.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.utils.ActivityLauncher;

import java.util.List;

public class ImprintFragment extends BaseFragment {

    private List<ExternalLink> mExternalLinks;
    /**
     * Set in onCreateView before initViews runs, which depends on it to inflate each button.
     */
    private LayoutInflater mInflater;

    //--------------------------- Initialization -----------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //--------------------------- View-Lifecycle -----------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;


        View view = mInflater.inflate(R.layout.imprint_fragment_layout, container, false);
        initViews(view);

        return view;
    }

    //--------------------------- Init views ---------------------------------------------------------------------------

    private void initViews(View view) {
        // An empty list leaves the container without buttons. The list is queried again each time
        // the view is created.
        mExternalLinks = DatabaseHelper.getExternalLinks();

        // add all external links
        LinearLayout externalLinkContainer = (LinearLayout) view.findViewById(R.id.external_links_container);
        for (final ExternalLink link : mExternalLinks) {
            // With a null parent, the layout parameters of the XML root are dropped, which is why
            // initButton has to set them explicitly.
            final Button button = (Button) mInflater.inflate(R.layout.rounded_active_button, null);

            if (button != null) {
                initButton(link, button);
                externalLinkContainer.addView(button);
            }
        }
    }

    private void initButton(ExternalLink link, Button button) {
        button.setText(link.mTitle);
        setSubscriptionButtonLayoutParams(button);
        setSubscriptionButtonOnClickListener(button, link);
    }

    private void setSubscriptionButtonLayoutParams(Button button) {
        // Converts 3 dp to pixels and truncates the result. For example, density 2.0 gives 6 px,
        // and density 1.5 gives 4.5, which becomes 4 px.
        int margin = (int) (PMXApplication.getDisplayMetrics().density * 3);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Applies the same margin on all four sides, so neighbouring buttons end up twice the
        // margin apart.
        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);
    }

    /**
     * Each listener captures its own link, so every button opens only the URL it was created for.
     */
    private void setSubscriptionButtonOnClickListener(Button button, final ExternalLink link) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.launchExternalBrowser(mContext, link.mLink);
            }
        });
    }

}
