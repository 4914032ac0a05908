/*
 * Pairs a widget id with an int icon resource id, both public and mutable.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class SetWidgetIconEvent {

    public long mWidgetId;
    public int mIconResId;

    public SetWidgetIconEvent(long widgetId, int iconResId) {
        mWidgetId = widgetId;
        mIconResId = iconResId;
    }
}
