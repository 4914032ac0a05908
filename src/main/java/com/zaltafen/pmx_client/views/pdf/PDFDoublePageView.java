/*
 * Renders a two-page spread by treating two MuPDF documents, one per side, as a single page twice
 * as wide. setPage doubles the width handed to the base view. Each draw or update task then works
 * out from the patch origin whether the visible patch lies on the left page, on the right page, or
 * across the seam. In the seam case both halves are rendered into temporary bitmaps and composited
 * onto the target. Both cores are asked for the same mPageNumber.
 */
package com.zaltafen.pmx_client.views.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;

import com.artifex.mupdfdemo.CancellableTaskDefinition;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFDoublePageCancellableTaskDefinition;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.PDFBitmapSetEvent;

public class PDFDoublePageView extends LightPDFPageView {

    private static final String LOG_TAG = PDFDoublePageView.class.getSimpleName();

    /**
     * Left and right documents; the left one also supplies the file name for the bitmap-set event.
     */
    private MuPDFCore mLeftCore;
    private MuPDFCore mRightCore;
    /**
     * The screen width bounds the seam test, and the density sets the extra pixel added to each
     * page width.
     */
    private DisplayMetrics mDisplayMetrics;

    public PDFDoublePageView(final Context c, final MuPDFCore leftCore, final MuPDFCore rightCore, final Point parentSize) {
        super(c, parentSize);
        mLeftCore = leftCore;
        mRightCore = rightCore;
        mDisplayMetrics = getContext().getResources().getDisplayMetrics();
    }

    @Override
    protected CancellableTaskDefinition<Void, Void> getDrawPageTask(final Bitmap mergedBitmap, final int sizeX, final int sizeY, final int patchX, final int patchY,
                                                                    final int patchWidth, final int patchHeight) {

        // The double-page task definition hands doInBackground one cookie per core, and each
        // cookie goes to the matching core's call.
        return new MuPDFDoublePageCancellableTaskDefinition<Void, Void>(mLeftCore, mRightCore) {

            @Override
            public Void doInBackground(final MuPDFCore.Cookie leftCookie, final MuPDFCore.Cookie rightCookie, final Void... params) {
                handleDrawPage(leftCookie, rightCookie, sizeX, patchX, sizeY, patchY, patchWidth, patchHeight, mergedBitmap);
                return null;
            }
        };
    }

    private void handleDrawPage(final MuPDFCore.Cookie leftCookie, final MuPDFCore.Cookie rightCookie, final int sizeX, final int patchX, final int sizeY,
                                final int patchY, final int patchWidth, final int patchHeight, final Bitmap mergedBitmap) {

        // sizePatchDeltaX is how many pixels of the left page lie to the right of the patch
        // origin. Zero or less means the patch starts on the right page.
        final int halfSizeX = sizeX / 2;
        int sizePatchDeltaX = halfSizeX - patchX;

        // Take sizeX 2000 (half 1000) and an 800 px screen. patchX 400 gives 600, which is between
        // 0 and 800, so the pages are merged. patchX 100 gives 900, at least the screen width, so
        // only the left page is drawn. patchX 1200 gives -200, so only the right page is drawn,
        // starting 200 px into it.
        if(shouldMergedPages(sizePatchDeltaX)) {
            drawMergedPage(leftCookie, rightCookie, halfSizeX, sizeY, patchX, patchY,
                    patchWidth, patchHeight, mergedBitmap);

        } else if(shouldDrawOnlyLeftPage(sizePatchDeltaX)) {
            mLeftCore.drawPage(mergedBitmap, mPageNumber, halfSizeX, sizeY, patchX, patchY, patchWidth, patchHeight, leftCookie);

        } else {
            // Negating the delta gives the patch origin relative to the right page, which is
            // patchX - halfSizeX.
            mRightCore.drawPage(mergedBitmap, mPageNumber, halfSizeX, sizeY, -sizePatchDeltaX, patchY, patchWidth, patchHeight, rightCookie);
        }
    }

    /**
     * Merging applies only when the seam falls strictly inside one screen width of the patch
     * origin.
     */
    private boolean shouldMergedPages(final int sizePatchDeltaX) {
        return sizePatchDeltaX > 0 && sizePatchDeltaX < mDisplayMetrics.widthPixels;
    }

    private void drawMergedPage(final MuPDFCore.Cookie leftCookie, final MuPDFCore.Cookie rightCookie, final int halfSizeX, final int sizeY,
                                final int patchX, final int patchY, final int patchWidth, final int patchHeight, final Bitmap mergedBitmap) {

        final int sizePatchDeltaX = halfSizeX - patchX;
        // The left piece is exactly as wide as the part of the left page to the right of patchX,
        // and the right piece is a full half width. Both are new ARGB_8888 bitmaps on every call.
        final Bitmap bitmapLeft = Bitmap.createBitmap(sizePatchDeltaX, sizeY, Bitmap.Config.ARGB_8888);
        final Bitmap bitmapRight = Bitmap.createBitmap(halfSizeX, sizeY, Bitmap.Config.ARGB_8888);
        // Each page is rendered at half the spread width plus one density-scaled pixel (2 px at
        // density 2). The left page starts at patchX and the right page at its own left edge.
        mLeftCore.drawPage(bitmapLeft, mPageNumber, halfSizeX + (int) (1 * mDisplayMetrics.density), sizeY, patchX, patchY, patchWidth, patchHeight, leftCookie);
        mRightCore.drawPage(bitmapRight, mPageNumber, halfSizeX + (int) (1 * mDisplayMetrics.density), sizeY, 0, patchY, patchWidth, patchHeight, rightCookie);
        mergeBitmaps(mergedBitmap, bitmapLeft, bitmapRight, sizePatchDeltaX);
    }

