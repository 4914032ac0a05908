/*
 * A RelativeLayout with a clickable header and a content container that it shows or hides with a
 * height animation. The constructor reads the styled attributes, inflates the layout, and only
 * then applies the initial open or closed state, because the state setters touch the inflated
 * container and icon. A header click goes to an external listener if one is set, and otherwise
 * toggles the view. Expanding measures the content and grows it from 0 to its measured height.
 * Collapsing shrinks it from its current height to 0 and hides it when the animation ends. The
 * content container takes its id from XML so that setFragment can place a fragment into it.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.interfaces.OnClickCollapseViewListener;

public class CollapseView extends RelativeLayout implements View.OnClickListener, ValueAnimator.AnimatorUpdateListener {

    /**
     * Length in milliseconds of both the expand and the collapse animation.
     */
    public static final int DURATION = 200;

    private View mHeaderContainer;
    private LinearLayout mContentContainer;
    private IconView mOpenIcon;

    private String mArrowDown;
    private String mArrowUp;

    /**
     * Logical state, changed only by setCollapseViewOpened and setCollapseViewClosed; isOpen also
     * checks this view's own visibility.
     */
    private boolean mIsOpen = false;
    private boolean mShouldBeOpenOnCreate;

    private OnClickCollapseViewListener mCollapseViewClickListener;

    /**
     * Get this ID from the XML file and set it later in the buildUp
     */
    private int mContentId;

    private String mHeaderTitle;

    private FragmentManager mFragmentManager;

    public CollapseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArrowDown = context.getString(R.string.icon_arrow_down);
        mArrowUp = context.getString(R.string.icon_arrow_up);
        handleAttributeSet(context, attrs);
        initViews(context);
        // Must run after initViews, since it uses mContentContainer and mOpenIcon.
        handleShouldOpened();
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        // Attributes are read by position in the CollapseView styleable array: 0 is the content id
        // (default 0), 1 is the title (null if absent) and 2 is the open flag (default closed).
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CollapseView, 0, 0);
        try {
            mContentId = a.getResourceId(0, 0);
            mShouldBeOpenOnCreate = a.getBoolean(2, false);
            mHeaderTitle = a.getString(1);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }
    }

    private void initViews(Context context) {
        // Inflating with this as the root attaches the layout here and returns this view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.collapse_view_layout, this);
        if (view != null) {
            initHeaderView(view);
            mContentContainer = (LinearLayout) view.findViewById(R.id.content_container);
            // replaceFragment later targets this id, so fragments land inside the content
            // container.
            mContentContainer.setId(mContentId);
        }
    }

    private void initHeaderView(View view) {
        mHeaderContainer = view.findViewById(R.id.header_container);
        initHeaderTitle();
        mOpenIcon = (IconView) mHeaderContainer.findViewById(R.id.header_open_icon);
        mHeaderContainer.setOnClickListener(this);
    }

    private void initHeaderTitle() {
        TextView headerTitleText = (TextView) mHeaderContainer.findViewById(R.id.collapse_header_title);
        // Forces the title onto one line, cut with an ellipsis at the end.
        headerTitleText.setSingleLine();
        headerTitleText.setEllipsize(TextUtils.TruncateAt.END);
        headerTitleText.setMaxLines(1);
        headerTitleText.setText(mHeaderTitle);
    }

    private void handleShouldOpened() {
        if (mShouldBeOpenOnCreate) {
            setCollapseViewOpened();
        } else {
            setCollapseViewClosed();
        }
    }

    private void setCollapseViewOpened() {
        mContentContainer.setVisibility(View.VISIBLE);
        mOpenIcon.setIcon(mArrowUp);
        mIsOpen = true;
    }

    private void setCollapseViewClosed() {
        mContentContainer.setVisibility(View.GONE);
        mOpenIcon.setIcon(mArrowDown);
        mIsOpen = false;
    }

    public void animateExpanding() {
        // Content is made visible first; its height then grows from 0 to the measured height, for
        // example 0 to 300 px over 200 ms, and stays as that fixed pixel value afterwards.
        setCollapseViewOpened();
        measureContent();
        ValueAnimator anim = createHeightAnimator(0, mContentContainer.getMeasuredHeight());
        anim.start();
    }

    private void measureContent() {
        View parent = (View) mContentContainer.getParent();
        // Width available inside the parent's padding: a 400 px parent with 16 px padding on each
        // side gives exactly 368.
        int parentWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // A parent that has not been laid out yet (width 0 or less) leaves the width
        // unconstrained.
        int widthSpec = parentWidth > 0
                ? MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Unspecified height lets the content report its full natural height.
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mContentContainer.measure(widthSpec, heightSpec);
    }

    private ValueAnimator createHeightAnimator(int start, int end) {
        ValueAnimator anim = ValueAnimator.ofInt(start, end);
        anim.setDuration(DURATION);
        anim.setInterpolator(new DecelerateInterpolator());
        // Every frame is routed to onAnimationUpdate, which writes the new height.
        anim.addUpdateListener(this);
        return anim;
    }

    public void animateCollapsing() {
        // Starts from the on-screen height; the closed state is applied only at the end, so the
        // content stays visible while it shrinks.
        ValueAnimator anim = createHeightAnimator(mContentContainer.getHeight(), 0);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setCollapseViewClosed();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        anim.start();
    }

    @Override
    public void onClick(View v) {
        // A set listener replaces the default toggle and receives this view to decide what to do.
        if (mCollapseViewClickListener != null) {
            mCollapseViewClickListener.onCollapseViewClicked(this);
        } else {
            toggleCollapseView();
        }
    }

    private void toggleCollapseView() {
        if (isOpen()) {
            animateCollapsing();
        } else {
            animateExpanding();
        }
    }

    public boolean isOpen() {
        // A hidden view counts as closed even when mIsOpen is true, so a click on it expands.
        return mIsOpen && (getVisibility() == View.VISIBLE);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // ofInt yields Integer values, hence the cast.
        int value = (Integer) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = mContentContainer.getLayoutParams();
        layoutParams.height = value;
        // Reassigning the params makes the container relayout at the new height each frame.
        mContentContainer.setLayoutParams(layoutParams);
    }

    public void setOnClickCollapseViewListener(OnClickCollapseViewListener listener) {
        mCollapseViewClickListener = listener;
    }

    public void setFragment(Fragment fragment, FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        replaceFragment(mContentId, fragment);
    }

    private void replaceFragment(int resId, Fragment fragment) {
        // commit() schedules the transaction rather than running it immediately.
        mFragmentManager.beginTransaction().replace(resId, fragment).commit();
    }

    public void setHeaderTitle(int resId) {
        TextView headerTitleText = (TextView) mHeaderContainer.findViewById(R.id.collapse_header_title);
        headerTitleText.setText(resId);
        // Keeps the stored title in sync with the displayed text, so getHeaderTitle returns the
        // resolved string.
        mHeaderTitle = getContext().getString(resId);
    }

    public void setHeaderTitle(String headerTitle) {
        TextView headerTitleText = (TextView) mHeaderContainer.findViewById(R.id.collapse_header_title);
        headerTitleText.setText(headerTitle);
        mHeaderTitle = headerTitle;
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public String getHeaderTitle() {
        return mHeaderTitle;
    }
}
