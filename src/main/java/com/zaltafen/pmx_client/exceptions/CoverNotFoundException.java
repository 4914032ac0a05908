/*
 * Checked exception for missing covers: none at all, or none matching a given edition id.
 */
package com.zaltafen.pmx_client.exceptions;

public class CoverNotFoundException extends Exception {

    public CoverNotFoundException() {
        super("No covers found");
    }

    public CoverNotFoundException(long editionId) {
        super("No cover found with editionId: " + editionId);
    }
}
