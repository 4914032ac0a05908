/*
 * Renders one page of a single MuPDF document inside the reader's page view. The draw and update
 * tasks both run on the core with the cookie their task definition supplies. A double tap posts an
 * event instead of being ignored, and finishing a full bitmap announces the document's file name.
 * Release hands the core's destruction and the base cleanup to a background thread.
 */
package com.zaltafen.pmx_client.views.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.artifex.mupdfdemo.CancellableTaskDefinition;
import com.artifex.mupdfdemo.MuPDFCancellableTaskDefinition;
import com.artifex.mupdfdemo.MuPDFCore;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.PDFBitmapSetEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SinglePageDoubleClickedEvent;

public class PDFSinglePageView extends LightPDFPageView {

    private static final String LOG_TAG = PDFSinglePageView.class.getSimpleName();

    private MuPDFCore mCore;
    private float mDensity;

    public PDFSinglePageView(final Context c, final MuPDFCore core, final Point parentSize) {
        super(c, parentSize);
        mCore = core;
        mDensity = c.getResources().getDisplayMetrics().density;
    }

    @Override
    protected CancellableTaskDefinition<Void, Void> getDrawPageTask(final Bitmap bm, final int sizeX, final int sizeY, final int patchX,
                                                                    final int patchY, final int patchWidth, final int patchHeight) {

        return new MuPDFCancellableTaskDefinition<Void, Void>(mCore) {

            @Override
            public Void doInBackground(final MuPDFCore.Cookie cookie, final Void... params) {
                // The page width passed to the core is one density-scaled pixel wider than sizeX,
                // for example 1080 + 3 at density 3, while the patch stays as given.
                mCore.drawPage(bm, mPageNumber, sizeX + (int) (1 * mDensity), sizeY, patchX, patchY, patchWidth, patchHeight, cookie);
                return null;
            }
        };
    }

    @Override
    protected CancellableTaskDefinition<Void, Void> getUpdatePageTask(final Bitmap bm, final int sizeX, final int sizeY, final int patchX,
                                                                      final int patchY, final int patchWidth, final int patchHeight) {

        return new MuPDFCancellableTaskDefinition<Void, Void>(mCore) {

            @Override
            public Void doInBackground(final MuPDFCore.Cookie cookie, final Void... params) {
                // Updates the existing bitmap at the same widened page size used for drawing, so
                // both passes render at one scale.
                mCore.updatePage(bm, mPageNumber, sizeX + (int) (1 * mDensity), sizeY, patchX, patchY, patchWidth, patchHeight, cookie);
                return null;
            }
        };
    }

    @Override
    public void passDoubleClickEvent(final float pX, final float pY) {
        // Overrides the base no-op so that a double tap on a single page is reported; the tap
        // position is not sent.
        EventBusProvider.getInstance().post(new SinglePageDoubleClickedEvent());
    }

    @Override
    protected void onEntireBitmapSet() {
        super.onEntireBitmapSet();

        if(null != mCore) {
            EventBusProvider.getInstance().post(new PDFBitmapSetEvent(mCore.getFileName()));
        }
    }

    @Override
    public void releaseResources() {

        try {
            // The core is destroyed before the base resources are released, off the calling
            // thread. Only an Error raised while creating or starting the thread is caught and
            // logged.
            new Thread(new Runnable() {

                @Override
                public synchronized void run() {
                    mCore.onDestroy();
                    PDFSinglePageView.super.releaseResources();
                }
            }).start();

        } catch (final Error e) {
            Log.e(LOG_TAG, " :: releaseResources :: ", e);
        }
    }
}
