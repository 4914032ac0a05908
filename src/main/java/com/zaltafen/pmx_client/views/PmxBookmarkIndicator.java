/*
 * Shows a bookmark icon in the top-right corner of a page that is scaled to fit the screen,
 * sliding it in or out as the reader zooms. setPosition computes the page's on-screen bounds and
 * stores the result in mX and mY; animateOut then uses mY to move the icon fully above the screen,
 * and animateInIfAllowed shows the icon only once a position has been stored. All showing paths
 * check the branding flag, but animateOut is public and runs without that check.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;

public class PmxBookmarkIndicator extends IconView {

    public static final int ANIMATION_DURATION = 150;

    private Interpolator mInterpolator;
    /**
     * Screen coordinates set by setPosition; both start at 0, which isPositionSet treats as unset.
     */
    private int mX;
    private int mY;

    public PmxBookmarkIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts hidden until a zoom change or animateInIfAllowed slides it in.
        setVisibility(INVISIBLE);
        initInterpolator(context);
        setIcon(R.string.icon_bookmark_filled);
        setTextColor(getResources().getColor(R.color.active));
    }

    private void initInterpolator(Context context) {
        mInterpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.accelerate_decelerate);
    }

    public void handleAnimationIfAllowed(OnInteractionChangedListener.ZoomMode zoomMode) {
        if (Branding.getBoolean("bookmarks_enabled")) {
            handleAnimation(zoomMode);
        }
    }

    private void handleAnimation(OnInteractionChangedListener.ZoomMode zoomMode) {
        // Zoomed out shows the icon; every other zoom mode hides it.
        if (zoomMode == OnInteractionChangedListener.ZoomMode.ZOOMED_OUT) {
            animateIn();
        } else {
            animateOut();
        }
    }

    private void animateIn() {
        // Show immediately, so animation can play.
        setVisibility(VISIBLE);
        animate().translationY(0).setDuration(ANIMATION_DURATION).setInterpolator(mInterpolator);
    }

    public void animateOut() {
        // Moves the icon up by its own height plus its top offset, which places its bottom edge at
        // the screen's top.
        animate().translationY(-(getHeight() + mY)).setDuration(ANIMATION_DURATION).setInterpolator(mInterpolator);
        hideWithDelay(ANIMATION_DURATION);
    }

    /**
     * The Handler is bound to the looper of the calling thread, so this must run on a thread that
     * has one, usually the UI thread. Setting GONE after the animation lets the slide play before
     * the view leaves the layout.
     */
    private void hideWithDelay(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        }, delay);
    }

    /**
     * The page is scaled by the smaller of the two fit ratios so it fits entirely on screen.
     * Example: a 1080x1920 screen and a 1000x1000 page give 1.08 and 1.92, so the scale is 1.08
     * and the page appears as 1080x1080. The vertical gap is 840, so mY = 420 - paddingTop. The
     * horizontal gap is 0, so mX = 1080 - getWidth(), which puts the icon's right edge on the
     * page's right edge. mX uses the view's current width.
     */
    public void setPosition(int pageWidth, int pageHeight) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        int paddingTop = (int) getResources().getDimension(R.dimen.bookmark_indicator_top_padding);
        float horizontalScaleFactor = (float) screenWidth / pageWidth;
        float verticalScaleFactor = (float) screenHeight / pageHeight;
        float scaleFactor = horizontalScaleFactor > verticalScaleFactor ? verticalScaleFactor : horizontalScaleFactor;
        float unscaledScreenHeight = (screenHeight - (pageHeight * scaleFactor));
        mY = (int) ((unscaledScreenHeight / 2) - paddingTop);
        float unscaledHorizontalSpace = (screenWidth - (pageWidth * scaleFactor)) / 2;
        mX = (int) (screenWidth - unscaledHorizontalSpace - getWidth());
        UiUtils.setPosition(this, mX, mY);
    }

    public void animateInIfAllowed() {
        if (Branding.getBoolean("bookmarks_enabled") && isPositionSet()) {
            animateIn();
        }
    }

    public boolean isPositionSet() {
        // A computed coordinate of exactly 0 on either axis also counts as unset.
        return mX != 0 && mY != 0;
    }

}
