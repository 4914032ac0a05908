/*
 * Stand-in for MuPDF's Hit (com.artifex.mupdfdemo, not served by any registry), written from this app's
 * calls: what a click on a page hit, as MuPDFView.passClickEvent answers it. This app's page views
 * answer null, so no kind of hit is named here.
 */
package com.artifex.mupdfdemo;

public enum Hit {
}
