/*
 * Checked exception whose fixed message reports that the current process was cancelled.
 */
package com.zaltafen.pmx_client.exceptions;

public class CancellationException extends Exception {

    public CancellationException() {
        super("The current process was cancelled");
    }
}
