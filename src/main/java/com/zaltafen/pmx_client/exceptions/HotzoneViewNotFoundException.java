/*
 * Checked exception reporting that no hotzone view exists for the given widget id.
 */
package com.zaltafen.pmx_client.exceptions;

public class HotzoneViewNotFoundException extends Exception {

    public HotzoneViewNotFoundException(long widgetId) {
        super("No hotzoneView found with widgetId: " + widgetId);
    }
}
