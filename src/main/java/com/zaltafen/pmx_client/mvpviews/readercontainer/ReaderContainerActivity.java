/*
 * Hosts the reader screen: a full-screen activity whose reader fragment sits in the main content
 * while a navigation fragment lives in a right-hand sliding menu. Toolbar, share, purchase and
 * navigation clicks become either events on the shared event bus, which fragments handle, or
 * presenter calls that act on the parsed cover and log analytics. The presenter receives the cover
 * from the intent in onCreate, and its edition id and title back most later clicks. Whether the
 * menu was open is kept in a process-wide state helper and restored when the activity is created
 * again.
 */
package com.zaltafen.pmx_client.mvpviews.readercontainer;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseFragment;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseSlidingActivity;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FacebookShareHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.PermissionHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.GoogleInAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.inappbilling.viasms.SMSInAppBillingHelper;
import com.zaltafen.pmx_client.utils.ottoevents.DownloadCurrentPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.JumpToPaymentPageEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarBookmarksEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarImageGalleryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarPagesEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSearchEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OnClickToolbarSharingEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenReaderNavigationEvent;
import com.zaltafen.pmx_client.utils.ottoevents.PressedBackEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationSpecialInterestItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ToggleBookmarkEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.squareup.otto.Subscribe;

import java.util.List;


/**
 * Serves both as the MVP view for its presenter and as the sliding menu's close listener, so the
 * navigation grip icon can be reset whenever the menu closes.
 */
