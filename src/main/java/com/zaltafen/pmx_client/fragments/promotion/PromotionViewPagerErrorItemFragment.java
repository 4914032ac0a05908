/*
 * Fills the page with the kiosk background image and shows no promotion content.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;

/**
 * The promotion page shown for a promotion element of a type the app can't show: just the kiosk background.
 */
public class PromotionViewPagerErrorItemFragment extends BaseFragment {

    public static PromotionViewPagerErrorItemFragment instantiateDefault(Context context) {
        // Goes through Fragment.instantiate by class name and passes no arguments bundle.
        return (PromotionViewPagerErrorItemFragment) instantiate(context,
                PromotionViewPagerErrorItemFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(inflater.getContext());
        // CENTER_CROP scales the image to cover the whole page and cuts off what sticks out, so no
        // bars are left.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageResource(R.drawable.kiosk_background);
        return view;
    }
}
