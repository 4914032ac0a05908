package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

/**
 * A TextView that shows an icon: the glyph of an icon string (R.string.icon_...).
 */
public class IconView extends TextView {

    private int mTextSizeUnit = TypedValue.COMPLEX_UNIT_SP;

    public IconView(Context context) {
        super(context);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param textSizeUnit the TypedValue unit in which {@link #setTextSize(float)} takes the icon size
     */
    public IconView(Context context, int textSizeUnit) {
        super(context);
        mTextSizeUnit = textSizeUnit;
    }

    public void setIcon(int iconResId) {
        setText(iconResId);
    }

    public void setIcon(String icon) {
        setText(icon);
    }

    @Override
    public void setTextSize(float size) {
        setTextSize(mTextSizeUnit, size);
    }

    public void startRotateAnimation() {
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation));
    }

    public void stopRotateAnimation() {
        clearAnimation();
    }
}
