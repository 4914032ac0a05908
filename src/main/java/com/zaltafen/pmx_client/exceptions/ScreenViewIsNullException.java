/*
 * Checked exception saying a screenshot could not be taken because something was null.
 */
package com.zaltafen.pmx_client.exceptions;

public class ScreenViewIsNullException extends Exception {

    public ScreenViewIsNullException() {
        super("Couldn't take a screenshot because something is null");
    }
}
