/*
 * Decodes magazine pages so that a single page is at most 2048 pixels wide and high. Two pages are
 * placed side by side, each limited to 1024 pixels wide. It replaces the superclass's disk
 * decoding, and its oversize check and scaling run on top of the inherited two-argument
 * decodeBitmap, which also handles decryption.
 */
package com.zaltafen.pmx_client.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.zaltafen.pmx_client.utils.Dimension;

import java.lang.ref.WeakReference;

public class PageBitmapWorkerTask extends BitmapWorkerTask {

    private static final int MAX_BITMAP_WIDTH = 2048;
    private static final int MAX_BITMAP_HEIGHT = 2048;

    public static PageBitmapWorkerTask create(ImageView imageView) {
        PageBitmapWorkerTask task = new PageBitmapWorkerTask();
        task.mImageViewReference = new WeakReference<>(imageView);
        return task;
    }

    public static PageBitmapWorkerTask createWithDecryption(ImageView imageView) {
        PageBitmapWorkerTask task = create(imageView);
        task.mShouldDecrypt = true;
        return task;
    }

    @Override
    protected Bitmap decodeSampledBitmapFromDisk(String... data) throws Exception {
        // One path gives a single page. Two or more join only the first two into one landscape
        // spread.
        return data.length == 1 ? decodePortraitBitmap(data[0]) : decodeLandscapeBitmap(data);
    }

    private Bitmap decodePortraitBitmap(String multiFile) throws Exception {
        return decodeBitmap(multiFile, createBitmapOptions(), MAX_BITMAP_WIDTH);
    }

    private Bitmap decodeBitmap(String imagePath, BitmapFactory.Options options, int maxWidth) throws Exception {
        // Pages within the limits are decoded unchanged; larger ones are decoded in full and then
        // scaled down.
        return isBitmapTooLarge(imagePath, options, maxWidth) ?
                decodeScaledBitmap(imagePath, options, maxWidth) : decodeBitmap(imagePath, options);
    }

    private boolean isBitmapTooLarge(String imagePath, BitmapFactory.Options options, int maxWidth)
            throws Exception {
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. The flag is
        // reset so the same options object can then decode the real bitmap.
        options.inJustDecodeBounds = true;
        decodeBitmap(imagePath, options);
        options.inJustDecodeBounds = false;
        return (options.outWidth > maxWidth) || (options.outHeight > MAX_BITMAP_HEIGHT);
    }

    private Bitmap decodeScaledBitmap(String imagePath, BitmapFactory.Options options, int maxWidth)
            throws Exception {
        // Uses the outWidth and outHeight that isBitmapTooLarge left in the options.
        Dimension dimension = getScaledBitmapDimension(options, maxWidth);
        final Bitmap bitmap = decodeBitmap(imagePath, options);
        return Bitmap.createScaledBitmap(bitmap, dimension.mWidth, dimension.mHeight, true);
    }

    private Dimension getScaledBitmapDimension(BitmapFactory.Options options, int maxWidth) {
        Dimension dimension = new Dimension();
        if (options.outHeight > MAX_BITMAP_HEIGHT) {
            // Height wins when it is over the limit. For example, 1500x4096 becomes 750x2048.
            // Otherwise the width is capped: 3000x1000 with a 2048 limit becomes 2048x682, with
            // the fraction truncated.
            dimension.mWidth = (int) (options.outWidth * ((float) MAX_BITMAP_HEIGHT / options.outHeight));
            dimension.mHeight = MAX_BITMAP_HEIGHT;
        } else {
            dimension.mWidth = maxWidth;
            dimension.mHeight = (int) (options.outHeight * ((float) maxWidth / options.outWidth));
        }
        return dimension;
    }

    private BitmapFactory.Options createBitmapOptions() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes at full resolution, and any reduction comes from
        // createScaledBitmap.
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        return options;
    }

    private Bitmap decodeLandscapeBitmap(String[] multiPages) throws Exception {
        // One options object serves both pages, and each decodeBitmap call overwrites its bounds.
        BitmapFactory.Options options = createBitmapOptions();
        Bitmap bitmap1 = decodeBitmap(multiPages[0], options, MAX_BITMAP_WIDTH / 2);
        Bitmap bitmap2 = decodeBitmap(multiPages[1], options, MAX_BITMAP_WIDTH / 2);
        int bitmapWidth = bitmap1.getWidth();

        // The spread is twice the first page's width and as tall as the first page. A second page
        // of different size is clipped or leaves uncovered area.
        final Bitmap bitmapOut = Bitmap.createBitmap(bitmapWidth * 2, bitmap1.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmapOut);
        canvas.drawBitmap(bitmap1, 0.0f, 0.0f, null);
        canvas.drawBitmap(bitmap2, bitmapWidth, 0.0f, null);

        return bitmapOut;
    }

}
