/*
 * Checked exception reporting that the last location is null or too old to use.
 */
package com.zaltafen.pmx_client.exceptions;

public class LocationNotFoundException extends Exception {

    public LocationNotFoundException() {
        super("the last location is either null or outdated");
    }
}
