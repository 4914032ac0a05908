/*
 * Overlays a page with touchable hotzones, their widget icons and inline video players, and keeps
 * that overlay aligned with the page's zoom and pan. addHotzones rebuilds all children from a
 * list, adding each hotzone followed by its optional icon. Later operations find children again by
 * scanning them and matching the widget id, and the try* wrappers log failed lookups instead of
 * throwing them. The page ids and the page dimension must be set before createPresenter runs,
 * because it copies them into the presenter along with the screen size. onResume and onPause
 * register and unregister the presenter with the event bus.
 */
package com.zaltafen.pmx_client.mvpviews.hotzonescontainer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.hannesdorfmann.mosby.mvp.layout.MvpRelativeLayout;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.HotzoneViewNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetIconNotFoundException;
import com.zaltafen.pmx_client.models.edition.Hotzone;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PMXMediaController;
import com.zaltafen.pmx_client.utils.ottoevents.LaunchMediaPlayerEvent;
import com.zaltafen.pmx_client.views.AspectRatioVideoView;
import com.zaltafen.pmx_client.views.hotzone.HotzoneView;
import com.zaltafen.pmx_client.views.hotzone.WidgetIconView;

import java.util.List;
import java.util.Random;

public class HotzonesContainerLayout extends MvpRelativeLayout<HotzonesContainerView, HotzonesContainerPresenter> implements HotzonesContainerView {
    private static final String LOG_TAG = HotzonesContainerLayout.class.getSimpleName();

    /**
     * Page size handed to the presenter together with the screen size; it stays null until
     * setPageDimension is called.
     */
    private Dimension mPageDimension;

    /**
     * The page ids are copied into the presenter only when createPresenter runs, so setting them
     * afterwards doesn't reach it.
     */
    private long mSinglePageId;

    private long mLeftPageId;

    private long mRightPageId;

    /**
     * Gates transformHotzonesContainer: while false, zoom and pan updates are ignored and the
     * overlay keeps its last transform.
     */
    private boolean mIsVisibleToUser;

    /**
     * Source of the random pop-in start delays for widget icons.
     */
    private Random mRandom;

