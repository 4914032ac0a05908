/*
 * Checked exception naming the cover's edition id for which no shop was found.
 */
package com.zaltafen.pmx_client.exceptions;

public class ShopNotFoundException extends Exception {

    public ShopNotFoundException(long editionId) {
        super("Shop not found of cover with id " + editionId);
    }
}
