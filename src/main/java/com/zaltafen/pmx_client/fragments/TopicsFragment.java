/*
 * Shows a list of topics with an optional promotion header, filling both from asynchronous
 * database reads. On view creation it takes the sliding menu from the hosting MainActivity and
 * builds the list and its adapter. It then loads topic settings, which size the list items and
 * then start the topic load and optional parallax handling, and promotion elements, which the
 * presenter uses to show or hide the header. Topic clicks are posted to the event bus as
 * TopicClickedEvent, and the fragment tries to register on the bus while resumed so it receives
 * cover-open and scroll events. refresh reloads topics and promotions without re-reading the
 * settings.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.adapters.PromotionViewPagerAdapter;
import com.zaltafen.pmx_client.adapters.TopicsListAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AdapterViewOnScrollListener;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OpenCoverHelper;
import com.zaltafen.pmx_client.listener.ParallaxItemScrollHandler;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.presenters.PromotionElementsPresenter;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledAtTopEvent;
import com.zaltafen.pmx_client.utils.ottoevents.AdapterViewSrolledToBottomEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCoverEvent;
import com.zaltafen.pmx_client.utils.ottoevents.TopicClickedEvent;
import com.zaltafen.pmx_client.views.InterceptableListView;
import com.squareup.otto.Subscribe;

import java.util.List;

public class TopicsFragment extends BaseFragment {

    /**
     * Argument key under which instantiateWithParams stores the kiosk header height and
     * initArguments reads it back.
     */
    private static final String BUNDLE_KEY_KIOSK_HEADER_HEIGHT = "bundle_key_kiosk_header_height";

    private SlidingMenu mSlidingMenu;
    private InterceptableListView mListView;
    private TopicsListAdapter mListAdapter;

    /**
     * Pixels added to the list height when the branding flag kiosk_header_movement_enabled is set;
     * stays 0 when the fragment has no arguments.
     */
    private int mKioskHeaderHeight;
    private PromotionElementsPresenter mPromotionElementsPresenter;
    private View mLayout;

    /**
     * Passes the height through the arguments bundle rather than a field, so Android keeps it when
     * it recreates the fragment.
     */
    public static TopicsFragment instantiateWithParams(
            Context context,
            int kioskHeaderHeight) {
        TopicsFragment fragment =
                (TopicsFragment) instantiate(context, TopicsFragment.class.getName());

        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_KIOSK_HEADER_HEIGHT, kioskHeaderHeight);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }

    /**
     * Runs in onCreate, before onCreateView, so mKioskHeaderHeight is set before
     * applyTopicSettingsToListAdapter can use it.
     */
    private void initArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            mKioskHeaderHeight = arguments.getInt(BUNDLE_KEY_KIOSK_HEADER_HEIGHT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.topics_fragment, container, false);
        initViews();
        return mLayout;
    }

    /**
     * The sliding menu, presenter, list view and adapter are created before the two async loads
     * start, because their callbacks use mSlidingMenu, mListAdapter and
     * mPromotionElementsPresenter.
     */
    private void initViews() {
        initSlidingMenu();
        initPromotionElementsPresenter();
        initTopicsListView();
        initTopicsListAdapterAsync();
        handlePromotionHeaderVisibilityAsync();
    }

    private void initSlidingMenu() {
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        mSlidingMenu = ((MainActivity)getActivity()).getSlidingMenu();
    }

    private void initPromotionElementsPresenter() {
        mPromotionElementsPresenter = new PromotionElementsPresenter();
    }

    private void initTopicsListView() {
        // One listener instance serves as both the scroll listener and the touch listener of the
        // list.
        AdapterViewOnScrollListener adapterViewOnScrollListener =
                new AdapterViewOnScrollListener();

        mListView = (InterceptableListView) mLayout
                .findViewById(R.id.topics_fragment_list_view);

        mListAdapter = new TopicsListAdapter(mListView);

        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(adapterViewOnScrollListener);
        mListView.setOnTouchListener(adapterViewOnScrollListener);
        setOnItemClickListenerToListView();
    }

    private void setOnItemClickListenerToListView() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView,
                                    View view, int itemId, long l) {
                // The position parameter, named itemId, is used directly as the adapter index to
                // look up the clicked topic.
                EventBusProvider
                        .getInstance()
                        .post(new TopicClickedEvent(mListAdapter.getItem(itemId)));
            }
        });
    }

    private void initTopicsListAdapterAsync() {
        // Display metrics are read here, before the asynchronous settings load starts.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        AsyncDatabaseHelper.getTopicSettings(new AutomaticInvokerTaskListener<TopicSettings>() {
            @Override
            public void onTaskFinished(final TopicSettings topicSettings) {

                // Settings and item dimensions reach the adapter before topics are requested, so
                // the topics are laid out with the new sizes once they arrive.
                applyTopicSettingsToListAdapter(topicSettings, displayMetrics);
                setTopicsToListAdapterAsync();
                setParallaxScrollHandlerToListViewIfNeeded(topicSettings.mIsParallaxEnabled);
            }
        });
    }

    /**
     * Item height is the list height split evenly across topicsPerPage. Example: screen height
     * 1920, list top at 300, header height 200 with the flag on gives 1920 − 300 + 200 = 1820 and,
     * at 4 per page, 455 per item; with the flag off 1620 / 4 = 405. Integer division drops any
     * remainder, and a topicsPerPage of 0 throws ArithmeticException.
     */
    private void applyTopicSettingsToListAdapter(
            TopicSettings topicSettings,
            DisplayMetrics displayMetrics) {
        // The second element of the returned coordinates is subtracted below from the screen
        // height as the list's vertical offset.
        int[] listCoords = UiUtils.getLocationOnScreen(mListView);

        int listItemWidth = displayMetrics.widthPixels;

        int listHeight =
                displayMetrics.heightPixels - listCoords[1] +
                        (Branding.getBoolean("kiosk_header_movement_enabled")
                                ? mKioskHeaderHeight
                                : 0);

        int listItemHeight =
                listHeight / topicSettings.getTopicsPerPage();

        mListAdapter.setTopicItemDimensions(listItemWidth, listItemHeight, listHeight);
        mListAdapter.setTopicSettings(topicSettings);
    }

    private void setTopicsToListAdapterAsync() {
        AsyncDatabaseHelper.getTopics(new AutomaticInvokerTaskListener<List<Topic>>() {
            @Override
            public void onTaskFinished(List<Topic> topics) {
                mListAdapter.setTopics(topics);
            }
        });
    }

    /**
     * When parallax is disabled nothing is attached, so the list view and adapter keep running
     * without a parallax handler.
     */
    private void setParallaxScrollHandlerToListViewIfNeeded(boolean isParallaxEnabled) {
        if (isParallaxEnabled) {
            ParallaxItemScrollHandler<TopicsListAdapter.ViewHolder> parallaxScrollHandler =
                    new ParallaxItemScrollHandler<>(mListView);

            // The same handler instance is shared by the list view, which reports scrolling to it,
            // and the adapter.
            mListView.setOnDetectScrollListener(parallaxScrollHandler);
            mListAdapter.setParallaxItemScrollHandler(parallaxScrollHandler);
        }
    }

    /**
     * Called from initViews, refresh and refreshPromotionDataIfNeeded; each call reads the
     * promotion elements again.
     */
    private void handlePromotionHeaderVisibilityAsync() {
        AsyncDatabaseHelper.getPromotionElements(
                new AutomaticInvokerTaskListener<List<PromotionElement>>() {
                    @Override
                    public void onTaskFinished(List<PromotionElement> promotionElements) {
                        handlePromotionHeaderVisibility(promotionElements);
                    }
                });
    }

    private void handlePromotionHeaderVisibility(List<PromotionElement> promotionElements) {
        // Runs on every load and passes the presenter a new PromotionViewPagerAdapter built from
        // the latest elements.
        mPromotionElementsPresenter.init(
                mLayout,
                mListAdapter,
                new PromotionViewPagerAdapter(mContext, getChildFragmentManager(), promotionElements));

        mPromotionElementsPresenter.setSlidingMenu(mSlidingMenu);

        mPromotionElementsPresenter.handlePromotionHeaderVisibility(promotionElements);
    }

    /**
     * Delivered only while this fragment is registered on the event bus, which onResume attempts
     * and onPause undoes.
     */
    @Subscribe
    public void onOpenCover(OpenCoverEvent event) {
        new OpenCoverHelper(createOpenCoverListener())
                .handleOpenCoverIfNetworkAsync(event.mEditionId);
    }

    private OpenCoverHelper.Listener createOpenCoverListener() {
        return new OpenCoverHelper.Listener() {

            @Override
            public void onLaunchReader(Cover cover) {
                // Starts the reader for a result, with 1001 as the request code.
                ActivityLauncher.launchReaderActivityForResult(getActivity(), cover, 1001);
            }

            @Override
            public void onShowStorageLimitReachedDialog(
                    DialogInterface.OnClickListener positiveClickListener,
                    CompoundButton.OnCheckedChangeListener checkBoxListener) {
                DialogHelper.showDialogWithCheckBox(
                        mContext,
                        R.string.alert_dialog_should_delete_edition_title,
                        R.string.alert_dialog_should_delete_edition_message,
                        R.string.ok,
                        R.string.go_to_settings,
                        R.string.dont_show_dialog_again,
                        positiveClickListener,
                        checkBoxListener);
            }

            @Override
            public void onLaunchSettings() {
                ActivityLauncher.launchSettingsDialog(mContext);
            }

            @Override
            public void onOpenFailed(Exception exception) {
                toastLong(R.string.error_init_reader);
            }

            @Override
            public void onShowProgressDialog() {
                TopicsFragment.this.showProgressDialog();
            }

            @Override
            public void onDismissProgressDialog() {
                TopicsFragment.this.dismissProgressDialog();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is resumed before bus registration and paused after unregistration in
        // onPause, so bus events are only handled while the presenter is active.
        mPromotionElementsPresenter.onResume();
        tryRegisterEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
        mPromotionElementsPresenter.onPause();
    }

    /**
     * super is not called, so nothing is written to outState for this fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Topic settings are not reloaded, so item dimensions and parallax setup stay as they were
     * first applied.
     */
    public void refresh() {
        setTopicsToListAdapterAsync();
        handlePromotionHeaderVisibilityAsync();
    }

    public void refreshPromotionDataIfNeeded() {
        handlePromotionHeaderVisibilityAsync();
    }

    @Subscribe
    public void onAdapterViewScrolledAtTop(AdapterViewSrolledAtTopEvent event) {
        // Reaching the top triggers the presenter with a 250 ms delay, while reaching the bottom
        // uses no delay.
        initRectToIgnoreWithDelayIfAllowed(250);
    }

    private void initRectToIgnoreWithDelayIfAllowed(int delay) {
        // The presenter is created in onCreateView, so it is null if an event arrives before the
        // view exists.
        if (mPromotionElementsPresenter != null) {
            mPromotionElementsPresenter.initRectToIgnoreWithDelayIfAllowed(delay);
        }
    }

    @Subscribe
    public void onAdapterViewScrolledToBottom(AdapterViewSrolledToBottomEvent event) {
        initRectToIgnoreWithDelayIfAllowed(0);
    }
}
