/*
 * Shows one decrypted page image in a zoomable PhotoView that is added on top of the layout from
 * BasePageFragment. initViews creates the view hidden and transparent, then wires tap, scale and
 * matrix listeners; single taps and matrix changes become event bus events for the rest of the
 * reader. Loading starts from loadPageImageAsyncIfNeeded and runs BitmapLoader on the UI thread
 * with this fragment as the listener. A loaded bitmap fades the view in and then hides the
 * placeholders, and a failed load goes to the presenter's re-encryption check. The view's alpha
 * also serves as the "already loaded" flag.
 */
package com.zaltafen.pmx_client.mvpviews.basejpgpage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltafen.pmx_client.listener.BitmapTaskListener;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePageFragment;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderPageClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TransformPageEvent;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public abstract class JPGBasePageFragment extends BasePageFragment implements JPGBasePageView,
        BitmapTaskListener {

    protected PhotoView mPageImageView;

    @Override
    protected void initViews() {
        super.initViews();
        // Must run first, because it creates mPageImageView and the three listener setters below
        // dereference it.
        addPageImageViewToLayout();
        setOnDoubleTapListener();
        setOnScaleChangeListener();
        setOnMatrixChangeListener();
    }

    private void addPageImageViewToLayout() {
        mPageImageView = new PhotoView(mContext);
        mPageImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mPageImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Kept at alpha 0 and GONE until a bitmap arrives; loadPageImageAsyncIfNeeded reads alpha
        // 0 as "not loaded yet".
        mPageImageView.setAlpha(0f);
        mPageImageView.setVisibility(View.GONE);
        mLayout.addView(mPageImageView);
    }

    private void setOnDoubleTapListener() {
        mPageImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                handleSingleTap(e);
                return false;
            }

            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                handleDoubleTap(e);
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }

    private void handleSingleTap(final MotionEvent e) {
        // Maps the tap from view pixels to unzoomed page coordinates using the current scale and
        // the matrix translation, then posts them.
        float scale = mPageImageView.getScale();
        float[] values = new float[9];
        Matrix m = mPageImageView.getImageMatrix();
        m.getValues(values);
        EventBusProvider.getInstance().post(new ReaderPageClickedEvent(
                getTransformedX(e.getX(), values[Matrix.MTRANS_X], scale),
                getTransformedY(e.getY(), values[Matrix.MTRANS_Y], scale)));
    }

    /**
     * Undoes zoom and pan. A positive translation (image smaller than the view and centred) is
     * ignored, and a negative one is the pan offset. Example: x=300, translationX=-200, scale=2
     * gives 150+100=250; with translationX=50 it gives 150. The result is truncated to int.
     */
    private int getTransformedX(final float x, final float translationX, final float scale) {
        return (int) (x / scale - (translationX > 0 ? 0 : translationX) / scale);
    }

    private int getTransformedY(final float y, final float translationY, final float scale) {
        return (int) (y / scale - (translationY > 0 ? 0 : translationY) / scale);
    }

    protected void handleDoubleTap(final MotionEvent e) {
        // Toggles zoom with animation: above 1 it returns to 1, otherwise (exactly 1 included) it
        // zooms to 2 around the tap point.
        mPageImageView.setScale(mPageImageView.getScale() > 1 ? 1 : 2, e.getX(), e.getY(), true);
    }

    private void setOnScaleChangeListener() {
        mPageImageView.setOnScaleChangeListener(new PhotoViewAttacher.OnScaleChangeListener() {
            @Override
            public void onScaleChange(final float scaleFactor, final float focusX,
                                      final float focusY) {
                mPageImageView.setHorizontalDragEnabled(true);
            }
        });
    }

    private void setOnMatrixChangeListener() {
        mPageImageView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(final RectF rectF) {
                invokeTransformPageIfNeeded(rectF);
            }
        });
    }

    private void invokeTransformPageIfNeeded(final RectF rectF) {
        // Only the page visible to the user posts, so pages that are not visible do not broadcast
        // their zoom and offset.
        if (isVisibleToUser()) {
            EventBusProvider.getInstance().post(new TransformPageEvent(
                    mPageImageView.getScale(), rectF.left, rectF.top));
        }
    }

    @Override
    public void loadPageImageAsyncIfNeeded(final String... paths) {
        // Alpha rises only once the fade-in begins, so a second call made before the bitmap
        // arrives starts another load.
        if (mPageImageView.getAlpha() == 0) { // image has not been loaded yet
            loadPageImageAsync(paths);
        }
    }

    private void loadPageImageAsync(final String[] paths) {
        final Activity activity = getActivity();
        // getActivity is null when the fragment is detached, and the load is then skipped without
        // notice.
        if (activity != null) {
            loadPageImageAsync(activity, paths);
        }
    }

    private void loadPageImageAsync(@NonNull final Activity activity, final String[] paths) {
        // Posting to the UI thread lets this be called from any thread, while BitmapLoader
        // receives the view on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passing this fragment as the listener routes the result back to onBitmapLoaded
                // or onBitmapLoadingFailed.
                BitmapLoader.loadDecryptedPageBitmap(
                        mPageImageView, null, JPGBasePageFragment.this, paths);
            }
        });
    }

    @Override
    public void onBitmapLoaded(@NonNull final Bitmap bitmap) {
        // The bitmap argument is not used here; only the fade-in is started.
        animatePageImageViewIn();
    }

    private void animatePageImageViewIn() {
        // Made visible before alpha animates from 0 to 1 over 200 ms. The placeholders are hidden
        // only when the fade ends, so no blank frame shows in between.
        mPageImageView.setVisibility(View.VISIBLE);
        mPageImageView.animate()
                .alpha(1)
                .setDuration(200L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(@NonNull final Animator animation) {
                        hidePlaceholderViews();
                    }
                });
    }

    @Override
    public void onBitmapLoadingFailed(@NonNull Exception e) {
        // The presenter decides from the exception whether the edition needs re-encrypting.
        presenter.tryReEncryptEditionIfNeededAsync(e);
    }

    @Override
    public void zoomOutReaderView() {
        // Null-checked because this can be called before initViews has created the view.
        if (mPageImageView != null) {
            // Resets to scale 1 without animation.
            mPageImageView.setScale(1F, false);
        }
    }
}