    @Override
    public HotzonesContainerPresenter createPresenter() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        HotzonesContainerPresenter presenter = new HotzonesContainerPresenter();
        presenter.setSinglePageId(mSinglePageId);
        presenter.setDoublePageIds(mLeftPageId, mRightPageId);
        // The presenter receives the screen size in pixels from the current display metrics,
        // paired with the page dimension set earlier.
        presenter.setDimensions(new Dimension(displayMetrics.widthPixels, displayMetrics.heightPixels), mPageDimension);
        return presenter;
    }

    public HotzonesContainerLayout(Context context) {
        super(context);
        // Fills the parent; hotzone positions below are expressed as margins from its top-left
        // corner.
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Pivot values are in pixels, so 0.5 puts the scaling origin half a pixel from the
        // top-left corner, not at the centre.
        setPivotX(0.5f);
        setPivotY(0.5f);
        mRandom = new Random();
    }

    public void setPageDimension(Dimension pageDimension) {
        mPageDimension = pageDimension;
    }

    public void setSinglePageId(long singlePageId) {
        mSinglePageId = singlePageId;
    }

    public void setDoublePageIds(long leftPageId, long rightPageId) {
        mLeftPageId = leftPageId;
        mRightPageId = rightPageId;
    }

    public void setIsVisibleToUser(boolean isVisibleToUser) {
        mIsVisibleToUser = isVisibleToUser;
    }

    public void onResume() {
        // Must be balanced by onPause, which undoes this registration.
        presenter.tryRegisterEventBus();
    }

    public void onPause() {
        presenter.tryUnregisterEventBus();
    }

    @Override
    public void addHotzones(List<Hotzone> hotzones) {
        // Clears every child, including icons and any video views, so the list fully replaces the
        // previous overlay; an empty list leaves the overlay empty.
        removeAllViews();

        for (Hotzone hotzone : hotzones) {
            // Each icon is added right after its hotzone, so it is drawn on top of it.
            addHotzone(hotzone);
            addWidgetIconViewIfNeeded(hotzone);
        }
    }

    private void addHotzone(Hotzone hotzone) {
        HotzoneView hotzoneView = new HotzoneView(getContext());

        // Hotzone coordinates are used directly as pixel size and margins inside this container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(hotzone.mWidth, hotzone.mHeight);
        params.leftMargin = hotzone.mX;
        params.topMargin = hotzone.mY;

        hotzoneView.setLayoutParams(params);
        hotzoneView.setAlpha(0);
        hotzoneView.mWidgetId = hotzone.getWidgetId();
        hotzoneView.mWidgetType = hotzone.getType();
        hotzoneView.setHasIcon(hotzone.hasIcon());

        addView(hotzoneView);
    }

    private void addWidgetIconViewIfNeeded(Hotzone hotzone) {
        if (hotzone.hasIcon()) {
            WidgetIconView widgetIconView = new WidgetIconView(getContext());
            widgetIconView.centerInDimension(hotzone.getDimension());
            widgetIconView.setIcon(hotzone.getWidgetIconId());
            widgetIconView.animateSonar();

            widgetIconView.mWidgetId = hotzone.getWidgetId();
            // Icons start collapsed and pop in with an overshoot. The property animator starts on
            // its own after 200 to 399 ms, because nextInt(200) gives 0 to 199, so the icons on
            // one page don't all appear at once.
            widgetIconView.setScaleX(0f);
            widgetIconView.setScaleY(0f);
            widgetIconView
                    .animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(mRandom.nextInt(200) + 200)
                    .setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.overshoot));

            addView(widgetIconView);
        }
    }

    @Override
    public void transformHotzonesContainer(float scale, float translateX, float translateY) {
        // The scale is applied to both axes, and the offsets are applied as view translations.
        if (shouldTransformHotzones(scale, translateX, translateY)) {
            setScaleX(scale);
            setScaleY(scale);
            setLeftOffset(translateX);
            setTopOffset(translateY);
        }
    }

    private boolean shouldTransformHotzones(float scale, float translateX, float translateY) {
        // True when the overlay is visible and either the requested transform or the current one
        // is not the identity. Example: scale 1 with offsets 0, while already at scale 1 with no
        // translation, returns false and skips redundant work; the same request while at scale 2
        // returns true and resets the overlay.
        return mIsVisibleToUser && (scale < 1.0f || scale > 1.0f || scale == 1.0f && translateX != 0.0f || scale == 1.0f && translateY != 0.0f
                || getScaleX() != 1.0f || getTranslationX() != 0.0f || getTranslationY() != 0.0f);
    }

    @Override
    public void setLeftOffset(float translateX) {
        setTranslationX(translateX);
    }

    @Override
    public void setTopOffset(float translateY) {
        setTranslationY(translateY);
    }

    @Override
    public void handleShowHotzones() {
        // Replays the attention animations: icons restart their sonar, and hotzones animate unless
        // their widget is text or image.
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            handleShowHotzone(childView);
        }
    }

    private void handleShowHotzone(View childView) {
        if (childView instanceof WidgetIconView) {
            WidgetIconView widgetIconView = (WidgetIconView) childView;
            widgetIconView.animateSonar();
        } else if (childView instanceof HotzoneView) {
            HotzoneView hotzoneView = (HotzoneView) childView;
            animateHotzoneIfAllowed(hotzoneView);
        }
    }

    private void animateHotzoneIfAllowed(HotzoneView hotzoneView) {
        if (hotzoneView.mWidgetType != WidgetType.TEXT && hotzoneView.mWidgetType != WidgetType.IMAGE) {
            hotzoneView.doAnimation();
        }
    }

    @Override
    public boolean isVisibleToUser() {
        return mIsVisibleToUser;
    }

    @Override
    public float getTranslationX() {
        // Plain delegations to View; shouldTransformHotzones reads these to compare against the
        // identity transform.
        return super.getTranslationX();
    }

    @Override
    public float getTranslationY() {
        return super.getTranslationY();
    }

    @Override
    public boolean isVideoViewVisible() {
        // Checks for presence, not visibility: a video hidden by its completion listener stays a
        // child and still counts until removeAllVideoViews runs.
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i) instanceof AspectRatioVideoView) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void tryShowVideoView(long widgetId, String videoPath) {
        // A missing host hotzone is logged and swallowed, so no video is added and callers see no
        // exception.
        try {
            showVideoView(widgetId, videoPath);
        } catch (HotzoneViewNotFoundException exception) {
            Log.e(LOG_TAG, ":: tryShowVideoView ::", exception);
        }
    }

    private void showVideoView(long widgetId, String videoPath) throws HotzoneViewNotFoundException {
        // The video view is built before the lookup, so when no matching hotzone exists it is
        // discarded without being added and the exception propagates.
        final AspectRatioVideoView videoView = createVideoView(widgetId, videoPath);
        HotzoneView hotzoneView = getVideoHotzoneView(widgetId);
        RelativeLayout.LayoutParams layoutParams = getVideoLayoutParams(hotzoneView);
        addView(videoView, layoutParams);
        videoView.start();
    }

    private AspectRatioVideoView createVideoView(final long widgetId, String videoPath) {
        Context context = getContext();

        final AspectRatioVideoView videoView = new AspectRatioVideoView(context);

        PMXMediaController mediaController = new PMXMediaController(context);
        // The full-screen button posts a LaunchMediaPlayerEvent for this widget on the shared
        // event bus instead of acting on the view directly.
        mediaController.setOnFullScreenClickListener(createOnFullScreenButtonClickListener(widgetId));

        videoView.setMediaController(mediaController);
        videoView.setVideoPath(videoPath);
        setVideoOnCompletionListener(videoView, widgetId);

        return videoView;
    }

    private OnClickListener createOnFullScreenButtonClickListener(final long widgetId) {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBusProvider.getInstance().post(new LaunchMediaPlayerEvent(widgetId));
            }
        };
    }

    private void setVideoOnCompletionListener(final AspectRatioVideoView videoView, final long widgetId) {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Hides the finished video without removing it, then sets the widget's icon back
                // to play.
                videoView.setVisibility(View.GONE);
                trySetWidgetIcon(widgetId, R.string.icon_widget_play);
            }
        });
    }

    private HotzoneView getVideoHotzoneView(long widgetId) throws HotzoneViewNotFoundException {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if (childView instanceof HotzoneView) {
                HotzoneView hotzoneView = (HotzoneView) childView;
                // Only an icon-less hotzone with this widget id can host a video; the first such
                // child wins, and if none is found an exception is thrown.
                if (hotzoneView.mWidgetId == widgetId && !hotzoneView.hasIcon()) return hotzoneView;
            }
        }

        throw new HotzoneViewNotFoundException(widgetId);
    }

    private RelativeLayout.LayoutParams getVideoLayoutParams(HotzoneView hotzoneView) {
        // Uses the hotzone's laid-out size and position, which are zero before layout has
        // happened, so the video covers exactly that hotzone's area.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(hotzoneView.getWidth(), hotzoneView.getHeight());
        layoutParams.leftMargin = hotzoneView.getLeft();
        layoutParams.topMargin = hotzoneView.getTop();
        return layoutParams;
    }

    @Override
    public void removeAllVideoViews() {
        int childCount = getChildCount();

        // Iterate backwards so removals don't shift the remaining indices
        for (int i = childCount - 1; i >= 0; i--) {
            if (getChildAt(i) instanceof AspectRatioVideoView) {
                removeViewAt(i);
            }
        }
    }

    @Override
    public void trySetWidgetIcon(long widgetId, int iconId) {
        // A missing icon is logged and swallowed, so callers never see
        // WidgetIconNotFoundException.
        try {
            setWidgetIcon(widgetId, iconId);
        } catch (WidgetIconNotFoundException exception) {
            Log.e(LOG_TAG, ":: trySetWidgetIcon ::", exception);
        }
    }

    private void setWidgetIcon(long widgetId, int iconId) throws WidgetIconNotFoundException {
        WidgetIconView widgetIconView = getWidgetIconView(widgetId);
        widgetIconView.setIcon(iconId);
        // Setting a fixed icon also stops any spinner animation started by
        // setWidgetIconInProgress.
        widgetIconView.stopIconAnimation();
    }

    private WidgetIconView getWidgetIconView(long widgetId) throws WidgetIconNotFoundException {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);

            if (childView instanceof WidgetIconView) {
                WidgetIconView widgetIconView = (WidgetIconView) childView;
                // Returns the first icon with a matching widget id, so any later duplicates are
                // unreachable.
                if (widgetIconView.mWidgetId == widgetId) return widgetIconView;
            }
        }

        throw new WidgetIconNotFoundException(widgetId);
    }

    @Override
    public void trySetWidgetIconInProgress(long widgetId) {
        try {
            setWidgetIconInProgress(widgetId);
        } catch (WidgetIconNotFoundException exception) {
            Log.e(LOG_TAG, ":: trySetWidgetIconInProgress ::", exception);
        }
    }

    private void setWidgetIconInProgress(long widgetId) throws WidgetIconNotFoundException {
        WidgetIconView widgetIconView = getWidgetIconView(widgetId);
        // Shows the spinner icon and keeps it animating until setWidgetIcon replaces it.
        widgetIconView.setIcon(R.string.icon_spinner);
        widgetIconView.startIconAnimation();
    }

    @Override
    public void changePauseWidgetIconsToPlay() {
        Context context = getContext();
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);

            if (childView instanceof WidgetIconView) {
                WidgetIconView widgetIconView = (WidgetIconView) childView;

                // Icons are compared by their displayed string against the pause resource;
                // TextUtils.equals tolerates a null icon string.
                if (TextUtils.equals(widgetIconView.getIconString(), context.getString(R.string.icon_widget_pause))) {
                    widgetIconView.setIcon(R.string.icon_widget_play);
                }
            }
        }
    }

    @Override
    public void animateWidgetIconSonarsWithDelay(int delay) {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if (childView instanceof WidgetIconView) {
                WidgetIconView widgetIconView = (WidgetIconView) childView;
                // Only widget icons get the delayed sonar; hotzones are left untouched.
                widgetIconView.animateSonarWithDelay(delay);
            }
        }
    }

    @Override
    public void animateSearchHotzone(long widgetId) {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);

            if (childView instanceof HotzoneView) {
                HotzoneView hotzoneView = (HotzoneView) childView;
                // Highlights only the first hotzone with this widget id and then stops scanning;
                // if there is no match, nothing happens.
                if (hotzoneView.mWidgetId == widgetId) {
                    animateSearchHotzone(hotzoneView);
                    break;
                }
            }
        }
    }

    private void animateSearchHotzone(final HotzoneView hotzoneView) {
        // The search colour shows during the show animation and is replaced by the normal
        // highlight colour when that animation ends.
        hotzoneView.setBackgroundColor(getResources().getColor(R.color.reader_search_result_hotzone_highlighting));

        hotzoneView.doShowAnimation(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hotzoneView.setBackgroundColor(getResources().getColor(R.color.reader_widget_hotzone_highlighting));
            }
        });
    }
}
