/*
 * Checked exception for a missing category, either in general or for a given category id.
 */
package com.zaltafen.pmx_client.exceptions;

public class CategoryNotFoundException extends Exception {

    public CategoryNotFoundException() {
        super("No category found");
    }

    public CategoryNotFoundException(long categoryId) {
        super("No category found with id: " + categoryId);
    }
}
