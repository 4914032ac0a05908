/*
 * Checked exception naming the category id whose topic could not be found.
 */
package com.zaltafen.pmx_client.exceptions;

public class TopicNotFoundException extends Exception {

    public TopicNotFoundException(long categoryId) {
        super("Topic not found of category with id: " + categoryId);
    }
}
