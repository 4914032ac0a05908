/*
 * Checked exception for a missing widget icon, taking either a free message or the id of the
 * widget it belongs to.
 */
package com.zaltafen.pmx_client.exceptions;

public class WidgetIconNotFoundException extends Exception {

    public WidgetIconNotFoundException(String message) {
        super(message);
    }

    public WidgetIconNotFoundException(long widgetId) {
        super("No widget icon found for widget id: " + widgetId);
    }
}
