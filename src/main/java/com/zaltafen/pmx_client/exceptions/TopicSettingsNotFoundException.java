/*
 * Checked exception with a fixed message saying no topic settings exist.
 */
package com.zaltafen.pmx_client.exceptions;

public class TopicSettingsNotFoundException extends Exception {

    public TopicSettingsNotFoundException() {
        super("No topic settings found");
    }
}
