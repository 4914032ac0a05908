/*
 * Runs a rating screen. The star bar is pre-filled from the stored review value. The rate button
 * reads the bar into mRating, routes that rating to email or the market app, then stores it and
 * finishes the host activity. The never button skips routing and stores mRating as it stands.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;

public class ReviewFragment extends BaseFragment {

    private static final String LOG_TAG = ReviewFragment.class.getSimpleName();

    private RatingBar mRatingBar;
    /**
     * Written only by onClickRate, so it stays 0 until the rate button is pressed.
     */
    private int mRating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.review_fragment_layout, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View layout) {
        initRateButton(layout);
        initRateNeverButton(layout);
        initRatingBar(layout);
    }

    private void initRateButton(View layout) {
        layout.findViewById(R.id.review_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRate();
            }
        });
    }

    private void initRateNeverButton(View layout) {
        layout.findViewById(R.id.review_never_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persistAppRatingAndCloseDialog();
            }
        });
    }

    private void initRatingBar(View layout) {
        mRatingBar = (RatingBar)layout.findViewById(R.id.rating_bar);
        mRatingBar.setRating(PreferencesHelper.getAppReviewValue());
    }

    private void onClickRate() {
        // The cast truncates half stars, so 2.5 becomes 2 and can take the email branch.
        mRating = (int)mRatingBar.getRating();
        handleRating();
        persistAppRatingAndCloseDialog();
    }

    private void handleRating() {
        // A zero rating only shows a toast, but onClickRate still persists it and closes the
        // screen afterwards.
        if (mRating <= 0) {
            toastShort(R.string.error_rate_was_not_set);
        } else if (mRating <= 2 && Utils.isMailClientInstalled(mContext)) {
            ActivityLauncher.sendRateEmail(mContext);
        } else {
            ActivityLauncher.tryLaunchMarketAppForRating(mContext);
        }
    }

    private void persistAppRatingAndCloseDialog() {
        PreferencesHelper.setAppReviewed(mRating);
        finishActivity();
    }

    private void finishActivity() {
        // getActivity() can return null once the fragment is detached, so finish() is only called
        // while it is added.
        if (isAdded()) {
            getActivity().finish();
        }
    }
}
