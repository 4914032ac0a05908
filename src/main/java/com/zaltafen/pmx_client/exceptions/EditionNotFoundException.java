/*
 * Checked exception for a missing edition: the no-argument form means the wanted edition is null,
 * the other names the id.
 */
package com.zaltafen.pmx_client.exceptions;

public class EditionNotFoundException extends Exception {

    public EditionNotFoundException() {
        super("The desired edition is null");
    }

    public EditionNotFoundException(long editionId) {
        super("No edition found with id: " + editionId);
    }
}
