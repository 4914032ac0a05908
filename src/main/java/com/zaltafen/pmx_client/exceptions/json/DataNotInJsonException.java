/*
 * Checked exception naming the data type that was missing from a JSON payload.
 */
package com.zaltafen.pmx_client.exceptions.json;

public class DataNotInJsonException extends Exception {

    public DataNotInJsonException(String dataType) {
        super("No data found in json of type: " + dataType);
    }
}
