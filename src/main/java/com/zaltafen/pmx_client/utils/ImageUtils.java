package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.exceptions.ScreenViewIsNullException;

public class ImageUtils {

    public static final String QUALITY = "quality";
    public static final String ASPECT = "aspect";
    public static final String URL = "url";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String GRAVITY = "gravity";
    public static final String ASPECT_FIT = "fit";
    public static final String ASPECT_FILL = "fill";
    public static final String ASPECT_TOPIC = "topic";
    public static final String ASPECT_LIMIT = "limit";
    public static final String GRAVITY_NONE = "gravity_none";

    /**
     * Get the sized URL limited by the given width.
     *
     * @param url The only value needed by the CDN URL to get the image
     * @return A valid URL to get the image from
     */
    public static String getSizedImageUrlByWidth(String url, int width) throws Exception {
        return getSizedImageUrl(url, width, -1, ASPECT_LIMIT, 100, GRAVITY_NONE);
    }

    public static String getSizedImageUrlByWidth(String url, int width, int quality) throws Exception {
        return getSizedImageUrl(url, width, -1, ASPECT_LIMIT, quality, GRAVITY_NONE);
    }

    /**
     * The base method to get an image sized for the specified bounds from the CDN URL.
     *
     * @param url     The only value needed by the CDN URL to get the image
     * @param width   The desired image width in the result URL
     * @param height  The desired image height in the result URL
     * @param aspect  The aspect for how to translate the given parameters
     * @param quality The desired image quality in the result URL
     * @param gravity The gravity of the image, or {@link ImageUtils#GRAVITY_NONE} to omit it
     * @return A valid URL to get the image from
     */
    public static String getSizedImageUrl(String url, int width, int height, String aspect, int quality, String gravity)
            throws Exception {
        if (TextUtils.isEmpty(url)) {
            throw new Exception("given url is null");
        }

        float dpiScale = PMXApplication.getDisplayMetrics().density;
        String CDNUrl = PreferencesHelper.getCdnUrl();
        Uri.Builder uriBuilder = Uri.parse(CDNUrl).buildUpon();

        uriBuilder.appendQueryParameter(ASPECT, aspect);

        appendGravity(gravity, uriBuilder);

        appendHeight((int) (height * dpiScale), uriBuilder);
        uriBuilder.appendQueryParameter(QUALITY, String.valueOf(quality));
        uriBuilder.appendQueryParameter(URL, url);
        appendWidth((int) (width * dpiScale), uriBuilder);

        return uriBuilder.build().toString();
    }

    private static void appendGravity(String gravity, Uri.Builder uriBuilder) {
        /* The gravity parameter is omitted when the given value is {@link ImageUtils#GRAVITY_NONE} */
        if (!TextUtils.equals(gravity, GRAVITY_NONE)) {
            uriBuilder.appendQueryParameter(GRAVITY, gravity);
        }
    }

    private static void appendWidth(int width, Uri.Builder uriBuilder) {
        if (width > 0) {
            uriBuilder.appendQueryParameter(WIDTH, String.valueOf(width));
        }
    }

    private static void appendHeight(int height, Uri.Builder uriBuilder) {
        if (height > 0) {
            uriBuilder.appendQueryParameter(HEIGHT, String.valueOf(height));
        }
    }

    /**
     * Same as {@link ImageUtils#getSizedImageUrl(String, int, int, String, int, String)} but with
     * {@link ImageUtils#ASPECT_LIMIT}, quality 100 and {@link ImageUtils#GRAVITY_NONE} as defaults.
     *
     * @param url    The only value needed by the CDN URL to get the image
     * @param height The desired image height in the result URL
     * @return A valid URL to get the image from
     */
    public static String getSizedImageUrlByHeight(String url, int height) throws Exception {
        return getSizedImageUrlByHeight(url, height, 100);
    }

    /**
     * Same as {@link ImageUtils#getSizedImageUrl(String, int, int, String, int, String)} but with
     * {@link ImageUtils#ASPECT_LIMIT} and {@link ImageUtils#GRAVITY_NONE} as defaults.
     *
     * @param url     The only value needed by the CDN URL to get the image
     * @param height  The desired image height in the result URL
     * @param quality The desired image quality in the result URL
     * @return A valid URL to get the image from
     */
    public static String getSizedImageUrlByHeight(String url, int height, int quality) throws Exception {
        return getSizedImageUrl(url, -1, height, ASPECT_LIMIT, quality, GRAVITY_NONE);
    }

    /**
     * Very specific method for topic images
     *
     * @return image URL
     */
    public static String getImageUrlForTopic(String url, int width, int height, String gravity) throws Exception {
        return getSizedImageUrl(url, width, height, ASPECT_TOPIC, 100, gravity);
    }

    /* ***************************** */
    /* Image / Screen Shot Utilities */
    /* ***************************** */

    public static Bitmap getScreenshotBitmap(Activity activity) throws ScreenViewIsNullException {
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    View screenView = decorView.getRootView();
                    if (screenView != null) {
                        return getScreenshotBitmap(screenView);
                    }
                }
            }
        }

        throw new ScreenViewIsNullException();
    }

    public static Bitmap getScreenshotBitmap(View screenView) {
        screenView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
        screenView.setDrawingCacheEnabled(false);
        screenView.invalidate();
        return bitmap;
    }

    /**
     * Redraws the given bitmap onto itself with a lighting color filter of the given color.
     */
    public static Bitmap createColoredBitmap(Bitmap bitmapToColor, int color) {
        Canvas c = new Canvas(bitmapToColor);
        Paint paint = new Paint(color);
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        c.drawBitmap(bitmapToColor, 0, 0, paint);
        return bitmapToColor;
    }

}
