/*
 * Checked exception for a failed bitmap load, prefixing the given message with a fixed tag.
 */
package com.zaltafen.pmx_client.exceptions;

public class LoadBitmapException extends Exception {

    public LoadBitmapException(String message) {
        super(":: Bitmap loading failed :: " + message);
    }
}
