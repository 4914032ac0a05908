/*
 * Loads an image file in the background, optionally decrypting it, and puts it into an ImageView
 * held by a weak reference, optionally fading it in. An AsyncDrawable on the view records which
 * task owns it. That lets a finished task apply its bitmap only if it is still the view's current
 * task, and lets cancelPotentialWork skip duplicate loads. Failures and successes go to an
 * optional listener.
 */
package com.zaltafen.pmx_client.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.listener.BitmapTaskListener;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private static final String LOG_TAG = BitmapWorkerTask.class.getSimpleName();

    protected WeakReference<ImageView> mImageViewReference;

    protected boolean mShouldDecrypt;

    private String[] mImagePaths;

    private BitmapTaskListener mListener;

    private Exception mException;

    private boolean mIsAnimationEnabled;

    /**
     * Tasks are built only through these factories, which set the weak view reference that
     * handleSetImageBitmap relies on.
     */
    public static BitmapWorkerTask create(ImageView imageView) {
        BitmapWorkerTask task = new BitmapWorkerTask();
        task.mImageViewReference = new WeakReference<>(imageView);
        return task;
    }

    public static BitmapWorkerTask createWithAnimation(ImageView imageView) {
        BitmapWorkerTask task = new BitmapWorkerTask();
        task.mImageViewReference = new WeakReference<>(imageView);
        task.mIsAnimationEnabled = true;
        return task;
    }

    public static BitmapWorkerTask createDecryptedWithAnimation(ImageView imageView) {
        BitmapWorkerTask task = createWithAnimation(imageView);
        task.mShouldDecrypt = true;
        return task;
    }

    public void setListener(BitmapTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... data) {
        try {
            return decodeSampledBitmapFromDiskIfExists(data);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: doInBackground ::", e);
            mException = e;
        }
        return null;
    }

    private Bitmap decodeSampledBitmapFromDiskIfExists(String... data) throws Exception {
        // Only the first path is checked. A missing file raises FileNotFoundException, which
        // doInBackground stores for the failure callback.
        if (FileHelper.isExisting(data[0])) {
            return decodeSampledBitmapFromDisk(data);
        }
        throw new FileNotFoundException(data[0]);
    }

    protected Bitmap decodeSampledBitmapFromDisk(String... data) throws Exception {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The paths are recorded here for cancelPotentialWork. Until this runs they stay null, and
        // such a task is always cancelled there.
        mImagePaths = data;
        // RGB_565 uses two bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return decodeBitmap(mImagePaths[0], options);
    }

    protected Bitmap decodeBitmap(String path, BitmapFactory.Options options) throws Exception {
        if (mShouldDecrypt) {
            return decodeEncryptedBitmap(path);
        } else {
            return BitmapFactory.decodeStream(new FileInputStream(path), null, options);
        }
    }

    private Bitmap decodeEncryptedBitmap(String imagePath) throws Exception {
        final FileInputStream inputStream = new FileInputStream(imagePath);
        Bitmap bitmap = BitmapFactory.decodeStream(EncryptionHelper.getCipherInputStream(inputStream));
        // A null decode means the deciphered bytes are not a readable image, so it is reported as
        // a security failure.
        if (bitmap == null) {
            throw new GeneralSecurityException("bitmap couldn't be decrypted");
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            bitmap.recycle();
            bitmap = null;
        }
        // A null bitmap means doInBackground caught an exception, and that exception is passed on
        // to the listener.
        if (bitmap == null) {
            invokeBitmapLoadingFailed(mException);
        } else {
            handleSetImageBitmap(bitmap);
        }
    }

    private void invokeBitmapLoadingFailed(Exception e) {
        if (mListener != null) {
            mListener.onBitmapLoadingFailed(e);
        }
    }

    private void handleSetImageBitmap(Bitmap bitmap) {
        ImageView imageView = mImageViewReference.get();
        // If the view was garbage-collected or was given a newer task's AsyncDrawable, this task
        // is no longer current. Its bitmap is then not applied, so a stale image cannot overwrite
        // a newer one.
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (this == bitmapWorkerTask) {
            setImageBitmap(imageView, bitmap);
            invokeBitmapLoaded(bitmap);
        } else {
            invokeBitmapLoadingFailed(new Exception("bitmapWorkerTask is null"));
        }
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (mIsAnimationEnabled) {
            setImageBitmapAnimated(imageView, bitmap);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void setImageBitmapAnimated(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null) {
            final int animationDuration = 200; //ms
            // Cross-fades from a transparent layer to the bitmap over 200 ms.
            final TransitionDrawable td = new TransitionDrawable(
                    new Drawable[]{
                            new ColorDrawable(android.R.color.transparent),
                            new BitmapDrawable(PMXApplication.getInstance().getResources(), bitmap)});
            imageView.setImageDrawable(td);
            td.startTransition(animationDuration);
        }
    }

    private void invokeBitmapLoaded(Bitmap bitmap) {
        if (mListener != null) {
            mListener.onBitmapLoaded(bitmap);
        }
    }

    /**
     * Returns null when the view is null or its drawable is not an AsyncDrawable.
     */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return (BitmapWorkerTask) asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    /**
     * Returns whether the caller should start a new load. Example: a running task for ["a.jpg"]
     * with a request for ["a.jpg"] returns false and keeps that task. A request for ["b.jpg"]
     * cancels it, interrupting it, and returns true.
     */
    public static boolean cancelPotentialWork(ImageView imageView, String... data) {
        boolean shouldStartNewWork = true;

        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            String[] bitmapData = bitmapWorkerTask.mImagePaths;
            // Null paths on either side count as a mismatch.
            if (bitmapData == null || data == null || !Arrays.equals(bitmapData, data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                shouldStartNewWork = false;
            }
        }

        return shouldStartNewWork;
    }
}
