/*
 * Checked exception for a missing page: a null current page, a free message, a long page id or an
 * int page index, the form being chosen by argument type.
 */
package com.zaltafen.pmx_client.exceptions;

public class PageNotFoundException extends Exception {

    public PageNotFoundException() {
        super("Current page is null");
    }

    public PageNotFoundException(String message) {
        super(message);
    }

    public PageNotFoundException(long pageId) {
        super("No page found with id: " + pageId);
    }

    public PageNotFoundException(int pageIndex) {
        super("No page found with pageIndex: " + pageIndex);
    }
}
