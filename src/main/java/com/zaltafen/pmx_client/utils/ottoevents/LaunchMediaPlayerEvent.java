/*
 * Carries the id of the widget whose media player should launch.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class LaunchMediaPlayerEvent {

    public long mWidgetId;

    public LaunchMediaPlayerEvent(long widgetId){
        mWidgetId = widgetId;
    }
}
