package com.zaltafen.pmx_client.utils;

import android.graphics.Bitmap;

import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;

/**
 * Blurs bitmaps in plain Java: three passes of a horizontal and a vertical box blur, which come
 * close to a gaussian blur of the given radius.
 */
public class Blur {

    private static final int PASSES = 3;

    public static Bitmap getBitmapBlurredWithMath(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        if (radius > 0) {
            for (int pass = 0; pass < PASSES; pass++) {
                boxBlur(pixels, buffer, height, width, radius, 1, width);
                boxBlur(buffer, pixels, width, height, radius, width, 1);
            }
        }

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    public static void getBitmapBlurredWithMathAsync(final Bitmap source, final int radius,
            AutomaticInvokerTaskListener<Bitmap> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Bitmap>(listener) {
            @Override
            protected Bitmap doInBackground() throws Exception {
                return getBitmapBlurredWithMath(source, radius);
            }
        });
    }

    /**
     * Averages every pixel with its neighbours within the radius along lines of the image.
     *
     * @param lineCount   number of lines to blur
     * @param lineLength  number of pixels in a line
     * @param pixelStep   distance in the array between two neighbours of a line
     * @param lineStep    distance in the array between the starts of two lines
     */
    private static void boxBlur(int[] in, int[] out, int lineCount, int lineLength, int radius,
            int pixelStep, int lineStep) {
        int windowSize = radius * 2 + 1;
        for (int line = 0; line < lineCount; line++) {
            int lineStart = line * lineStep;
            int sumA = 0;
            int sumR = 0;
            int sumG = 0;
            int sumB = 0;
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[lineStart + clamp(i, lineLength) * pixelStep];
                sumA += pixel >>> 24;
                sumR += (pixel >> 16) & 0xFF;
                sumG += (pixel >> 8) & 0xFF;
                sumB += pixel & 0xFF;
            }
            for (int i = 0; i < lineLength; i++) {
                out[lineStart + i * pixelStep] = ((sumA / windowSize) << 24)
                        | ((sumR / windowSize) << 16)
                        | ((sumG / windowSize) << 8)
                        | (sumB / windowSize);
                int leaving = in[lineStart + clamp(i - radius, lineLength) * pixelStep];
                int entering = in[lineStart + clamp(i + radius + 1, lineLength) * pixelStep];
                sumA += (entering >>> 24) - (leaving >>> 24);
                sumR += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                sumG += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                sumB += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
