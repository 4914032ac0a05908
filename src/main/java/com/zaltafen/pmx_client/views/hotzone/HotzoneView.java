/*
 * Translucent highlight view for a reader widget's touch area. It paints a fixed highlight colour
 * as its background and, on request, pulses its alpha up to 0.3 and back down to 0 over two
 * seconds. The widget id, widget type and icon flag are plain holders that callers set and read.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;

public class HotzoneView extends View {

    public long mWidgetId;
    public WidgetType mWidgetType;
    private boolean mHasIcon;

    public HotzoneView(final Context context) {
        super(context);

        setBackgroundResource(R.color.reader_widget_hotzone_highlighting);
    }

    public void setHasIcon(boolean hasIcon) {
        mHasIcon = hasIcon;
    }

    public boolean hasIcon() {
        return mHasIcon;
    }

    public void doAnimation() {
        doShowAnimation(null);
    }

    /**
     * Chains two one-second ViewPropertyAnimator phases, with the second started from the first
     * one's end callback. Only the second phase reports to listenerAdapter, so a caller hears
     * onAnimationEnd once the view is fully transparent again.
     */
    public void doShowAnimation(final AnimatorListenerAdapter listenerAdapter) {

        // fade in, then fade out again
        animate()
                .alpha(0.3f)
                .setDuration(1000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {

                        animate()
                                .alpha(0f)
                                .setDuration(1000)
                                .setListener(listenerAdapter);
                    }
                });
    }
}
