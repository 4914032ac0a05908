/*
 * Checked exception naming the purchase product id that could not be found.
 */
package com.zaltafen.pmx_client.exceptions;

public class ProductNotFoundException extends Exception {

    public ProductNotFoundException(String id) {
        super("Purchase product not found with id: " + id);
    }
}
