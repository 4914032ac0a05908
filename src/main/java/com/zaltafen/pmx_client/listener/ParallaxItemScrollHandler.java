/*
 * Shifts the image inside each visible list row vertically, in proportion to the row's distance
 * from the list's center, to give a parallax effect. Scrolls in both directions run the same pass
 * over the list's current children. Each child's tag must be a holder that exposes its image view.
 * Image height, list center and the starting translation are cached on first use and shared by all
 * rows.
 */
package com.zaltafen.pmx_client.listener;

import android.graphics.Matrix;
import android.widget.ImageView;

import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.views.ObservableListView;

public class ParallaxItemScrollHandler
        <ViewHolder extends ParallaxItemScrollHandler.ParallaxScrollViewHolder> implements OnDetectScrollListener {

    public static final int PARALLAX_SCROLL_FACTOR = 15;
    private int mOffset;
    private int mListViewCenterY;
    private int mImageCenterY;
    private float mInitialOffset;
    private boolean mInitialOffsetRead;
    private float[] mMatrixValues;
    private int mChildCount;
    private int mImageViewHeight;
    private Matrix mImageMatrix;
    private ImageView mImageView;
    private ObservableListView mListView;

    public ParallaxItemScrollHandler(ObservableListView observableListView) {
        mListView = observableListView;
    }

    @Override
    public void onUpScrolling(int offset) {
        handleTranslateImagePositions();
    }

    private void handleTranslateImagePositions() {
        mChildCount = mListView.getChildCount();

        for (int i = 0; i < mChildCount; i++) {
            // A tag that is not a ParallaxScrollViewHolder raises ClassCastException, and a
            // missing tag causes a NullPointerException on the next line.
            ViewHolder holder = (ViewHolder) mListView.getChildAt(i).getTag();
            mImageView = holder.getImageView();
            handleTranslateImagePosition(mImageView);
        }
    }

    public void handleTranslateImagePosition(ImageView imageView) {
        // Zero means not yet measured; the first non-zero value is kept, so all rows are assumed
        // to share one height and later list resizes are ignored.
        mImageViewHeight = (mImageViewHeight == 0) ? imageView.getHeight() : mImageViewHeight;
        mListViewCenterY = (mListViewCenterY == 0) ? (mListView.getHeight() / 2) : mListViewCenterY;
        mImageCenterY = UiUtils.getLocationOnScreen(imageView)[1] + (mImageViewHeight / 2);
        // With list center 800 and image center 500, (800 - 500) / 15 = 20 px downward; integer
        // division truncates and gives 0 when the distance is under 15.
        mOffset = (mListViewCenterY - mImageCenterY) / PARALLAX_SCROLL_FACTOR;
        mImageMatrix = imageView.getImageMatrix();
        mMatrixValues = new float[9];
        mImageMatrix.getValues(mMatrixValues);
        // The starting translation is read once, from the first image handled, and used as the
        // base for every image.
        if (!mInitialOffsetRead) {
            mInitialOffset = mMatrixValues[Matrix.MTRANS_Y];
            mInitialOffsetRead = true;
        }
        // The translation is replaced rather than added to, so the result depends only on the
        // row's current position.
        mMatrixValues[Matrix.MTRANS_Y] = mInitialOffset + mOffset;
        mImageMatrix.setValues(mMatrixValues);
        imageView.setImageMatrix(mImageMatrix);
        imageView.invalidate();
    }

    @Override
    public void onDownScrolling(int offset) {
        handleTranslateImagePositions();
    }

    public interface ParallaxScrollViewHolder {
        ImageView getImageView();
    }
}
