/*
 * Replacement for Volley's com.android.volley.toolbox.NetworkImageView: the served Volley 1.0.19 has no
 * OnImageLoadedListener and no mIsImageLoaded / mShouldReloadOnLayout / mIgnoreIsImmediate, which the
 * PMX client uses.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;

/**
 * An ImageView that loads its image from a URL through an ImageLoader, showing a default image until then.
 * A layout pass loads the image at the view's size unless mShouldReloadOnLayout is false; then
 * setImageUrl loads it at once at whatever size the view has.
 */
public class NetworkImageView extends ImageView {

    /** Whether the image of the current URL is shown. */
    public boolean mIsImageLoaded;

    /** Whether a layout pass (re)loads the image; if false, setImageUrl loads it right away. */
    public boolean mShouldReloadOnLayout = true;

    /**
     * Whether an image the loader answers with at once (from its cache) during a layout pass is shown at
     * once too, instead of right after the layout pass.
     */
    public boolean mIgnoreIsImmediate;

    private String mUrl;
    private int mDefaultImageId;
    private ImageLoader mImageLoader;
    private ImageLoader.ImageContainer mImageContainer;
    private OnImageLoadedListener mOnImageLoadedListener;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        loadImageIfNecessary(false);
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Sets the listener told when the image is shown; if it already is, the listener is told at once.
     */
    public void setOnImageLoadedListener(OnImageLoadedListener onImageLoadedListener) {
        mOnImageLoadedListener = onImageLoadedListener;
        if (mIsImageLoaded && mOnImageLoadedListener != null) {
            mOnImageLoadedListener.onImageLoaded(mImageContainer.getBitmap());
        }
    }

    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        if (TextUtils.isEmpty(mUrl)) {
            if (!isInLayoutPass) {
                cancelRequest();
                showDefaultImage();
            }
            return;
        }
        if (mImageContainer != null && mUrl.equals(mImageContainer.getRequestUrl())) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        boolean isWrapWidth = params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean isWrapHeight = params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT;
        if (mShouldReloadOnLayout && getWidth() == 0 && getHeight() == 0 && !(isWrapWidth && isWrapHeight)) {
            return;
        }
        cancelRequest();
        showDefaultImage();
        mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isImmediate && isInLayoutPass && !mIgnoreIsImmediate) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                } else if (response.getBitmap() != null) {
                    showImage(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showDefaultImage();
            }
        }, isWrapWidth ? 0 : getWidth(), isWrapHeight ? 0 : getHeight(), getScaleType());
    }

    private void showImage(Bitmap bitmap) {
        setImageBitmap(bitmap);
        mIsImageLoaded = true;
        if (mOnImageLoadedListener != null) {
            mOnImageLoadedListener.onImageLoaded(bitmap);
        }
    }

    private void showDefaultImage() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    private void cancelRequest() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
        mIsImageLoaded = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mShouldReloadOnLayout) {
            loadImageIfNecessary(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            cancelRequest();
            setImageBitmap(null);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Told when the image of the URL is shown.
     */
    public interface OnImageLoadedListener {
        void onImageLoaded(Bitmap bitmap);
    }
}
