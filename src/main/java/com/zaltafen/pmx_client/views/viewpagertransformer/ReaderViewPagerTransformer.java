/*
 * Pager-wide transformer that applies payment-page effects only to the page whose root id marks it
 * as the payment page. After each call it sets every page's layer type to none. A
 * PaymentPageTransformer is created lazily for that page and given the views passed to the
 * setters.
 */
package com.zaltafen.pmx_client.views.viewpagertransformer;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.zaltafen.pmx_client.R;

public class ReaderViewPagerTransformer implements ViewPager.PageTransformer {
    private PaymentPageTransformer mPaymentPageTransformer;

    private View mJumpToPaymentButton;
    private View mBookmarkIndicator;

    @Override
    public void transformPage(View view, float position) {
        if (isPaymentPage(view)) {
            handlePaymentPage(view, position);
        }
        view.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    private boolean isPaymentPage(View view) {
        return view.getId() == R.id.root_view_id_reader_payment_page_fragment;
    }

    private void handlePaymentPage(View view, float position) {
        // Values below -1 still reach the inner transformer, which ignores them. Once the page is
        // past 1 the instance is dropped, so the next approach rebuilds it with fresh measurements
        // and starting offsets.
        if (position <= 1) { // [-Infinity,1]
            if (mPaymentPageTransformer == null) {
                mPaymentPageTransformer = new PaymentPageTransformer(view);
                mPaymentPageTransformer.setJumpToPaymentButton(mJumpToPaymentButton);
                mPaymentPageTransformer.setBookmarkIndicator(mBookmarkIndicator);
            }
            mPaymentPageTransformer.transformPage(view, position);
        } else {
            mPaymentPageTransformer = null;
        }
    }

    /**
     * Only reaches an inner transformer created after this call.
     */
    public void setJumpToPaymentButton(View jumpToPaymentButton) {
        mJumpToPaymentButton = jumpToPaymentButton;
    }

    public void setBookmarkIndicator(View bookmarkIndicator) {
        mBookmarkIndicator = bookmarkIndicator;
    }
}