public class ReaderContainerActivity extends MvpPmxBaseSlidingActivity<ReaderContainerView, ReaderContainerPresenter>
        implements ReaderContainerView, SlidingMenu.OnCloseListener {

    /**
     * Of these keys this class itself reads only INTENT_KEY_COVER, which carries the cover as a
     * JSON string for the presenter to parse.
     */
    public static final String INTENT_KEY_REQUEST_CODE = "intent_key_request_code";
    public static final String INTENT_KEY_SEARCH_RESULT = "intent_key_search_result";
    public static final String INTENT_KEY_COVER = "intent_key_cover";
    public static final String INTENT_KEY_PAGE_INDEX = "intent_key_page_index";
    public static final String INTENT_KEY_PAGE_ID = "intent_key_page_id";
    public static final String INTENT_KEY_EDITION_ID = "intent_key_edition_id";

    /**
     * finishIfNeededByResult checks these two codes together: a result of RESULT_FINISH_VIA_HOME
     * for a request started with REQUEST_CODE_OPEN_READER makes the receiving activity finish too,
     * so a home press also closes the activity that started the reader.
     */
    public static final int REQUEST_CODE_OPEN_READER = 2001;
    public static final int RESULT_FINISH_VIA_HOME = 100;

    public static final String STATE_KEY_IS_NAVIGATION_OPEN = "state_key_is_navigation_open";

    /**
     * Menu width in density-independent pixels; getBehindOffset converts it to real pixels.
     */
    public static final int SLIDING_MENU_WIDTH = 272;
    private SlidingMenu mSlidingMenu;
    private PermissionHelper mPermissionHelper;


    @Override
    public ReaderContainerPresenter createPresenter() {
        return new ReaderContainerPresenter();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyReaderScreenOrientation(this);

        // Fullscreen hides the status bar while reading.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_reader_container_reader_fragment_placeholder);
        setBehindContentView(R.layout.reader_fragment);

        // The cover goes to the presenter before the permission helper and sliding menu are set
        // up; a missing extras bundle calls finish, but the rest of onCreate still runs.
        initIntentExtras();
        initPermissionHelper();
        initSlidingMenu();
    }

    private void initIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        // Without extras there is no cover to show; a cover string that fails to parse is instead
        // handled by the presenter, which finishes the view.
        if (bundle == null) {
            finish();
        } else {
            presenter.tryInitCover(bundle.getString(INTENT_KEY_COVER));
        }
    }

    private void initPermissionHelper() {
        // Request code 2 marks this helper's permission requests; onRequestPermissionsResult
        // forwards every result to it, and the dialog strings explain why sending SMS is needed.
        mPermissionHelper = new PermissionHelper.Builder(this)
                .setRequestCode(2)
                .setExplanationDialogTitleResId(R.string.alert_dialog_sms_permission_title)
                .setExplanationDialogMessageResId(R.string.alert_dialog_sms_permission_message)
                .build();
    }

    private void initSlidingMenu() {
        mSlidingMenu = getSlidingMenu();
        // The behind offset is how much of the content stays visible while the menu is open, which
        // leaves the menu about SLIDING_MENU_WIDTH dp wide.
        mSlidingMenu.setBehindOffset(getBehindOffset());
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.setMode(SlidingMenu.RIGHT);
        // With TOUCHMODE_NONE the content cannot be swiped to open the menu; it opens only through
        // toggle calls.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        mSlidingMenu.setMenu(R.layout.activity_reader_container_navigation_fragment_placeholder);
        mSlidingMenu.setOnCloseListener(this);
        // Runs last because it may toggle the now fully configured menu open again.
        postToggleNavigationIfNeeded();
    }

    /**
     * Subtracts the menu width in pixels from the screen width; for example, at density 2 on a
     * 1080-pixel-wide screen the menu is 544 px and the offset 536 px.
     */
    public int getBehindOffset() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        float slidingMenuWidth = SLIDING_MENU_WIDTH * displayMetrics.density;
        int offset = (int) (displayMetrics.widthPixels - slidingMenuWidth);

        // Screen narrower than the menu: keep a small strip of content visible
        if (offset < 0) {
            // On a 480-pixel-wide screen at density 2 the difference is -64, so the offset becomes
            // 100 px.
            offset = (int) (50 * displayMetrics.density);
        }

        return offset;
    }

    private void postToggleNavigationIfNeeded() {
        // The flag is read from the InstanceStateHelper singleton that onSaveInstanceState writes,
        // not from the saved Bundle.
        if (InstanceStateHelper.getInstance().getBoolean(STATE_KEY_IS_NAVIGATION_OPEN)) {
            postToggleNavigation();
        }
    }

    private void postToggleNavigation() {
        // Posting delays the toggle until the menu view has been laid out; toggle(false) opens it
        // without animation, restoring the earlier state at once.
        mSlidingMenu.post(new Runnable() {
            @Override
            public void run() {
                mSlidingMenu.toggle(false);
            }
        });
    }


    /**
     * Animates the grip icon to an absolute angle: 180 when the menu is opened by the grip, 0
     * after it closes.
     */
    private void animateNavigationGripIconRotation(int rotation) {
        findViewById(R.id.reader_fragment_navigation_grip_icon)
                .animate()
                .rotation(rotation);
    }

    public void onClickOpenReaderNavigation(View view) {
        // The event is posted before the menu toggles, so subscribers hear of the opening first.
        EventBusProvider.getInstance().post(new OpenReaderNavigationEvent());
        animateNavigationGripIconRotation(180);
        mSlidingMenu.toggle();
        presenter.logFlurryShowNavigation();
    }


    @Override
    public void onClose() {
        animateNavigationGripIconRotation(0);
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only MvpPmxBaseFragment instances get the restart callback; other fragments and any null
        // entries fail the instanceof check.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof MvpPmxBaseFragment) {
                ((MvpPmxBaseFragment)fragment).onRestart();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means the @Subscribe handler below
        // receives events only while the activity is resumed.
        tryRegisterEventBus();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Fragments see the result first, then a Google billing purchase result is handled, and
        // only after that may the activity finish.
        invokeOnActivityResultsInFragments(requestCode, resultCode, intent);
        tryHandleGooglePurchaseIntentIfNeeded(requestCode, resultCode, intent);
        finishIfNeededByResult(requestCode, resultCode);
    }

    private void invokeOnActivityResultsInFragments(int requestCode, int resultCode, Intent intent) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // Every fragment receives every result whatever its request code, so each must filter
            // by code itself.
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void tryHandleGooglePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent intent) {
        try {
            handlePurchaseIntentIfNeeded(requestCode, resultCode, intent);
        } catch (ApiNotInitializedException e) {
            // A billing API that is not initialized is reported to the user as a long toast rather
            // than escaping from onActivityResult.
            Toaster.toastLong(e.getMessage());
        }
    }

    private void handlePurchaseIntentIfNeeded(int requestCode, int resultCode, Intent intent)
            throws ApiNotInitializedException {
        InAppBillingHelper helper = InAppBillingHelper.getInstance();
        // Only the Google billing helper handles purchase intents; with any other helper, such as
        // the SMS one, results are ignored here.
        if (helper instanceof GoogleInAppBillingHelper) {
            ((GoogleInAppBillingHelper) helper).handlePurchaseIntentIfNeeded(requestCode, resultCode, intent);
        }
    }

    private void finishIfNeededByResult(int requestCode, int resultCode) {
        if (requestCode == REQUEST_CODE_OPEN_READER && resultCode == RESULT_FINISH_VIA_HOME) {
            finish();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        tryUnregisterEventBus();
    }


    @Override
    public void onBackPressed() {
        // The default back behaviour never runs; a PressedBackEvent goes on the bus and what
        // happens next is up to its subscribers.
        invokePressedBack();
    }

    private void invokePressedBack() {
        EventBusProvider.getInstance().post(new PressedBackEvent());
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // TODO: ReaderContainerView shouldn't be responsible in saving/loading instance state
        InstanceStateHelper.getInstance().putBoolean(STATE_KEY_IS_NAVIGATION_OPEN, mSlidingMenu.isMenuShowing());
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the helper can run the granted or denied callback passed to
        // checkPermission.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void finish() {
        // Every path that closes the activity, including finishView and the home button, goes
        // through here, so each finish call logs the close.
        super.finish();
        presenter.logFlurryFinished();
    }


    @Override
    public void launchHelpReaderActivity() {
        startActivity(new Intent(this, HelpReaderActivity.class));
    }


    @Override
    public void showPurchaseEditionViaSMSDialog(Cover cover) {
        // A fresh SMS billing helper is built on each call, unlike the store purchase, which uses
        // the shared instance.
        InAppBillingHelper inAppBillingHelper = new SMSInAppBillingHelper(this);
        inAppBillingHelper.purchaseCoverIfNetwork(cover, this);
    }


    @Override
    public void finishView() {
        finish();
    }


    public void onClickJumpToPaymentButton(View view) {
        EventBusProvider.getInstance().post(new JumpToPaymentPageEvent());
        // The click id tells the analytics event which control opened the payment page;
        // onClickToolbarPayment passes toolbarIcon instead.
        presenter.logFlurryShowPaymentPage("jumpToPaymentButton");
    }


    public void onClickToolbarPayment(View view) {
        // Toggles the sliding menu with animation before jumping to the payment page.
        mSlidingMenu.toggle(true);
        EventBusProvider.getInstance().post(new JumpToPaymentPageEvent());
        presenter.logFlurryShowPaymentPage("toolbarIcon");
    }


    public void onClickToolbarSearch(View view) {
        // A tool view that is already selected is ignored, so repeated taps post no event and log
        // nothing; the event carries the view and the edition id, and the four handlers below
        // follow the same pattern.
        if (!view.isSelected()) {
            EventBusProvider.getInstance().post(new OnClickToolbarSearchEvent(view, presenter.getEditionId()));
            presenter.logFlurryShowSearch();
        }
    }

    public void onClickToolbarPages(View view) {
        if (!view.isSelected()) {
            EventBusProvider.getInstance().post(new OnClickToolbarPagesEvent(view, presenter.getEditionId()));
            presenter.logFlurryShowPages();
        }
    }

    public void onClickToolbarBookmarks(View view) {
        if (!view.isSelected()) {
            EventBusProvider.getInstance().post(new OnClickToolbarBookmarksEvent(view, presenter.getEditionId()));
            presenter.logFlurryShowBookmarks();
        }
    }

    public void onClickToolbarGallery(View view) {
        if (!view.isSelected()) {
            EventBusProvider.getInstance().post(new OnClickToolbarImageGalleryEvent(view, presenter.getEditionId()));
            presenter.logFlurryShowImageGallery();
        }
    }

    public void onClickToolbarSharing(View view) {
        if (!view.isSelected()) {
            EventBusProvider.getInstance().post(new OnClickToolbarSharingEvent(view, presenter.getEditionId()));
            presenter.logFlurryShowSharing();
        }
    }

    public void onClickToolbarHelp(View view) {
        startActivity(new Intent(this, HelpReaderActivity.class));
        presenter.logFlurryShowHelp();
    }

    public void onClickToolbarHome(View view) {
        // Setting RESULT_FINISH_VIA_HOME before finishing tells an activity that started this one
        // with REQUEST_CODE_OPEN_READER to finish as well.
        setResult(RESULT_FINISH_VIA_HOME);
        finish();
    }


    public void onClickShareAll(View view) {
        ActivityLauncher.launchEditionSharing(this, presenter.getEditionTitle());
        presenter.logFlurryShareAll();
    }

    public void onClickShareMail(View view) {
        ActivityLauncher.launchMailForEditionSharing(this, presenter.getEditionTitle());
        presenter.logFlurryShareMail();
    }

    public void onClickShareFacebook(View view) {
        // Any exception from the share helper is shown as the app not being installed, and the
        // share is logged only when posting succeeds.
        try {
            new FacebookShareHelper().postOnFacebookWall(this, presenter.getEditionTitle());
            presenter.logFlurryShareFacebook();
        } catch (Exception e) {
            Toaster.toastLong(R.string.toast_facebook_not_installed);
        }
    }


    public void onClickPurchaseEditionViaStore(View view) {
        presenter.purchaseEditionViaStore();
    }

    public void onClickPurchaseEditionViaSms(View view) {
        // On grant the presenter calls back into showPurchaseEditionViaSMSDialog here with its
        // cover; on denial only a toast appears.
        mPermissionHelper.checkPermission(Manifest.permission.SEND_SMS, new PermissionHelper.Listener() {
            @Override
            public void onPermissionGranted() {
                presenter.showPurchaseEditionViaSMSDialog();
            }

            @Override
            public void onPermissionDenied() {
                Toaster.toastLong(R.string.toast_sms_permission_denied);
            }
        });
    }

    public void onClickShowStoreSubscriptions(View view) {
        ActivityLauncher.launchReaderSubscriptionsDialog(this);
    }

    public void onClickShopButton(View view) {
        presenter.tryHandleOnClickShopButton();
    }

    public void onClickVoucher(View view) {
        ActivityLauncher.launchVoucherDialog(this);
    }

    public void onClickLogin(View view) {
        ActivityLauncher.launchSigningDialog(this);
    }

    public void onClickExternalLogin(View view) {
        Utils.openInternalBrowser(this, Branding.getExternalRegistrationEndpointUrl());
    }

    public void onClickPullDownBack(View view) {
        // Behaves exactly like the hardware back button.
        invokePressedBack();
    }

    public void onClickPageBookmarked(View view) {
        EventBusProvider.getInstance().post(new ToggleBookmarkEvent());
    }

    public void onClickDownloadPage(View view) {
        EventBusProvider.getInstance().post(new DownloadCurrentPageEvent());
    }


    /**
     * Delivered through the event bus, so it fires only between onResume and onPause; external
     * links open in the outside browser, all others in the in-app browser.
     */
    @Subscribe
    public void onClickSpecialInterestItem(ReaderNavigationSpecialInterestItemClickEvent event) {
        if (event.mSpecialInterest.isExternalLink()) {
            Utils.openExternalBrowser(this, event.mSpecialInterest.mUri);
        } else {
            Utils.openInternalBrowser(this, event.mSpecialInterest.mUri);
        }
    }


}
