/*
 * Replacement for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which no registry
 * serves. Written from this app's calls: a layout that holds the content above a menu and a secondary
 * menu and slides the content aside to show one of them.
 *
 * Sides: LEFT mode shows the menu on the left; LEFT_RIGHT shows the menu on the left and the secondary
 * menu on the right; RIGHT mode has one menu, on the right: the secondary menu if one is set, otherwise
 * the menu. A menu view that has no side in the current mode stays inflated but hidden.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends ViewGroup {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private static final int SIDE_NONE = 0;
    private static final int SIDE_LEFT = 1;
    private static final int SIDE_RIGHT = 2;

    private static final int SLIDE_DURATION = 250;

    /** Called when a menu has fully opened. */
    public interface OnOpenedListener {
        void onOpened();
    }

    /** Called when a menu starts to close. */
    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout mMenuFrame;
    private final FrameLayout mSecondaryMenuFrame;
    private final FrameLayout mContentFrame;

    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
    private int mBehindOffset;
    private float mFadeDegree;

    private Drawable mShadowDrawable;
    private Drawable mSecondaryShadowDrawable;
    private int mShadowWidth;

    private OnOpenedListener mOnOpenedListener;
    private OnCloseListener mOnCloseListener;

    private final List<View> mIgnoredViews = new ArrayList<View>();
    private Rect mIgnoredRect;

    private int mOpenSide = SIDE_NONE;
    private float mOpenFraction;
    private float mTargetFraction;
    private boolean mIsOpened;
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    private boolean mIsTracking;
    private boolean mIsDragging;
    private boolean mIsDownOnOpenContent;
    private float mDownX;
    private float mDownY;
    private float mDragStartTranslation;

    /**
     * Only this constructor exists here, so unlike the library's SlidingMenu, which also takes an
     * AttributeSet, this class cannot be declared in a layout file and must be built in code, as
     * SlidingActivity does.
     */
    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mMenuFrame = new FrameLayout(context);
        mSecondaryMenuFrame = new FrameLayout(context);
        mContentFrame = new FrameLayout(context);
        mContentFrame.setBackground(getWindowBackground(context));

        mMenuFrame.setVisibility(INVISIBLE);
        mSecondaryMenuFrame.setVisibility(INVISIBLE);

        addView(mMenuFrame);
        addView(mSecondaryMenuFrame);
        addView(mContentFrame);
    }

    private static Drawable getWindowBackground(Context context) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        try {
            return attributes.getDrawable(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            attributes.recycle();
        }
    }

    /** Puts the view that slides aside (the activity's content). */
    public void setContent(View content) {
        mContentFrame.removeAllViews();
        mContentFrame.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        putInFrame(mMenuFrame, layoutResId);
    }

    public void setSecondaryMenu(int layoutResId) {
        putInFrame(mSecondaryMenuFrame, layoutResId);
    }

    private void putInFrame(FrameLayout frame, int layoutResId) {
        View view = LayoutInflater.from(getContext()).inflate(layoutResId, frame, false);
        frame.removeAllViews();
        frame.addView(view);
        requestLayout();
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            throw new IllegalArgumentException("mode must be LEFT, RIGHT or LEFT_RIGHT");
        }
        mMode = mode;
        closeNow();
        requestLayout();
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    public void setFadeDegree(float fadeDegree) {
        if (fadeDegree < 0 || fadeDegree > 1) {
            throw new IllegalArgumentException("fade degree must be between 0 and 1");
        }
        mFadeDegree = fadeDegree;
    }

    /**
     * Only TOUCHMODE_FULLSCREEN lets a drag open a closed menu here. Any other value, including
     * the library's TOUCHMODE_MARGIN (0), turns drag-to-open off, whereas the library's margin
     * mode still lets a drag that starts near the edge open the menu.
     */
    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setSecondaryShadowDrawable(int resId) {
        mSecondaryShadowDrawable = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setShadowWidth(int width) {
        mShadowWidth = width;
        invalidate();
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    /** Touches that start in this rectangle (screen coordinates) do not drag a menu open. */
    public void setIgnoredRect(Rect rect) {
        mIgnoredRect = rect == null ? null : new Rect(rect);
    }

    /** Touches that start on this view do not drag a menu open. */
    public void addIgnoredView(View view) {
        if (!mIgnoredViews.contains(view)) {
            mIgnoredViews.add(view);
        }
    }

    public void removeIgnoredView(View view) {
        mIgnoredViews.remove(view);
    }

    public void clearIgnoredViews() {
        mIgnoredViews.clear();
    }

    public void showMenu(boolean animate) {
        open(mMode == RIGHT ? SIDE_RIGHT : SIDE_LEFT, animate);
    }

    public void showSecondaryMenu(boolean animate) {
        open(mMode == LEFT ? SIDE_LEFT : SIDE_RIGHT, animate);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            close(animate);
        } else {
            showMenu(animate);
        }
    }

    public boolean isMenuShowing() {
        return mOpenSide != SIDE_NONE && mTargetFraction == 1f;
    }

    public boolean isSecondaryMenuShowing() {
        return isMenuShowing() && getFrameOfSide(mOpenSide) == mSecondaryMenuFrame;
    }

    private void open(int side, boolean animate) {
        if (getFrameOfSide(side) == null) {
            return;
        }
        if (mOpenSide != SIDE_NONE && mOpenSide != side) {
            closeNow();
        }
        mOpenSide = side;
        slideTo(1f, animate);
    }

    private void close(boolean animate) {
        if (mOpenSide == SIDE_NONE) {
            return;
        }
        if (mTargetFraction != 0f && mOnCloseListener != null) {
            mOnCloseListener.onClose();
        }
        slideTo(0f, animate);
    }

    private void closeNow() {
        if (mOpenSide != SIDE_NONE) {
            close(false);
        }
    }

    private void slideTo(float targetFraction, boolean animate) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mTargetFraction = targetFraction;

        if (!animate || getWidth() == 0 || mOpenFraction == targetFraction) {
            setOpenFraction(targetFraction);
            onSlideFinished();
            return;
        }

        final ValueAnimator animator = ValueAnimator.ofFloat(mOpenFraction, targetFraction);
        animator.setDuration((long) (SLIDE_DURATION * Math.abs(targetFraction - mOpenFraction)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenFraction((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mIsCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mIsCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mIsCancelled && mAnimator == animator) {
                    mAnimator = null;
                    onSlideFinished();
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void onSlideFinished() {
        if (mTargetFraction == 0f) {
            mOpenSide = SIDE_NONE;
            mIsOpened = false;
            setOpenFraction(0f);

        } else if (!mIsOpened) {
            mIsOpened = true;
            if (mOnOpenedListener != null) {
                mOnOpenedListener.onOpened();
            }
        }
    }

    private void setOpenFraction(float fraction) {
        mOpenFraction = Math.max(0f, Math.min(1f, fraction));
        applyOpenFraction();
    }

    private void applyOpenFraction() {
        float distance = mOpenFraction * getMenuWidth(getWidth());
        mContentFrame.setTranslationX(mOpenSide == SIDE_LEFT ? distance : (mOpenSide == SIDE_RIGHT ? -distance : 0f));

        FrameLayout shownFrame = mOpenFraction > 0f ? getFrameOfSide(mOpenSide) : null;
        applyFrameState(mMenuFrame, shownFrame);
        applyFrameState(mSecondaryMenuFrame, shownFrame);
        invalidate();
    }

    private void applyFrameState(FrameLayout frame, FrameLayout shownFrame) {
        if (frame == shownFrame) {
            frame.setVisibility(VISIBLE);
            // The fade here lowers the shown menu frame's alpha, so whatever lies beneath the menu
            // shows through. The library instead draws a black overlay over the menu, whose
            // opacity falls as the menu opens.
            frame.setAlpha(1f - mFadeDegree * (1f - mOpenFraction));
        } else {
            frame.setVisibility(INVISIBLE);
        }
    }

    private FrameLayout getFrameOfSide(int side) {
        if (side == SIDE_LEFT) {
            return mMode == RIGHT ? null : mMenuFrame;
        }
        if (side == SIDE_RIGHT) {
            if (mMode == LEFT) {
                return null;
            }
            if (mMode == RIGHT && mSecondaryMenuFrame.getChildCount() == 0) {
                return mMenuFrame;
            }
            return mSecondaryMenuFrame;
        }
        return null;
    }

    private int getSideOfFrame(FrameLayout frame) {
        if (getFrameOfSide(SIDE_LEFT) == frame) {
            return SIDE_LEFT;
        }
        if (getFrameOfSide(SIDE_RIGHT) == frame) {
            return SIDE_RIGHT;
        }
        return SIDE_NONE;
    }

    private int getMenuWidth(int width) {
        return Math.max(0, width - mBehindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        int menuWidthSpec = MeasureSpec.makeMeasureSpec(getMenuWidth(width), MeasureSpec.EXACTLY);
        mContentFrame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        mMenuFrame.measure(menuWidthSpec, heightSpec);
        mSecondaryMenuFrame.measure(menuWidthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        mContentFrame.layout(0, 0, width, height);
        layoutMenuFrame(mMenuFrame, width, height);
        layoutMenuFrame(mSecondaryMenuFrame, width, height);
        applyOpenFraction();
    }

    private void layoutMenuFrame(FrameLayout frame, int width, int height) {
        int menuWidth = getMenuWidth(width);
        if (getSideOfFrame(frame) == SIDE_RIGHT) {
            frame.layout(width - menuWidth, 0, width, height);
        } else {
            frame.layout(0, 0, menuWidth, height);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        FrameLayout shownFrame = mOpenFraction > 0f ? getFrameOfSide(mOpenSide) : null;
        if (shownFrame == null || mShadowWidth <= 0) {
            return;
        }
        Drawable shadow = shownFrame == mMenuFrame ? mShadowDrawable : mSecondaryShadowDrawable;
        if (shadow == null) {
            return;
        }
        int contentLeft = (int) (mContentFrame.getLeft() + mContentFrame.getTranslationX());
        if (mOpenSide == SIDE_LEFT) {
            shadow.setBounds(contentLeft - mShadowWidth, 0, contentLeft, getHeight());
        } else {
            int contentRight = contentLeft + mContentFrame.getWidth();
            shadow.setBounds(contentRight, 0, contentRight + mShadowWidth, getHeight());
        }
        shadow.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(event);
                return mIsDownOnOpenContent;

            case MotionEvent.ACTION_MOVE:
                return mIsTracking && startDraggingIfMoved(event);

            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(event);
                return mIsTracking;

            case MotionEvent.ACTION_MOVE:
                if (mIsTracking && (mIsDragging || startDraggingIfMoved(event))) {
                    dragTo(event.getX());
                }
                return mIsTracking;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasTracking = mIsTracking;
                finishTouch();
                return wasTracking;

            default:
                return mIsTracking;
        }
    }

    private void startTracking(MotionEvent event) {
        mDownX = event.getX();
        mDownY = event.getY();
        mIsDragging = false;
        mDragStartTranslation = mContentFrame.getTranslationX();
        mIsDownOnOpenContent = mOpenSide != SIDE_NONE && isOnContent(event.getX());
        mIsTracking = mIsDownOnOpenContent
                || (mOpenSide == SIDE_NONE && mTouchModeAbove == TOUCHMODE_FULLSCREEN && !isIgnored(event));
    }

    private boolean startDraggingIfMoved(MotionEvent event) {
        float dx = event.getX() - mDownX;
        float dy = event.getY() - mDownY;
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        if (mOpenSide == SIDE_NONE) {
            int side = dx > 0 ? SIDE_LEFT : SIDE_RIGHT;
            if (getFrameOfSide(side) == null) {
                mIsTracking = false;
                return false;
            }
            mOpenSide = side;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mIsDragging = true;
        return true;
    }

    private void dragTo(float x) {
        int menuWidth = getMenuWidth(getWidth());
        if (menuWidth == 0) {
            return;
        }
        float translation = mDragStartTranslation + (x - mDownX);
        float fraction = (mOpenSide == SIDE_LEFT ? translation : -translation) / menuWidth;
        setOpenFraction(fraction);
    }

    private void finishTouch() {
        if (mIsDragging) {
            if (mOpenFraction > 0.5f) {
                slideTo(1f, true);
            } else {
                close(true);
            }
        } else if (mIsDownOnOpenContent) {
            close(true);
        }
        mIsTracking = false;
        mIsDragging = false;
        mIsDownOnOpenContent = false;
    }

    private boolean isOnContent(float x) {
        float contentLeft = mContentFrame.getLeft() + mContentFrame.getTranslationX();
        return x >= contentLeft && x < contentLeft + mContentFrame.getWidth();
    }

    private boolean isIgnored(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        if (mIgnoredRect != null && mIgnoredRect.contains(x, y)) {
            return true;
        }
        int[] location = new int[2];
        for (View view : mIgnoredViews) {
            view.getLocationOnScreen(location);
            if (x >= location[0] && x < location[0] + view.getWidth()
                    && y >= location[1] && y < location[1] + view.getHeight()) {
                return true;
            }
        }
        return false;
    }
}
