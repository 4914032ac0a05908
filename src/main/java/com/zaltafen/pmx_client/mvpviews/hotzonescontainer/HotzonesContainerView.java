/*
 * Declares the calls a presenter can make on a Mosby MVP view that offsets, scales and translates
 * a hotzones container, adds hotzones, and manages video views, widget icons and sonar animations.
 * Per-widget calls are keyed by a long widget id.
 */
package com.zaltafen.pmx_client.mvpviews.hotzonescontainer;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.models.edition.Hotzone;

import java.util.List;

public interface HotzonesContainerView extends MvpView {

    void setLeftOffset(float offset);

    void setTopOffset(float offset);

    /**
     * Scale and both translations are passed in one call, so a transform is applied as a single
     * set of values.
     */
    void transformHotzonesContainer(float scale, float translationX, float translationY);

    float getTranslationX();

    float getTranslationY();

    void addHotzones(List<Hotzone> hotzones);

    void handleShowHotzones();

    void tryShowVideoView(long widgetId, String videoPath);

    void removeAllVideoViews();

    void trySetWidgetIcon(long widgetId, int iconResId);

    void trySetWidgetIconInProgress(long widgetId);

    void changePauseWidgetIconsToPlay();

    void animateWidgetIconSonarsWithDelay(int delay);

    boolean isVisibleToUser();

    void animateSearchHotzone(long widgetId);

    boolean isVideoViewVisible();

}
