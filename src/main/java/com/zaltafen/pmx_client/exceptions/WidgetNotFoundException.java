/*
 * Checked exception for a missing widget, taking either a free message or the widget id searched
 * for.
 */
package com.zaltafen.pmx_client.exceptions;

public class WidgetNotFoundException extends Exception {

    public WidgetNotFoundException(String message) {
        super(message);
    }

    public WidgetNotFoundException(long widgetId) {
        super("No widget found with id: " + widgetId);
    }
}
