/*
 * Base for the reader's MuPDF page views that turns scaling, scrolling and taps into event-bus
 * posts. It switches off the link, selection, annotation and drawing features by returning empty
 * results. Subclasses supply only the rendering tasks. The scale reported to the base PageView is
 * the value last passed to setScale, which also drives the zoom-state events and the
 * click-coordinate conversion.
 */
package com.zaltafen.pmx_client.views.pdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.artifex.mupdfdemo.Annotation;
import com.artifex.mupdfdemo.Hit;
import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.MuPDFView;
import com.artifex.mupdfdemo.PageView;
import com.artifex.mupdfdemo.TextWord;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.PDFViewZoomedInEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PDFViewZoomedOutEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderPageClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TransformPageEvent;

public abstract class LightPDFPageView extends PageView implements MuPDFView {

    /**
     * Tracks whether a zoomed-in event has been posted, so that event is sent once per crossing
     * above scale 1.
     */
    private boolean mIsZoomedIn;
    protected float mScale;

    public LightPDFPageView(final Context c, final Point parentSize) {
        super(c, parentSize);
    }

    @Override
    public void setScale(final float scale) {
        // Stored first because the transform event and getScale both read mScale.
        mScale = scale;
        invokeTransformPageEvent();
        handleInvokeZoomStateEvent(scale);
    }

    private void invokeTransformPageEvent() {
        EventBusProvider.getInstance().post(new TransformPageEvent(mScale, getX(), getY()));
    }

    private void handleInvokeZoomStateEvent(final float scale) {

        // Above 1, a zoomed-in event is posted only on the transition. At 1 or below, a zoomed-out
        // event is posted on every call, repeats included.
        if(scale > 1f) {
            if(!mIsZoomedIn) {
                EventBusProvider.getInstance().post(new PDFViewZoomedInEvent());
                mIsZoomedIn = true;
            }
        } else {
            EventBusProvider.getInstance().post(new PDFViewZoomedOutEvent());
            mIsZoomedIn = false;
        }
    }


    @Override
    public void onScroll() {
        // Each scroll step and the final settle report the current scale and view position, so
        // listeners can follow the page.
        EventBusProvider.getInstance().post(new TransformPageEvent(mScale, getX(), getY()));
    }

    @Override
    public void onScrollSettled() {
        EventBusProvider.getInstance().post(new TransformPageEvent(mScale, getX(), getY()));
    }

    @Override
    public Hit passClickEvent(final float pX, final float pY) {
        // Tap coordinates are converted to unscaled page coordinates before posting. Returning
        // null reports that nothing on the page was hit.
        EventBusProvider.getInstance().post(new ReaderPageClickedEvent(getTransformedX(pX), getTransformedY(pY)));
        return null;
    }

    /**
     * Undoes the pan and the zoom. A positive view offset is clamped to 0, then the result is
     * (click - offset) / scale; with scale 2, getX -200 and a click at 100 this gives 50 + 100 =
     * 150.
     */
    private int getTransformedX(final float clickedX) {
        float _realX = getX();
        _realX = _realX > 0 ? 0 : _realX;
        return (int)(clickedX / mScale - (_realX / mScale));
    }

    private int getTransformedY(final float clickedY) {
        float _realY = getY();
        _realY = _realY > 0 ? 0 : _realY;
        return (int)(clickedY / mScale - (_realY / mScale));
    }

    @Override
    protected float getScale() {
        return mScale;
    }

    @Override
    public void passDoubleClickEvent(final float pX, final float pY) {
        // do nothing
    }

    @Override
    public LinkInfo hitLink(final float x, final float y) { return null; }

    @Override
    public boolean copySelection() { return false; }

    @Override
    public boolean markupSelection(final Annotation.Type type) { return false; }

    @Override
    public void deleteSelectedAnnotation() {}

    @Override
    public void deselectAnnotation() {}

    @Override
    public boolean saveDraw() {return false;}

    @Override
    public void setChangeReporter(final Runnable reporter) {}

    /**
     * Empty arrays rather than null, so the base class finds no links and no text.
     */
    @Override
    protected LinkInfo[] getLinkInfo() { return new LinkInfo[]{}; }

    @Override
    protected TextWord[][] getText() { return new TextWord[][]{}; }

    @Override
    protected void addMarkup(final PointF[] quadPoints, final Annotation.Type type) {}

}
