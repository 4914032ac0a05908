/*
 * Pairs a widget id with a video path; the constructor takes the id first.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class ToggleVideoViewEvent {

    public String mVideoPath;
    public long mWidgetId;

    public ToggleVideoViewEvent(long widgetId, String videoPath) {
        mWidgetId = widgetId;
        mVideoPath = videoPath;
    }
}
