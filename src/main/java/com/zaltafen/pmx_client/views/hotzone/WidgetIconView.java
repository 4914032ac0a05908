/*
 * Compound widget marker that stacks a circle glyph (the sonar) and the widget's glyph icon, both
 * centred, in a RelativeLayout, and can pulse the sonar outward to draw attention. Construction
 * turns the dp constants into pixel sizes, adds the sonar and then the icon, and builds one
 * reusable sonar animator. centerInDimension places the whole view over a rectangle in its parent.
 * The icon's rotation and glyph text are handed through to IconView.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.views.IconView;

public class WidgetIconView extends RelativeLayout {

    /**
     * Sizes in dp; initSizes turns them into pixels.
     */
    private static final int SONAR_SIZE = 30;
    private static final int ICON_SIZE = 20;
    private static final int ICON_PADDING = 10;

    private IconView mSonar;
    private IconView mIcon;
    private ObjectAnimator mSonarAnimator;

    private int mSonarSize;
    private int mIconSize;
    private int mIconPadding;

    public long mWidgetId;

    public WidgetIconView(final Context context) {
        super(context);
        init(context);
    }

    public WidgetIconView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(final Context context) {
        initSizes();
        // The sonar is added before the icon, so it is drawn beneath it.
        initSonar(context);
        initIcon(context);
        initSonarAnimator();
    }

    /**
     * Multiplies each dp constant by the screen density and truncates; at density 1.5 this gives
     * 45, 30 and 15 pixels.
     */
    private void initSizes() {
        float density = getResources().getDisplayMetrics().density;
        mSonarSize = (int) (SONAR_SIZE * density);
        mIconSize = (int) (ICON_SIZE * density);
        mIconPadding = (int) (ICON_PADDING * density);
    }

    private void initSonar(Context context) {
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mSonar = new IconView(context, 1);
        params.addRule(CENTER_IN_PARENT);
        mSonar.setLayoutParams(params);
        mSonar.setTextSize(SONAR_SIZE);
        mSonar.setTextColor(getResources().getColor(R.color.reader_widget_button_sonar));
        mSonar.setIcon(R.string.icon_widget_circle);
        addView(mSonar);
    }

    private void initIcon(Context context) {
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mIcon = new IconView(context, 1);
        params.addRule(CENTER_IN_PARENT);
        mIcon.setLayoutParams(params);
        mIcon.setTextSize(ICON_SIZE);
        mIcon.setTextColor(getResources().getColor(R.color.reader_widget_button_icon));
        mIcon.setBackgroundResource(R.drawable.widget_icon_background);
        mIcon.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
        addView(mIcon);
    }

    /**
     * One animator is built and reused. The sonar doubles in size while fading to transparent over
     * 1.5 s, and a repeat count of 2 makes it play three times: 4.5 s in all, after any start
     * delay.
     */
    private void initSonarAnimator() {
        mSonarAnimator = ObjectAnimator.ofPropertyValuesHolder(mSonar,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 2f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 2f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
        mSonarAnimator.setRepeatCount(2);
        mSonarAnimator.setDuration(1500);
        mSonarAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Puts the sonar back to full size and opacity, because the last frame leaves it
                // invisible at double scale.
                mSonar.setAlpha(1f);
                mSonar.setScaleX(1f);
                mSonar.setScaleY(1f);
            }
        });
    }

    public void animateSonar() {
        animateSonarWithDelay(0);
    }

    public void animateSonarWithDelay(final int delay) {
        // A call made while the animator reports running is ignored, so the new delay is not
        // applied and the pulse does not restart.
        if(!mSonarAnimator.isRunning()) {
            mSonarAnimator.setStartDelay(delay);
            mSonarAnimator.start();
        }
    }

    public void setIcon(final int widgetType) {
        mIcon.setIcon(widgetType);
    }

    public void centerInDimension(final Dimension dimension) {
        // The layout box is three sonar sizes square and centred on the rectangle's middle. With a
        // 60 px sonar and a rectangle at x 100 that is 40 wide, the box is 180 px and its left
        // margin is 100 - 90 + 20 = 30.
        final int _size = mSonarSize * 3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_size, _size);
        params.leftMargin = dimension.mX - (_size / 2) + (dimension.mWidth / 2);
        params.topMargin = dimension.mY - (_size / 2 ) + (dimension.mHeight / 2);
        setLayoutParams(params);
    }

    public void startIconAnimation() {
        mIcon.startRotateAnimation();
    }

    public void stopIconAnimation() {
        mIcon.stopRotateAnimation();
    }

    /**
     * Returns the icon's current text, which is the glyph set through setIcon.
     */
    public String getIconString() {
        return mIcon.getText().toString();
    }
}
