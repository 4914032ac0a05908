package com.zaltafen.pmx_client.listener;

import android.support.v4.view.ViewPager;

/**
 * Makes a ViewPager circular: its adapter shows the last item before the first and the first after the
 * last, and when the pager comes to rest on one of these fake pages it jumps to the real one.
 * Page events are passed on to the listener set with {@link #setOnPageChangeListener}.
 */
public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    public CircularViewPagerHandler(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        mOnPageChangeListener = onPageChangeListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            jumpFromFakePageIfNeeded();
        }
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    private void jumpFromFakePageIfNeeded() {
        int lastPosition = mViewPager.getAdapter().getCount() - 1;
        int position = mViewPager.getCurrentItem();
        if (position == 0) {
            mViewPager.setCurrentItem(lastPosition - 1, false);
        } else if (position == lastPosition) {
            mViewPager.setCurrentItem(1, false);
        }
    }
}
