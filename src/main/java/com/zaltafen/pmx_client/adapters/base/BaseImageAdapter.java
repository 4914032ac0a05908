/*
 * Base list adapter holding the context and the application's shared image loader, plus a flag
 * that subclasses can check through shouldUpdateImage to skip reloading images.
 * updateViewsExceptImages clears the flag, rebinds every row and restores the flag on a later turn
 * of the adapter view's message queue.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.zaltafen.pmx_client.PMXApplication;

public abstract class BaseImageAdapter extends BaseAdapter {
    protected Context mContext;
    protected ImageLoader mImageLoader;

    private AdapterView mAdpterView;
    /**
     * True by default; false only between updateViewsExceptImages and its posted reset.
     */
    private boolean mShouldUpdateImage = true;


    protected BaseImageAdapter(AdapterView adapterView) {
        mAdpterView = adapterView;
        mContext = adapterView.getContext();
        mImageLoader = PMXApplication.getImageLoader();
    }

    public void updateViewsExceptImages() {
        mShouldUpdateImage = false;

        notifyDataSetChanged();

        allowImageUpdateWhenAdapterHasFinished();
    }

    /**
     * Posting defers the reset, so rows rebound before the runnable runs still see false.
     */
    private void allowImageUpdateWhenAdapterHasFinished() {
        mAdpterView.post(new Runnable() {
            @Override
            public void run() {
                mShouldUpdateImage = true;
            }
        });
    }

    protected boolean shouldUpdateImage() {
        return mShouldUpdateImage;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

}
