/*
 * Base ViewPager page transformer that ignores pages outside positions -1 to 1 and passes visible
 * ones to a subclass hook. The constructor reads screen density and then calls init, so subclasses
 * find their views before any transform. Page width is read lazily on the first visible transform.
 */
package com.zaltafen.pmx_client.views.viewpagertransformer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

public abstract class BasePagerTransformer implements ViewPager.PageTransformer {
    protected Context mContext;
    protected float mDensity;
    protected int mPageWidth;

    public BasePagerTransformer(View page){
        mContext = page.getContext();
        mDensity = mContext.getResources().getDisplayMetrics().density;
        // init runs inside this constructor, before subclass field initializers, so an initializer
        // in a subclass would overwrite what init set.
        init(page);
    }

    protected abstract void init(View page);
    protected abstract void transformVisiblePage(View page, float position);

    @Override
    public void transformPage(View page, float position) {
        if(position > 1 || position < -1) {
            return;
        }

        initPageWidthIfNeeded(page);
        transformVisiblePage(page, position);
    }

    private void initPageWidthIfNeeded(View page) {
        // Width is 0 until the page is laid out, so the read repeats on each visible transform
        // until a real width is stored.
        if(mPageWidth == 0) {
            mPageWidth = page.getWidth();
        }
    }
}
