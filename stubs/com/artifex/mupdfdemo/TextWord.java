/*
 * Stand-in for MuPDF's TextWord (com.artifex.mupdfdemo, not served by any registry), written from this
 * app's calls: a word of a page's text, as PageView.getText lists them. This app's pages list none.
 */
package com.artifex.mupdfdemo;

public class TextWord {
}
