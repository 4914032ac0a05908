/*
 * Shows a spread of two edition pages as one zoomable image. The static factory puts both pages
 * into the fragment arguments, and createPresenter reads them back to build the double-page
 * presenter. A double tap zooms so that one page half fills the screen width, anchored on the
 * tapped side, or returns to scale 1 when already zoomed. Horizontal dragging is switched after
 * the zoom animation ends. Once the bitmap has loaded, the presenter is asked to add the hotzones
 * container, at most once.
 */
package com.zaltafen.pmx_client.mvpviews.jgpdoublepage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basejpgpage.JPGBasePageFragment;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePagePresenter;
import com.zaltafen.pmx_client.mvpviews.basepage.ErrorPagePresenter;

public class JPGDoublePageFragment extends JPGBasePageFragment implements JPGDoublePageView {

    private static final String BUNDLE_KEY_LEFT_PAGE = "bundle_key_left_page";
    private static final String BUNDLE_KEY_RIGHT_PAGE = "bundle_key_right_page";

    /**
     * Length of the double-tap zoom animation. It is also used as a postDelayed delay in
     * milliseconds, so the drag toggle is posted 100 ms after it.
     */
    private static final int FALLBACK_IMAGE_ZOOM_DURATION = 300;

    /**
     * Screen metrics cached by initViews. The zoom-scale and tap-side maths read them, so
     * initViews must run before any double tap.
     */
    private DisplayMetrics mDisplayMetrics;


    /**
     * Both pages are stored as Parcelables so that createPresenter can rebuild them from the
     * arguments when the fragment is recreated.
     */
    public static JPGDoublePageFragment instantiateWithArgs(Context context, Page leftPage, Page rightPage) {
        JPGDoublePageFragment returnFragment = (JPGDoublePageFragment) instantiate(context, JPGDoublePageFragment.class.getName());

        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_KEY_LEFT_PAGE, leftPage);
        args.putParcelable(BUNDLE_KEY_RIGHT_PAGE, rightPage);
        returnFragment.setArguments(args);

        return returnFragment;
    }


    @Override
    public BasePagePresenter createPresenter() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            Page leftPage = bundle.getParcelable(BUNDLE_KEY_LEFT_PAGE);
            Page rightPage = bundle.getParcelable(BUNDLE_KEY_RIGHT_PAGE);

            // Both pages are required. If either is missing, an error presenter is used instead of
            // showing half a spread.
            if (leftPage != null && rightPage != null)
                return new JPGDoublePagePresenter(leftPage, rightPage);
            else
                return new ErrorPagePresenter();
        }
        else {
            return new ErrorPagePresenter();
        }
    }


    @Override
    protected void initViews() {
        super.initViews();
        mDisplayMetrics = getResources().getDisplayMetrics();
    }


    @Override
    protected void handleDoubleTap(MotionEvent e) {
        handleZoomToPageHalf(e);
    }


    private void handleZoomToPageHalf(final MotionEvent e) {
        // The zoom state is read before setScale and captured by the runnable below. Zooming in
        // therefore leaves horizontal drag disabled, and zooming out re-enables it.
        final boolean isZoomed = mPageImageView.getScale() > 1.0f;

        float doubleTapZoomScale = calcDoubleTapZoomScale();

        mPageImageView.setZoomTransitionDuration(FALLBACK_IMAGE_ZOOM_DURATION);
        // The pivot x is the screen edge of the tapped half, so that half stays in view. The pivot
        // y follows the finger.
        mPageImageView.setScale(isZoomed ? 1.0f : doubleTapZoomScale,
                getDoubleTapCenterX(e),
                e.getY(),
                true);

        // Delayed by 400 ms so the drag setting changes only after the 300 ms animation has
        // finished.
        mPageImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPageImageView.setHorizontalDragEnabled(isZoomed);
            }
        }, FALLBACK_IMAGE_ZOOM_DURATION + 100);
    }


    private float calcDoubleTapZoomScale() {
        Drawable pageImageDrawable = mPageImageView.getDrawable();

        // With no image yet, a scale of 1 keeps the page unzoomed or returns it to unzoomed.
        if (pageImageDrawable == null) {
            return 1.0f;
        }
        else {
            return calcDoubleTapZoomScale(pageImageDrawable);
        }
    }


    /**
     * Treats the spread as fitted to screen height. For example, with a 1920x1080 screen and
     * 2000x1400 bounds, the fitted width is 1080/1400*2000 ≈ 1542.9. One page is then ≈ 771.4,
     * giving a scale of 1920/771.4 ≈ 2.49.
     */
    private float calcDoubleTapZoomScale(Drawable pageImageDrawable) {
        Rect imageBounds = pageImageDrawable.getBounds();

        float widthScaledToHeight = (float)mDisplayMetrics.heightPixels / imageBounds.height() * imageBounds.width();
        float singlePageWidth = widthScaledToHeight / 2;
        float doubleTapZoomScale = (float)mDisplayMetrics.widthPixels / singlePageWidth;

        return doubleTapZoomScale;
    }


    private int getDoubleTapCenterX(MotionEvent e) {
        // Taps left of the middle pivot at x=0, and all others at the full width. For example,
        // with width 1920, a tap at 959 gives 0 and a tap at 960 gives 1920.
        return (e.getX() < mDisplayMetrics.widthPixels / 2) ? 0 : mDisplayMetrics.widthPixels;
    }


    @Override
    public void onBitmapLoaded(Bitmap resource) {
        // The super call runs first. The flag check then keeps the hotzones container from being
        // added again on later bitmap loads.
        super.onBitmapLoaded(resource);
        if (!isHotzonesContainerAdded()) {
            presenter.addHotzonesContainer(this);
        }
    }

}
