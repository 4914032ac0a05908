/*
 * Moves parts of the payment page at different rates as it scrolls. The title trails at a quarter
 * of the page offset, and the buttons container is held in place sideways while sliding
 * vertically. Two optional views, given through the setters, start pushed down by a recorded
 * offset and rise as the page arrives. Views are looked up in init, which the base constructor
 * calls.
 */
package com.zaltafen.pmx_client.views.viewpagertransformer;

import android.view.View;

import com.zaltafen.pmx_client.R;

public class PaymentPageTransformer extends BasePagerTransformer {
    private View mTitle;
    private View mButtonsContainer;
    private int mButtonsContainerHeight;

    private View mJumpToPaymentButton;
    private float mJumpToPaymentButtonTranslationY;

    private View mBookmarkIndicator;
    private float mBookmarkIndicatorTranslationY;

    public PaymentPageTransformer(View page) {
        super(page);
    }

    @Override
    protected void init(View page) {
        mTitle = page.findViewById(R.id.reader_payment_fragment_title);
        mButtonsContainer = page.findViewById(R.id.reader_payment_fragment_buttons_container);
        initButtonContainerHeightIfNeeded();
    }

    private void initButtonContainerHeightIfNeeded() {
        // Height reads 0 before layout, so each transform retries until a measured value is
        // stored.
        if(mButtonsContainerHeight == 0) {
            mButtonsContainerHeight = mButtonsContainer.getHeight();
        }
    }

    @Override
    protected void transformVisiblePage(View page, float position) {
        // Example: page width 1080 at position 1 gives a title offset of 270, so the title lags
        // behind the page.
        mTitle.setTranslationX(mPageWidth * position / 4);
        translateButtonsContainer(position);
        translateJumpToPaymentButtonIfNeeded(position);
        translateBookmarkIndicatorIfNeeded(position);
    }

    private void translateButtonsContainer(float position) {
        initButtonContainerHeightIfNeeded();
        mButtonsContainer.setTranslationY(mButtonsContainerHeight * position);
        // Negating position times width cancels the pager's sideways shift of the page, so the
        // container only moves vertically; at position 1 it sits one full height lower.
        mButtonsContainer.setTranslationX(-position * mPageWidth);
    }

    private void translateJumpToPaymentButtonIfNeeded(float position) {
        if (mJumpToPaymentButton != null) {
            // With stored offset T, position 1 gives 0 and position 0 gives -2T, replacing the
            // starting offset of T set in the setter.
            mJumpToPaymentButton.setTranslationY((position - 1) * mJumpToPaymentButtonTranslationY * 2);
            mJumpToPaymentButton.setVisibility(View.VISIBLE);
        }
    }

    private void translateBookmarkIndicatorIfNeeded(float position) {
        // Moved only while visible; with stored offset T, position 0 gives -4T.
        if (mBookmarkIndicator != null && mBookmarkIndicator.getVisibility() == View.VISIBLE) {
            mBookmarkIndicator.setTranslationY((position - 1) * mBookmarkIndicatorTranslationY * 4);
        }
    }

    public void setJumpToPaymentButton(View jumpToPaymentButton) {
        if(jumpToPaymentButton != null) {
            mJumpToPaymentButton = jumpToPaymentButton;
            // The starting offset is the view's top plus its height, measured when the setter
            // runs.
            mJumpToPaymentButtonTranslationY = mJumpToPaymentButton.getY() + mJumpToPaymentButton.getHeight();
            mJumpToPaymentButton.setTranslationY(mJumpToPaymentButtonTranslationY);
        }
    }

    public void setBookmarkIndicator(View bookmarkIndicator) {
        if(bookmarkIndicator != null) {
            mBookmarkIndicator = bookmarkIndicator;
            mBookmarkIndicatorTranslationY = mBookmarkIndicator.getY() + mBookmarkIndicator.getHeight();
            mBookmarkIndicator.setTranslationY(mBookmarkIndicatorTranslationY);
        }
    }
}
