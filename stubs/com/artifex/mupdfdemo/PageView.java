/*
 * Stand-in for MuPDF's PageView (com.artifex.mupdfdemo, not served by any registry), written from this
 * app's calls: a view that shows one page, fitted into the size of its parent, as a bitmap that its
 * subclass's draw task paints in the background. Subclasses supply the draw tasks and the page's links,
 * text and markup.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

public abstract class PageView extends ViewGroup {

    private static final String LOG_TAG = PageView.class.getSimpleName();

    protected int mPageNumber;

    private final Point mParentSize;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ImageView mEntire;

    private Point mSize;
    private Bitmap mEntireBitmap;
    private DrawTask mDrawTask;

    public PageView(Context c, Point parentSize) {
        super(c);
        mParentSize = parentSize;
        mEntire = new ImageView(c);
        mEntire.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mEntire);
        setBackgroundColor(Color.WHITE);
    }

    /** Shows an empty page while the page's size is not known yet. */
    public void blank(int page) {
        cancelDraw();
        mPageNumber = page;
        mEntire.setImageBitmap(null);
        recycleEntireBitmap();
        setBackgroundColor(Color.WHITE);
    }

    /** Shows the page of this size (in PDF points), fitted into the parent, and starts drawing it. */
    public void setPage(int page, PointF size) {
        cancelDraw();
        mPageNumber = page;

        Point fitInto = getFitIntoSize();
        float scale = Math.min(fitInto.x / size.x, fitInto.y / size.y);
        mSize = new Point(Math.max(1, (int) (size.x * scale)), Math.max(1, (int) (size.y * scale)));
        requestLayout();

        Bitmap bitmap = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
        CancellableTaskDefinition<Void, Void> definition =
                getDrawPageTask(bitmap, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y);
        startDrawTask(new DrawTask(page, bitmap, definition));
    }

    private Point getFitIntoSize() {
        if (mParentSize != null && mParentSize.x > 0 && mParentSize.y > 0) {
            return mParentSize;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    private synchronized void startDrawTask(DrawTask task) {
        mDrawTask = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int getPage() {
        return mPageNumber;
    }

    /** Stops the drawing in progress, if any. May be called from any thread. */
    public synchronized void cancelDraw() {
        if (mDrawTask != null) {
            mDrawTask.stop();
            mDrawTask = null;
        }
    }

    /** Stops drawing and lets go of the page's bitmap. May be called from any thread. */
    public void releaseResources() {
        cancelDraw();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mEntire.setImageBitmap(null);
                recycleEntireBitmap();
            }
        });
    }

    private void recycleEntireBitmap() {
        if (mEntireBitmap != null) {
            mEntireBitmap.recycle();
            mEntireBitmap = null;
        }
    }

    private void onDrawTaskFinished(DrawTask task) {
        synchronized (this) {
            if (mDrawTask != task) {
                task.mBitmap.recycle();
                return;
            }
            mDrawTask = null;
        }
        recycleEntireBitmap();
        mEntireBitmap = task.mBitmap;
        mEntire.setImageBitmap(mEntireBitmap);
        onEntireBitmapSet();
    }

    /** Called on the main thread once the whole page's bitmap is shown. */
    protected void onEntireBitmapSet() {
    }

    /** The zoom the page is shown at; 1 when it is fitted into its parent. */
    protected float getScale() {
        return 1f;
    }

    protected abstract CancellableTaskDefinition<Void, Void> getDrawPageTask(Bitmap bm, int sizeX, int sizeY,
            int patchX, int patchY, int patchWidth, int patchHeight);

    protected abstract CancellableTaskDefinition<Void, Void> getUpdatePageTask(Bitmap bm, int sizeX, int sizeY,
            int patchX, int patchY, int patchWidth, int patchHeight);

    protected abstract LinkInfo[] getLinkInfo();

    protected abstract TextWord[][] getText();

    protected abstract void addMarkup(PointF[] quadPoints, Annotation.Type type);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point size = mSize != null ? mSize : getFitIntoSize();
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? size.x : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? size.y : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        mEntire.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mEntire.layout(0, 0, right - left, bottom - top);
    }

    /** Runs a draw task definition in the background and shows its bitmap when it is done. */
    private class DrawTask extends AsyncTask<Void, Void, Boolean> {

        private final int mPage;
        private final Bitmap mBitmap;
        private final CancellableTaskDefinition<Void, Void> mDefinition;

        DrawTask(int page, Bitmap bitmap, CancellableTaskDefinition<Void, Void> definition) {
            mPage = page;
            mBitmap = bitmap;
            mDefinition = definition;
        }

        void stop() {
            mDefinition.doCancel();
            cancel(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                mDefinition.doInBackground();
                return !isCancelled();
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, ":: doInBackground :: page " + mPage, e);
                return false;
            } finally {
                mDefinition.doCleanup();
            }
        }

        @Override
        protected void onPostExecute(Boolean isDrawn) {
            if (isDrawn) {
                onDrawTaskFinished(this);
            }
        }
    }
}
