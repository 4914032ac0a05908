/*
 * Stand-in for MuPDF's Annotation (com.artifex.mupdfdemo, not served by any registry), written from this
 * app's calls: only its Type, the kind of markup that MuPDFView.markupSelection takes. This app's page
 * views make no markup, so no kind is named here.
 */
package com.artifex.mupdfdemo;

public class Annotation {

    public enum Type {
    }
}
