/*
 * Turns PromotionElement items held by a circular pager base into fragments, choosing the fragment
 * class by each element's type. Category and edition elements share the blurred-cover fragment,
 * and banners get the banner fragment. Any other type falls back to an error fragment that is
 * built without the element.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zaltafen.pmx_client.adapters.base.BaseCircularViewPagerAdapter;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.fragments.promotion.PromotionViewPagerBannerItemFragment;
import com.zaltafen.pmx_client.fragments.promotion.PromotionViewPagerCoverBlurredItemFragment;
import com.zaltafen.pmx_client.fragments.promotion.PromotionViewPagerErrorItemFragment;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

import java.util.List;

public class PromotionViewPagerAdapter extends BaseCircularViewPagerAdapter<PromotionElement> {

    /**
     * The context is kept here because the base constructor receives only the fragment manager and
     * the list, and every fragment factory below needs it.
     */
    private Context mContext;

    public PromotionViewPagerAdapter(Context context, FragmentManager fm, List<PromotionElement> promotionElements) {
        super(fm, promotionElements);
        mContext = context;
    }

    @Override
    protected Fragment getFragmentForItem(PromotionElement promotionElement) {
        BaseFragment fragment;
        // Switching on an enum with a null type throws a NullPointerException before any case is
        // reached.
        switch (promotionElement.getType()) {
            // CATEGORY falls through to EDITION on purpose, so both types build the same fragment.
            case CATEGORY:
            case EDITION:
                fragment = PromotionViewPagerCoverBlurredItemFragment.instantiateWithPromotionElement(mContext, promotionElement);
                break;
            case BANNER:
                fragment = PromotionViewPagerBannerItemFragment.instantiateWithPromotionElement(mContext, promotionElement);
                break;
            // Any enum constant not listed above lands here and shows the error fragment instead
            // of failing.
            default:
                fragment = PromotionViewPagerErrorItemFragment.instantiateDefault(mContext);
                break;
        }
        return fragment;
    }
}
