/*
 * Carries only the long id of one widget.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class SetWidgetIconInProgressEvent {

    public long mWidgetId;

    public SetWidgetIconInProgressEvent(long widgetId) {
        mWidgetId = widgetId;
    }
}
