/*
 * Concrete cover-as-background promotion page. Its factory builds arguments with the cover fields
 * and returns the fragment. Its view adds the cover image from mImageUrl to the texts and tap
 * handling set up by its parent.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

public class PromotionViewPagerCoverAsBackgroundItemFragment extends BasePromotionViewPagerCoverAsBackgroundItemFragment {

    public static PromotionViewPagerCoverAsBackgroundItemFragment instantiateWithPromotionElement(
            Context context, PromotionElement promotionElement) {

        PromotionViewPagerCoverAsBackgroundItemFragment fragment =
                (PromotionViewPagerCoverAsBackgroundItemFragment) instantiate(context,
                        PromotionViewPagerCoverAsBackgroundItemFragment.class.getName());

        // Base and cover keys come from one call. If the cover keys could not be added, mImageUrl
        // is null later.
        Bundle args = getBundleWithCoverArguments(promotionElement);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.promotion_view_pager_cover_as_background_item_layout;
    }

    @Override
    protected void initViews(View view) {
        // The parent sets up the title, description and tap handling before the image is added.
        super.initViews(view);
        setUpImage(view);
    }

    private void setUpImage(View view) {
        NetworkImageView imageView = (NetworkImageView) view.findViewById(
                R.id.promotion_view_pager_cover_as_background_item_image);
        // The default drawable is the placeholder while the cover loads, and is what shows when
        // mImageUrl is null.
        imageView.setDefaultImageResId(R.drawable.cover_default);
        imageView.setImageUrl(mImageUrl, PMXApplication.getImageLoader());
    }
}
