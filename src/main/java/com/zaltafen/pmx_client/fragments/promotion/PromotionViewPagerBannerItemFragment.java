/*
 * Promotion pager page that shows a banner image. The factory stores a banner URL picked for the
 * device and the element's display mode in the base arguments. initArguments reads them, and
 * initViews adds the image on top of the base background and overlay setup. Image errors are
 * logged so the page still shows.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.promotion.DisplayMode;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.Utils;

public class PromotionViewPagerBannerItemFragment extends BasePromotionViewPagerItemFragment {

    private static final String LOG_TAG = PromotionViewPagerBannerItemFragment.class.getSimpleName();

    private static final String BUNDLE_KEY_BANNER_URL = "bundle_key_banner_url";
    private static final String BUNDLE_KEY_DISPLAY_MODE = "bundle_key_display_mode";

    private DisplayMode mDisplayMode;
    private String mBannerUrl;

    public static PromotionViewPagerBannerItemFragment instantiateWithPromotionElement(
            Context context, PromotionElement promotionElement) {
        // Fragment.instantiate builds the fragment through its no-argument constructor. Arguments
        // are set before the fragment is returned, so onCreate can read them.
        PromotionViewPagerBannerItemFragment fragment =
                (PromotionViewPagerBannerItemFragment) instantiate(context,
                PromotionViewPagerBannerItemFragment.class.getName());
        Bundle args = getBundle(promotionElement);
        addBannerArguments(promotionElement, args);
        fragment.setArguments(args);
        return fragment;
    }

    private static void addBannerArguments(PromotionElement promotionElement, Bundle args) {
        handleAddBannerUrl(promotionElement, args);
        args.putString(BUNDLE_KEY_DISPLAY_MODE, promotionElement.getDisplayMode().name());
    }

    private static void handleAddBannerUrl(PromotionElement promotionElement, Bundle args) {
        // Phones always get the phone banner. Larger screens get the portrait or landscape banner
        // for the orientation at creation time. The URL is fixed in the arguments, so rotating
        // later does not swap banners unless the fragment is created again.
        if (Utils.isPhoneScreen()) {
            args.putString(BUNDLE_KEY_BANNER_URL, promotionElement.mBannerPhoneUrl);
        } else {
            if (Utils.isDeviceInPortrait()) {
                args.putString(BUNDLE_KEY_BANNER_URL, promotionElement.mBannerPortraitUrl);
            } else {
                args.putString(BUNDLE_KEY_BANNER_URL, promotionElement.mBannerLandscapeUrl);
            }
        }
    }

    @Override
    protected void initArguments(Bundle arguments) {
        super.initArguments(arguments);

        mBannerUrl = arguments.getString(BUNDLE_KEY_BANNER_URL);
        // A missing key falls back to NOT_AVAILABLE, which initImage treats as crop.
        String displayModeName = arguments.getString(BUNDLE_KEY_DISPLAY_MODE,
                DisplayMode.NOT_AVAILABLE.name());
        mDisplayMode = DisplayMode.valueOf(displayModeName);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.promotion_view_pager_banner_item_layout;
    }

    @Override
    protected void initViews(View view) {
        // The base class runs first to set the background colour and overlay, then the banner
        // image is loaded.
        super.initViews(view);
        tryInitImage(view);
    }

    /**
     * Any failure, such as the image view missing from the layout, is logged, and the page still
     * shows its background.
     */
    private void tryInitImage(View view) {
        try {
            initImage(view);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryInitImage ::", e);
        }
    }

    private void initImage(View view) throws Exception {
        NetworkImageView image = (NetworkImageView)
                view.findViewById(R.id.promotion_view_pager_banner_item_image);
        // The screen width in pixels is passed so ImageUtils can build a URL for an image of that
        // width.
        String sizedBannerUrl = ImageUtils.getSizedImageUrlByWidth(
                mBannerUrl, getResources().getDisplayMetrics().widthPixels);
        image.setImageUrl(sizedBannerUrl, PMXApplication.getImageLoader());
        // FIT shows the whole banner letterboxed. Every other mode, including NOT_AVAILABLE, fills
        // the view and crops the overflow.
        image.setScaleType(mDisplayMode == DisplayMode.FIT ?
                ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
    }
}
