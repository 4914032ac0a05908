/*
 * Adds the promotion element's source cover to the base promotion page arguments and reads it back
 * into fields for subclasses. Factories call getBundleWithCoverArguments before setArguments, and
 * onCreate later calls initArguments with that bundle. Cover data is optional. If reading it
 * fails, the page is still built, only without the cover keys.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.os.Bundle;
import android.util.Log;

import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

public abstract class BasePromotionViewPagerCoverItemFragment extends BasePromotionViewPagerItemFragment {

    private static final String LOG_TAG = BasePromotionViewPagerCoverItemFragment.class.getSimpleName();

    private static final String BUNDLE_KEY_EDITION_ID = "bundle_key_edition_id";
    private static final String BUNDLE_KEY_IMAGE_URL = "bundle_key_image_url";
    private static final String BUNDLE_KEY_TITLE = "bundle_key_title";
    private static final String BUNDLE_KEY_DESCRIPTION = "bundle_key_description";

    protected long mEditionId;
    protected String mImageUrl;
    protected String mTitle;
    /**
     * Holds the cover description; subclasses read it under this exact name.
     */
    protected String mDesctiption;

    /**
     * Returns a bundle with the promotion element cover arguments set up.
     */
    protected static Bundle getBundleWithCoverArguments(PromotionElement promotionElement) {
        // The base keys (target, action, tracking and so on) are written first, then the cover
        // keys are added to the same bundle.
        Bundle args = getBundle(promotionElement);
        tryAddCoverArguments(promotionElement, args);
        return args;
    }

    /**
     * Any exception, for example a missing source cover, is logged and swallowed, so the bundle
     * keeps its base keys and lacks only the cover ones.
     */
    private static void tryAddCoverArguments(PromotionElement promotionElement, Bundle args) {
        try {
            addCoverArguments(promotionElement, args);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryAddCoverArguments ::", e);
        }
    }

    private static void addCoverArguments(PromotionElement promotionElement, Bundle args)
            throws Exception {
        Cover sourceCover = promotionElement.getSourceCover();
        args.putLong(BUNDLE_KEY_EDITION_ID, sourceCover.mEditionId);
        args.putString(BUNDLE_KEY_IMAGE_URL, sourceCover.mImageUrl);
        args.putString(BUNDLE_KEY_TITLE, sourceCover.mTitle);
        args.putString(BUNDLE_KEY_DESCRIPTION, sourceCover.mDescription);
    }

    /**
     * Gets the cover arguments set up when creating the fragment
     * by using instantiateWithPromotionElement(...).
     */
    @Override
    protected void initArguments(Bundle arguments) {
        super.initArguments(arguments);

        // When the cover keys were never written, getLong gives 0 and getString gives null, so
        // mImageUrl, mTitle and mDesctiption can be null here.
        mEditionId = arguments.getLong(BUNDLE_KEY_EDITION_ID);
        mImageUrl = arguments.getString(BUNDLE_KEY_IMAGE_URL);
        mTitle = arguments.getString(BUNDLE_KEY_TITLE);
        mDesctiption = arguments.getString(BUNDLE_KEY_DESCRIPTION);
    }
}
