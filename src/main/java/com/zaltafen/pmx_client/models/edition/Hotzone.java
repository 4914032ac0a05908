/*
 * Describes a tappable rectangle on a page and links it to the widget it triggers and to an
 * optional control that supplies its icon. Calls that read the widget's content, type or id need
 * setWidget to have been called first.
 */
package com.zaltafen.pmx_client.models.edition;

import android.graphics.Rect;
import android.text.TextUtils;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.utils.Dimension;

public class Hotzone {
    public int mX;
    public int mY;
    public int mWidth;
    public int mHeight;
    private WidgetControl mWidgetControl;
    private Widget mWidget;

    /**
     * Android's Rect contains the left and top edges but not the right and bottom ones. With mX =
     * 10 and mWidth = 20, x values 10 to 29 hit the zone.
     */
    public boolean contains(int x, int y) {
        Rect rect = new Rect(mX, mY, mX + mWidth, mY + mHeight);
        return rect.contains(x, y);
    }

    public void setWidget(Widget widget) {
        this.mWidget = widget;
    }

    public void setWidgetControl(WidgetControl widgetControl) {
        mWidgetControl = widgetControl;
    }

    public boolean hasIcon() {
        // There is an icon only when a control is attached and its icon text is not empty.
        return mWidgetControl != null && !TextUtils.isEmpty(mWidgetControl.mIcon);
    }

    public String getContent() {
        return mWidget.mContent;
    }

    public int getWidgetIconId() {
        // Without a control, the filled-circle icon is used as the default.
        return mWidgetControl == null ? R.string.icon_widget_circle_filled : mWidgetControl.getWidgetIconId();
    }

    public WidgetType getType() {
        return mWidget.getType();
    }

    public Widget getWidget() {
        return mWidget;
    }

    public long getWidgetId() {
        return mWidget.mId;
    }

    public Dimension getDimension() {
        return new Dimension(mX, mY, mWidth, mHeight);
    }
}
