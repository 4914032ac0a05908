/*
 * Checked exception with a fixed message saying no profile is stored in the database.
 */
package com.zaltafen.pmx_client.exceptions;

public class ProfileNotFoundException extends Exception {

    public ProfileNotFoundException() {
        super("There is no profile persisted in the database");
    }
}
