/*
 * Stand-in for MuPDF's MuPDFView (com.artifex.mupdfdemo, not served by any registry), written from this
 * app's calls: what a page view offers the reader view that holds it (zoom and scroll notices, clicks,
 * links, selection and markup).
 */
package com.artifex.mupdfdemo;

public interface MuPDFView {

    void setScale(float scale);

    void onScroll();

    void onScrollSettled();

    Hit passClickEvent(float x, float y);

    void passDoubleClickEvent(float x, float y);

    LinkInfo hitLink(float x, float y);

    boolean copySelection();

    boolean markupSelection(Annotation.Type type);

    void deleteSelectedAnnotation();

    void deselectAnnotation();

    boolean saveDraw();

    void setChangeReporter(Runnable reporter);
}
