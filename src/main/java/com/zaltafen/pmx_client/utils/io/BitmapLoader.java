package com.zaltafen.pmx_client.utils.io;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.zaltafen.pmx_client.listener.BitmapTaskListener;
import com.zaltafen.pmx_client.task.BitmapWorkerTask;
import com.zaltafen.pmx_client.task.PageBitmapWorkerTask;
import com.zaltafen.pmx_client.utils.AsyncDrawable;
import com.zaltafen.pmx_client.utils.Utils;

/**
 * Loads bitmaps from files into image views off the main thread. The image view holds an
 * {@link AsyncDrawable} pointing at its task until the bitmap is set, so a view that is
 * reused for another file cancels the work for the old one.
 */
public class BitmapLoader {

    public static void loadBitmapWithAnimation(String path, ImageView imageView,
            BitmapTaskListener listener) {
        loadBitmap(BitmapWorkerTask.createWithAnimation(imageView), imageView, null, listener, path);
    }

    public static void loadDecryptedBitmapWithAnimation(String path, ImageView imageView,
            BitmapTaskListener listener) {
        loadBitmap(BitmapWorkerTask.createDecryptedWithAnimation(imageView), imageView, null,
                listener, path);
    }

    /**
     * Loads a page, or two pages side by side when two paths are given.
     */
    public static void loadPageBitmap(ImageView imageView, Bitmap placeholder,
            BitmapTaskListener listener, String... paths) {
        loadBitmap(PageBitmapWorkerTask.create(imageView), imageView, placeholder, listener, paths);
    }

    public static void loadDecryptedPageBitmap(ImageView imageView, Bitmap placeholder,
            BitmapTaskListener listener, String... paths) {
        loadBitmap(PageBitmapWorkerTask.createWithDecryption(imageView), imageView, placeholder,
                listener, paths);
    }

    private static void loadBitmap(BitmapWorkerTask task, ImageView imageView, Bitmap placeholder,
            BitmapTaskListener listener, String... paths) {
        if (BitmapWorkerTask.cancelPotentialWork(imageView, paths)) {
            task.setListener(listener);
            imageView.setImageDrawable(
                    new AsyncDrawable<>(imageView.getResources(), placeholder, task));
            Utils.executeBackgroundTask(task, paths);
        }
    }
}
