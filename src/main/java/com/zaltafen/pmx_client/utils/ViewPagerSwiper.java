/*
 * Advances a ViewPager by one page at a repeating interval, driven by a RecursiveRunnable that
 * calls trySwipeViewPager. The interval is passed to the runnable and also set as its start
 * offset. setSwipeIntervall only stores a new interval, and resetTimeIntervall rebuilds and
 * restarts the runnable so the new value takes effect.
 */
package com.zaltafen.pmx_client.utils;

import android.support.v4.view.ViewPager;
import android.util.Log;

public class ViewPagerSwiper {
    private static final String LOG_TAG = ViewPagerSwiper.class.getSimpleName();
    private ViewPager mViewPager;
    private int mSwipeIntervall;
    private RecursiveRunnable mSwipeRunnable;

    public ViewPagerSwiper(ViewPager viewPager, int swipeIntervall) {
        mViewPager = viewPager;
        mSwipeIntervall = swipeIntervall;
        initSwipeRunnable();
    }

    private void initSwipeRunnable() {
        mSwipeRunnable = new RecursiveRunnable(new Runnable() {
            @Override
            public void run() {
                trySwipeViewPager();
            }
        }, mSwipeIntervall);
        mSwipeRunnable.setStartOffset(mSwipeIntervall);
    }

    private void trySwipeViewPager() {
        try {
            // Requests the next index with smooth scrolling; an IllegalStateException from the
            // pager is logged rather than propagated.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, ":: trySwipeViewPager ::", e);
        }
    }

    public void startSwipingInfinitely() {
        mSwipeRunnable.start();
    }

    /**
     * Stops the old runnable before replacing it, so only one runnable drives the pager at a time.
     */
    public void resetTimeIntervall() {
        mSwipeRunnable.stop();
        initSwipeRunnable();
        mSwipeRunnable.start();
    }

    /**
     * The running runnable keeps its old interval until resetTimeIntervall is called.
     */
    public void setSwipeIntervall(final int swipeIntervall) {
        mSwipeIntervall = swipeIntervall;
    }

    public void stop() {
        mSwipeRunnable.stop();
    }
}
