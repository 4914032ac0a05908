/*
 * Stand-in for MuPDF's LinkInfo (com.artifex.mupdfdemo, not served by any registry), written from this
 * app's calls: a link on a page, found by hitLink and listed by getLinkInfo. This app's pages have none.
 */
package com.artifex.mupdfdemo;

public class LinkInfo {
}