    /**
     * Draws the left piece at the target's origin and the right piece at leftOffset, so the right
     * page begins where the left piece ends; with an offset of 600 the seam sits 600 px into the
     * patch.
     */
    private Bitmap mergeBitmaps(final Bitmap mergedBitmap, final Bitmap bitmapLeft, final Bitmap bitmapRight, final int leftOffset) {

        final Canvas _canvas = new Canvas(mergedBitmap);
        _canvas.drawBitmap(bitmapLeft, 0f, 0f, null);
        _canvas.drawBitmap(bitmapRight, leftOffset, 0f, null);
        return mergedBitmap;
    }

    /**
     * Reached only after the merge test fails, so a positive delta here means at least a screen
     * width of the left page remains.
     */
    private boolean shouldDrawOnlyLeftPage(final int sizePatchDeltaX) {
        return sizePatchDeltaX > 0;
    }

    @Override
    protected CancellableTaskDefinition<Void, Void> getUpdatePageTask(final Bitmap mergedBitmap, final int sizeX, final int sizeY, final int patchX,
                                                                      final int patchY, final int patchWidth, final int patchHeight) {

        return new MuPDFDoublePageCancellableTaskDefinition<Void, Void>(mLeftCore, mRightCore) {

            @Override
            public Void doInBackground(final MuPDFCore.Cookie leftCookie, final MuPDFCore.Cookie rightCookie, final Void... params) {
                handleUpdatePage(leftCookie, rightCookie, sizeX, patchX, sizeY, patchY, patchWidth, patchHeight, mergedBitmap);
                return null;
            }
        };
    }

    /**
     * Same three-way branching as handleDrawPage, but it calls each core's updatePage instead of
     * drawPage.
     */
    private void handleUpdatePage(final MuPDFCore.Cookie leftCookie, final MuPDFCore.Cookie rightCookie, final int sizeX, final int patchX, final int sizeY,
                                  final int patchY, final int patchWidth, final int patchHeight, final Bitmap mergedBitmap) {

        final int halfSizeX = sizeX / 2;
        int sizePatchDeltaX = halfSizeX - patchX;

        if(shouldMergedPages(sizePatchDeltaX)) {
            updateMergedPage(leftCookie, rightCookie, halfSizeX, sizeY, patchX, patchY, patchWidth, patchHeight, mergedBitmap);

        } else if(shouldDrawOnlyLeftPage(sizePatchDeltaX)) {
            mLeftCore.updatePage(mergedBitmap, mPageNumber, halfSizeX, sizeY, patchX, patchY, patchWidth, patchHeight, leftCookie);

        } else {
            mRightCore.updatePage(mergedBitmap, mPageNumber, halfSizeX, sizeY, -sizePatchDeltaX, patchY, patchWidth, patchHeight, rightCookie);
        }
    }

    private void updateMergedPage(final MuPDFCore.Cookie leftCookie, final MuPDFCore.Cookie rightCookie, final int halfSizeX, final int sizeY,
                                  final int patchX, final int patchY, final int patchWidth, final int patchHeight, final Bitmap mergedBitmap) {

        final int sizePatchDeltaX = halfSizeX - patchX;
        final Bitmap bitmapLeft = Bitmap.createBitmap(sizePatchDeltaX, sizeY, Bitmap.Config.ARGB_8888);
        final Bitmap bitmapRight = Bitmap.createBitmap(halfSizeX, sizeY, Bitmap.Config.ARGB_8888);
        mLeftCore.updatePage(bitmapLeft, mPageNumber, halfSizeX + (int) (1 * mDisplayMetrics.density), sizeY, patchX, patchY, patchWidth, patchHeight, leftCookie);
        mRightCore.updatePage(bitmapRight, mPageNumber, halfSizeX + (int) (1 * mDisplayMetrics.density), sizeY, 0, patchY, patchWidth, patchHeight, rightCookie);
        mergeBitmaps(mergedBitmap, bitmapLeft, bitmapRight, sizePatchDeltaX);
    }

    @Override
    public void setPage(final int page, final PointF size) {

        // Doubling the width in place makes the base view lay out the spread as one double-wide
        // page; the caller's PointF is changed as well.
        size.x *= 2;
        super.setPage(page, size);
    }

    @Override
    protected void onEntireBitmapSet() {
        // The event is posted after the base handling, and only when a left core exists.
        super.onEntireBitmapSet();

        if(null != mLeftCore) {
            EventBusProvider.getInstance().post(new PDFBitmapSetEvent(mLeftCore.getFileName()));
        }
    }

    @Override
    public void releaseResources() {

        try {
            // Destroying both cores and releasing the base view run on a new thread, cores first.
            // The call returns at once, and the catch covers only creating or starting that
            // thread.
            new Thread(new Runnable() {

                @Override
                public synchronized void run() {
                    mLeftCore.onDestroy();
                    mRightCore.onDestroy();
                    PDFDoublePageView.super.releaseResources();
                }
            }).start();

        } catch(Exception e) {
            Log.e(LOG_TAG, " :: releaseResources :: ", e);
        }
    }
}
