/*
 * Checked exception for a failed file name extraction; the argument is appended as the reason.
 */
package com.zaltafen.pmx_client.exceptions;

public class FileNameExtractionException extends Exception {

    public FileNameExtractionException(String notFoundChar) {
        super("The extraction of the file name failed because: " + notFoundChar);
    }
}
