package com.zaltafen.pmx_client.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * A custom {@link BitmapDrawable} which holds a reference to a {@link BitmapWorkerTask}. The
 * reference is set by using a weak reference, so that the object is getting garbage collected
 * if it's not used any more.
 *
 * @param <BitmapWorkerTask> The {@link BitmapWorkerTask} which is used to load the {@link Bitmap}
 *                           which is the base for this {@link BitmapDrawable}.
 */
public class AsyncDrawable<BitmapWorkerTask> extends BitmapDrawable {
    private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;

    /**
     * Creates a new {@link AsyncDrawable} based on the given parameter.
     *
     * @param res              the resources used by the drawable.
     * @param bitmap           the bitmap which is used by the drawable.
     * @param bitmapWorkerTask the referenced {@link BitmapWorkerTask}.
     */
    public AsyncDrawable(Resources res, Bitmap bitmap,
                         BitmapWorkerTask bitmapWorkerTask) {
        super(res, bitmap);
        mBitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
    }

    /**
     * @return the {@link BitmapWorkerTask} of the reference.
     */
    public BitmapWorkerTask getBitmapWorkerTask() {
        return mBitmapWorkerTaskReference.get();
    }
}
