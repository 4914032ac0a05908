/*
 * Checked exception naming which kind of date was left unset, via the type string.
 */
package com.zaltafen.pmx_client.exceptions;

public class DateNotSetException extends Exception {

    public DateNotSetException(String type) {
        super("Date is not set: " + type);
    }
}
