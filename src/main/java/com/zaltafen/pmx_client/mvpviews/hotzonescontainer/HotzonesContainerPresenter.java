/*
 * Loads the widgets of one page or of a two-page spread from the database, turns video widgets and
 * widget controls into screen-scaled hotzones on a background task, and hands a copy of them to
 * the attached view together with centering offsets. The data flows from the database callback
 * into a background task that fills mHotzones under that list's lock, then into a finish listener
 * that pushes the hotzones to the view only if it is still attached. Page ids and dimensions must
 * be set before attachView, because loading and scaling read them. Once registered, bus events
 * drive transforms, click hit-testing, video toggling, icon changes and reloads.
 */
package com.zaltafen.pmx_client.mvpviews.hotzonescontainer;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Hotzone;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBasePresenter;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.AnimateSearchHotzoneEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzoneClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.HotzonesMissedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PageSelectedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderPageClickedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.RefreshHotzonesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SetWidgetIconEvent;
import com.zaltafen.pmx_client.utils.ottoevents.SetWidgetIconInProgressEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToggleVideoViewEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TransformPageEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class HotzonesContainerPresenter extends MvpPmxBasePresenter<HotzonesContainerView> {

    /**
     * Single-page mode holds only while this id is positive and both spread ids are zero; any
     * other combination loads as a spread.
     */
    private long mSinglePageId;
    private long mLeftPageId;
    private long mRightPageId;
    /**
     * Both dimensions are read by the scale and offset calculations, so they must be set before
     * attachView, which starts loading.
     */
    private Dimension mScreenDimension;
    private Dimension mPageDimension;

    /**
     * Filled on a background thread and read on click handling, so every access synchronizes on
     * the list itself.
     */
    private final List<Hotzone> mHotzones = new ArrayList<>();

    public void setSinglePageId(long singlePageId) {
        mSinglePageId = singlePageId;
    }

    public void setDoublePageIds(long leftPageId, long rightPageId) {
        mLeftPageId = leftPageId;
        mRightPageId = rightPageId;
    }

    public void setDimensions(Dimension screenDimension, Dimension pageDimension) {
        mScreenDimension = screenDimension;
        mPageDimension = pageDimension;
    }

    @Override
    public void attachView(HotzonesContainerView view) {
        super.attachView(view);
        tryRegisterEventBus();
        // Every attach starts a fresh load, which replaces the previous hotzones.
        loadHotzonesAsync();
    }

    /**
     * Fit-inside scale, the smaller of the two ratios: a 1080x1920 screen and a 600x800 page give
     * 1.8 and 2.4, so 1.8 is returned.
     */
    private float getScaleFactor() {
        float scaleFactorWidth = mScreenDimension.mWidth / (float) mPageDimension.mWidth;
        float scaleFactorHeight = mScreenDimension.mHeight / (float) mPageDimension.mHeight;
        return scaleFactorWidth > scaleFactorHeight ? scaleFactorHeight : scaleFactorWidth;
    }

    private void loadHotzonesAsync() {
        if (isSinglePageHotzone()) {
            loadSinglePageHotzonesAsync(mSinglePageId);
        } else {
            loadDoublePageHotzonesAsync(mLeftPageId, mRightPageId);
        }
    }

    /**
     * Ids 5, 0, 0 give single mode; ids 0, 3, 4 or all zero fall to the spread path.
     */
    private boolean isSinglePageHotzone() {
        return mSinglePageId > 0 && mLeftPageId == 0 && mRightPageId == 0;
    }

    private void loadSinglePageHotzonesAsync(final long pageId) {
        AsyncDatabaseHelper.getAllWidgetsOfPage(pageId, new AutomaticInvokerTaskListener<List<Widget>>() {
            @Override
            public void onTaskFinished(List<Widget> widgets) {
                initHotzonesAsync(widgets);
            }
        });
    }

    /**
     * The lock keeps a click hit test from walking a half-built list while the hotzones are
     * rebuilt.
     */
    private void initHotzonesAsync(final List<Widget> widgets) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(createInitHotzonesTaskListener()) {
            @Override
            protected Void doInBackground() throws Exception {
                synchronized (mHotzones) {
                    initHotzones(widgets);
                }
                return null;
            }
        }, new Void[0]);
    }

    /**
     * Shared by the single and spread paths, it runs only after the background build finishes, so
     * the view never gets a list still being filled.
     */
    private AutomaticInvokerTaskListener<Void> createInitHotzonesTaskListener() {
        return new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void result) {
                addHotzonesIfAllowed();
            }
        };
    }

    /**
     * Only this overload clears the list; the spread path uses it for the left page and the
     * two-argument overload for the right page, so the right page's hotzones are appended rather
     * than replacing the left page's.
     */
    private void initHotzones(List<Widget> widgets) {
        mHotzones.clear();
        initHotzones(widgets, 0);
    }

    /**
     * An offset of 0 keeps x relative to the scaled page; a nonzero offset places the zone on the
     * right half of a spread.
     */
    private void initHotzones(List<Widget> widgets, int leftOffset) {
        for (Widget widget : widgets) {
            initVideoHotzoneIfNeeded(widget, leftOffset);
            initWidgetControlHotzones(widget, leftOffset);
        }
    }

    /**
     * A video widget gets a zone for its own bounds with no control attached, in addition to the
     * zones its controls get below.
     */
    private void initVideoHotzoneIfNeeded(Widget widget, int leftOffset) {
        if (widget.getType() == WidgetType.VIDEO) {
            Dimension dimension = createDimension(widget);
            Hotzone hotzone = createHotzone(dimension, leftOffset);
            hotzone.setWidget(widget);
            mHotzones.add(hotzone);
        }
    }

    private Dimension createDimension(Widget widget) {
        return new Dimension(widget.mX, widget.mY, widget.mWidth, widget.mHeight);
    }

    /**
     * Each coordinate is scaled and truncated by the int cast, so 101 * 1.8 = 181.8 becomes 181.
     */
    private Hotzone createHotzone(Dimension dimension, int leftOffset) {
        float scaleFactor = getScaleFactor();
        Hotzone hotzone = new Hotzone();
        hotzone.mX = calcHotzoneXPosition(scaleFactor, dimension.mX, leftOffset);
        hotzone.mY = (int) (dimension.mY * scaleFactor);
        hotzone.mWidth = (int) (dimension.mWidth * scaleFactor);
        hotzone.mHeight = (int) (dimension.mHeight * scaleFactor);
        return hotzone;
    }

    /**
     * The view later shifts every zone by the initial left offset, so a spread zone subtracts it
     * back. With a 2048-wide screen, a 1024x1536 page on a 1536-high screen gives scale 1 and
     * initial offset 512; a right-page x of 100 at offset 1024 becomes 612, which lands at 1124 =
     * 1024 + 100 after the view's shift.
     */
    private int calcHotzoneXPosition(float scaleFactor, int widgetControlX, int leftOffset) {
        if (leftOffset == 0) {
            return (int) (widgetControlX * scaleFactor);
        }
        return leftOffset + (int) (widgetControlX * scaleFactor) - calcInitialLeftOffset(scaleFactor);
    }

    /**
     * Half the horizontal space left over after the page is scaled to fit, which centers the page.
     */
    private int calcInitialLeftOffset(float scaleFactor) {
        return (int) ((mScreenDimension.mWidth - (mPageDimension.mWidth * scaleFactor)) / 2);
    }

    private void initWidgetControlHotzones(Widget widget, int leftOffset) {
        List<WidgetControl> widgetControls = widget.getWidgetControls();
        for (WidgetControl widgetControl : widgetControls) {
            Dimension dimension = createDimension(widgetControl);
            Hotzone hotzone = createHotzone(dimension, leftOffset);
            hotzone.setWidget(widget);
            hotzone.setWidgetControl(widgetControl);
            mHotzones.add(hotzone);
        }
    }

    private Dimension createDimension(WidgetControl widgetControl) {
        return new Dimension(widgetControl.mX, widgetControl.mY, widgetControl.mWidth, widgetControl.mHeight);
    }

    /**
     * The background task can finish after the view detaches; in that case the built hotzones stay
     * in the list and are not shown.
     */
    private void addHotzonesIfAllowed() {
        if (isViewAttached()) {
            HotzonesContainerView view = getView();
            // Offsets go to the view before the zones, which are positioned relative to them.
            setInitialOffsets(view);
            addHotzones(view);
        }
    }

    private void setInitialOffsets(HotzonesContainerView view) {
        view.setLeftOffset(calcInitialLeftOffset(getScaleFactor()));
        view.setTopOffset(calcInitialTopOffset(getScaleFactor()));
    }

    /**
     * Vertical counterpart of the left margin, using the same fit-inside scale.
     */
    private int calcInitialTopOffset(float scaleFactor) {
        return (int) ((mScreenDimension.mHeight - (mPageDimension.mHeight * scaleFactor)) / 2);
    }

    private void addHotzones(HotzonesContainerView view) {
        synchronized (mHotzones) {
            // The view gets a copy, so a later reload that clears and refills mHotzones does not
            // change what it holds.
            view.addHotzones(new ArrayList<>(mHotzones));
        }
    }

    private void loadDoublePageHotzonesAsync(long leftPageId, long rightPageId) {
        AsyncDatabaseHelper.getAllWidgetsOfDoublePage(leftPageId, rightPageId, new AutomaticInvokerTaskListener<List<List<Widget>>>() {
            @Override
            public void onTaskFinished(List<List<Widget>> widgets) {
                initDoublePageHotzonesAsync(widgets);
            }
        });
    }

    private void initDoublePageHotzonesAsync(final List<List<Widget>> widgets) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(createInitHotzonesTaskListener()) {
            @Override
            protected Void doInBackground() throws Exception {
                synchronized (mHotzones) {
                    initDoublePageHotzones(widgets);
                }
                return null;
            }
        }, new Void[0]);
    }

    /**
     * Index 0 is taken as the left page and index 1 as the right; a list with fewer than two
     * entries throws here.
     */
    private void initDoublePageHotzones(List<List<Widget>> widgets) {
        initHotzones(widgets.get(0));
        // the right page starts at the middle of the screen
        initHotzones(widgets.get(1), mScreenDimension.mWidth / 2);
    }

    @Override
    public void tryRegisterEventBus() {
        super.tryRegisterEventBus();
    }

    @Override
    public void tryUnregisterEventBus() {
        super.tryUnregisterEventBus();
    }

    @Subscribe
    public void onTransformPage(TransformPageEvent event) {
        transformHotzonesIfAllowed(event.mScale, event.mTranslationX, event.mTranslationY);
    }

    private void transformHotzonesIfAllowed(float scale, float translateToPositionX, float translateToPositionY) {
        // Transform events reach every registered presenter, so only the container visible to the
        // user applies them.
        if (isViewAttached() && getView().isVisibleToUser()) {
            getView().transformHotzonesContainer(scale, translateToPositionX, translateToPositionY);
        }
    }

    @Subscribe
    public void onReaderPageClicked(ReaderPageClickedEvent event) {
        if (isViewAttached() && getView().isVisibleToUser()) {
            handleReaderPageClicked(event.mX, event.mY);
        }
    }

    /**
     * Translations are clamped at zero before being subtracted from the click point. Zones are
     * scanned from last added to first, so where zones overlap, a control beats its own video zone
     * and a right-page zone beats a left-page zone. At most one click event is posted per tap.
     */
    private void handleReaderPageClicked(int x, int y) {
        HotzonesContainerView view = getView();
        float translationX = getAdaptedTranslation(view.getTranslationX());
        float translationY = getAdaptedTranslation(view.getTranslationY());

        boolean hotzoneHit = false;
        synchronized (mHotzones) {
            for (int i = mHotzones.size() - 1; i >= 0; i--) {
                Hotzone hotzone = mHotzones.get(i);
                if (hotzone.contains((int) (x - translationX), (int) (y - translationY))
                        && !isVisibleVideoHotzone(hotzone, view)) {
                    HotzoneClickedEvent hotzoneClickedEvent = new HotzoneClickedEvent(hotzone);
                    EventBusProvider.getInstance().post(hotzoneClickedEvent);
                    hotzoneHit = true;
                    break;
                }
            }
        }
        if (shouldShowHotzones(hotzoneHit)) {
            view.handleShowHotzones();
            EventBusProvider.getInstance().post(new HotzonesMissedEvent());
        }
    }

    private float getAdaptedTranslation(float value) {
        return value < 0 ? 0 : value;
    }

    /**
     * A video zone without an icon is skipped while a video view is showing, so the tap falls
     * through to zones added earlier.
     */
    private boolean isVisibleVideoHotzone(Hotzone hotzone, HotzonesContainerView view) {
        return hotzone.getType() == WidgetType.VIDEO && !hotzone.hasIcon() && view.isVideoViewVisible();
    }

    /**
     * Highlighting happens only on a miss, and only when both the user preference and the branding
     * flag are on.
     */
    private boolean shouldShowHotzones(boolean hotzoneHit) {
        return !hotzoneHit && PreferencesHelper.isHotzonesHighlightedEnabled() &&
                Branding.getBoolean("reader_hotzone_highlighting_enabled");
    }

    @Subscribe
    public void onToggleVideoView(ToggleVideoViewEvent event) {
        if (isViewAttached() && getView().isVisibleToUser()) {
            toggleVideoView(event.mWidgetId, event.mVideoPath);
        }
    }

    /**
     * When any video view is showing, all of them are removed and pause icons revert to play,
     * whatever widgetId the event carries; otherwise the video for this widget is shown and its
     * icon switches to pause.
     */
    private void toggleVideoView(long widgetId, String videoPath) {
        HotzonesContainerView view = getView();
        if (view.isVideoViewVisible()) {
            view.removeAllVideoViews();
            view.changePauseWidgetIconsToPlay();
        } else {
            view.tryShowVideoView(widgetId, videoPath);
            view.trySetWidgetIcon(widgetId, R.string.icon_widget_pause);
        }
    }

    @Subscribe
    public void onSetWidgetIcon(SetWidgetIconEvent event) {
        if (isViewAttached() && getView().isVisibleToUser()) {
            getView().trySetWidgetIcon(event.mWidgetId, event.mIconResId);
        }
    }

    @Subscribe
    public void onSetWidgetIconInProgress(SetWidgetIconInProgressEvent event) {
        if (isViewAttached() && getView().isVisibleToUser()) {
            getView().trySetWidgetIconInProgress(event.mWidgetId);
        }
    }

    /**
     * Unlike the other view handlers, this one does not require the view to be visible to the
     * user.
     */
    @Subscribe
    public void onPageSelected(PageSelectedEvent event) {
        if (isViewAttached()) {
            getView().animateWidgetIconSonarsWithDelay(300);
        }
    }

    @Subscribe
    public void onAnimateHotzone(AnimateSearchHotzoneEvent event) {
        if (isViewAttached()) {
            getView().animateSearchHotzone(event.mWidgetId);
        }
    }

    /**
     * The reload starts even when no view is attached; the finish listener then skips the view,
     * but the list is still rebuilt.
     */
    @Subscribe
    public void onRefreshHotzones(RefreshHotzonesEvent event) {
        loadHotzonesAsync();
    }

}
