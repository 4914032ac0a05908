/*
 * Stand-in for MuPDF's Annotation (com.artifex.mupdfdemo, not served by any registry), written from this
 * app's calls: only the kinds of text markup that MuPDFView.markupSelection names.
 */
package com.artifex.mupdfdemo;

public class Annotation {

    public enum Type {
        HIGHLIGHT, UNDERLINE, STRIKEOUT
    }
}
