/*
 * Carries the id of a widget whose search hotzone should animate.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class AnimateSearchHotzoneEvent {
    public long mWidgetId;

    public AnimateSearchHotzoneEvent(long widgetId){
        mWidgetId = widgetId;
    }
}
