/*
 * Base for one page of the promotion pager, built from a PromotionElement. A static getBundle
 * flattens the element into fragment arguments, and onCreate reads them back into fields.
 * onCreateView inflates the subclass layout from getLayoutResId, sets the background colour and
 * adds a half-transparent selector overlay. A tap runs one action chosen by the stored
 * PromotionAction: open a cover or category through the event bus, open a store or web link, or
 * show a dialog. It then logs the tap and requests the tracking URL.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.promotion.PromotionAction;
import com.zaltafen.pmx_client.enums.promotion.PromotionType;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCategoryEvent;
import com.zaltafen.pmx_client.utils.ottoevents.OpenCoverEvent;

public abstract class BasePromotionViewPagerItemFragment extends BaseFragment {

    /**
     * Used when the bundle has no background colour, or holds null for it.
     */
    private static final String DEFAULT_BACKGROUND_COLOR = "#000000";

    private static final String LOG_TAG = BasePromotionViewPagerItemFragment.class.getSimpleName();

    private static final String BUNDLE_KEY_TARGET = "bundle_key_target";
    private static final String BUNDLE_KEY_ACTION = "bundle_key_action";
    private static final String BUNDLE_KEY_IS_EXTERNAL = "bundle_key_is_external";
    private static final String BUNDLE_KEY_TRACKING_URL = "bundle_key_tracking_url";
    private static final String BUNDLE_KEY_ELEMENT_ID = "bundle_key_element_id";
    private static final String BUNDLE_KEY_TYPE = "bundle_key_type";
    private static final String BUNDLE_KEY_DESTINATION_EDITION_ID = "bundle_key_destination_edition_id";
    private static final String BUNDLE_KEY_BACKGROUND_COLOR = "bundle_key_background_color";

    /**
     * A value of -1 means the element had no destination cover; invokeOpenCoverIfPossible checks
     * for it.
     */
    private long mDestinationEditionId;
    private String mTarget;
    private PromotionAction mAction;
    private boolean mIsExternal;
    private String mTrackingUrl;
    private long mElementId;
    private PromotionType mType;
    private String mBackgroundColor;

    /**
     * Enums are stored by name() because Bundle has no enum type. initArguments turns them back
     * with valueOf, so renaming a constant breaks bundles that were already saved.
     */
    protected static Bundle getBundle(PromotionElement promotionElement) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TARGET, promotionElement.mTarget);
        args.putString(BUNDLE_KEY_ACTION, promotionElement.getAction().name());
        args.putBoolean(BUNDLE_KEY_IS_EXTERNAL, promotionElement.mIsExternal);
        args.putString(BUNDLE_KEY_TRACKING_URL, promotionElement.mTrackingUrl);
        args.putLong(BUNDLE_KEY_ELEMENT_ID, promotionElement.mId);
        args.putString(BUNDLE_KEY_TYPE, promotionElement.getType().name());
        args.putString(BUNDLE_KEY_BACKGROUND_COLOR, promotionElement.mBackgroundColor);
        // Goes last and may leave the destination key out, which initArguments reads as -1.
        tryAddDestinationCoverToArguments(promotionElement, args);

        return args;
    }

    /**
     * Only CoverNotFoundException is caught here. In that case the key is not written and only a
     * warning is logged.
     */
    private static void tryAddDestinationCoverToArguments(PromotionElement promotionElement, Bundle args) {
        try {
            args.putLong(BUNDLE_KEY_DESTINATION_EDITION_ID,
                    promotionElement.getDestinationCover().mEditionId);
        } catch (CoverNotFoundException e) {
            Log.w(LOG_TAG, ":: tryAddDestinationCoverToArguments :: There is no destination " +
                    "cover available");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs in onCreate, so the fields are set before onCreateView uses them in initViews and
        // the click handlers.
        initArgumentsIfNeeded();
    }

    private void initArgumentsIfNeeded() {
        Bundle arguments = getArguments();
        // Without arguments, every field keeps its Java default. mAction and mBackgroundColor then
        // stay null, so initViews and a tap would fail.
        if (arguments != null) {
            initArguments(arguments);
        }
    }

    protected void initArguments(Bundle arguments) {
        mTarget = arguments.getString(BUNDLE_KEY_TARGET);
        // The NOT_AVAILABLE defaults apply only when a key is missing. A name that does not match
        // any constant makes valueOf throw IllegalArgumentException.
        String actionName = arguments.getString(BUNDLE_KEY_ACTION,
                PromotionAction.NOT_AVAILABLE.name());
        String typeName = arguments.getString(BUNDLE_KEY_TYPE,
                PromotionType.NOT_AVAILABLE.name());
        mAction = PromotionAction.valueOf(actionName);
        mIsExternal = arguments.getBoolean(BUNDLE_KEY_IS_EXTERNAL);
        mTrackingUrl = arguments.getString(BUNDLE_KEY_TRACKING_URL);
        mElementId = arguments.getLong(BUNDLE_KEY_ELEMENT_ID);
        mType = PromotionType.valueOf(typeName);
        // Bundle.getString with a default also returns the default when the stored value is null,
        // so an element without a colour falls back to black.
        mBackgroundColor = arguments.getString(BUNDLE_KEY_BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR);

        tryInitCover(arguments);
    }

    private void tryInitCover(Bundle arguments) {
        try {
            // Returns -1 when tryAddDestinationCoverToArguments did not write the key.
            mDestinationEditionId = arguments.getLong(BUNDLE_KEY_DESTINATION_EDITION_ID, -1);
        } catch (Exception e) {
            Log.e(LOG_TAG,":: tryInitCover ::", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        // The listener goes on the root view. Subclasses that override onCreateView without
        // calling this version lose it, along with the tracking calls.
        setUpViewEditionClickListener(view);
        initViews(view);
        return view;
    }

    protected void initViews(View view) {
        ViewGroup layout = (ViewGroup) view.findViewById(R.id.promotion_view_pager_item_layout);
        View selectableBackground = new View(mContext);
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as an
        // empty string or one without a leading # or a colour name.
        layout.setBackgroundColor(Color.parseColor(mBackgroundColor));
        selectableBackground.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added last, so it draws above the layout's earlier children and gives press feedback at
        // half opacity over the whole page.
        selectableBackground.setBackgroundResource(R.drawable.active_transparent_item_selector);
        selectableBackground.setAlpha(0.5f);
        layout.addView(selectableBackground);
    }

    private void setUpViewEditionClickListener(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs before tracking, so tracking is sent even when the action does
                // nothing, as with NOT_AVAILABLE.
                handleOnClickPromotionView();
                sendTrackingRequests();
            }
        });
    }

    protected void handleOnClickPromotionView() {
        // Any other action, including NOT_AVAILABLE, ignores the tap.
        switch (mAction) {
            case GOTO_EDITION:
                invokeOpenCoverIfPossible();
                break;
            case GOTO_CATEGORY:
                tryInvokeOpenCategoryAsync();
                break;
            case GOTO_APPSTORE:
                launchAppStore();
                break;
            case GOTO_WEBSITE:
                handleOpenWebSite();
                break;
            case GOTO_VIEW:
                handleOpenView();
                break;
            default:
                break;
        }
    }

    private void invokeOpenCoverIfPossible() {
        // For example, -1 means no destination cover, so no OpenCoverEvent is posted. Edition ids
        // of 0 or more are posted.
        if (mDestinationEditionId > -1) {
            EventBusProvider.getInstance().post(new OpenCoverEvent(mDestinationEditionId));
        }
    }

    private void tryInvokeOpenCategoryAsync() {
        try {
            invokeOpenCategoryAsync();
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryInvokeOpenCategoryAsync ::", e);
        }
    }

    private void invokeOpenCategoryAsync() throws NumberFormatException {
        // For GOTO_CATEGORY the target holds the category id as decimal text. Long.parseLong
        // throws NumberFormatException for null or non-numeric text, and
        // tryInvokeOpenCategoryAsync logs it and does nothing else.
        long categoryId = Long.parseLong(mTarget);
        // The lookup runs asynchronously. The event is posted from the listener once the category
        // is loaded, not from this call.
        AsyncDatabaseHelper.getCategory(categoryId,
                new AutomaticInvokerTaskListener<Category>() {
                    @Override
                    public void onTaskFinished(Category result) {
                        invokeOpenCategory(result);
                    }
                });
    }

    private void invokeOpenCategory(Category category) {
        EventBusProvider.getInstance().post(new OpenCategoryEvent(category));
    }

    private void launchAppStore() {
        // PromotionElement turns the raw target into the store address before it is opened.
        Utils.openExternalBrowser(mContext, PromotionElement.getGoToAppstoreTarget(mTarget));
    }

    private void handleOpenWebSite() {
        // The element's external flag picks between the device browser and the app's internal
        // browser for the same target.
        if (mIsExternal) {
            Utils.openExternalBrowser(mContext, mTarget);
        } else {
            Utils.openInternalBrowser(mContext, mTarget);
        }
    }

    private void handleOpenView() {
        // The target is mapped to a view constant. Values not listed below do nothing.
        switch (PromotionElement.getGoToViewTarget(mTarget)) {
            case SUBSCRIPTIONS:
                ActivityLauncher.launchKioskSubscriptionsDialog(mContext);
                break;
            case SHARING:
                ActivityLauncher.launchKioskSharingDialog(mContext);
                break;
            case VOUCHERS:
                ActivityLauncher.launchVoucherDialog(mContext);
                break;
            case LOGIN:
                handleShowSigningDialog();
                break;
            case RATING:
                ActivityLauncher.launchReviewDialog(mContext);
                break;
            default:
                break;
        }
    }

    private void handleShowSigningDialog() {
        // A logged-in user gets a toast instead of a second sign-in dialog.
        if (PreferencesHelper.isUserLoggedIn()) {
            Toaster.toastLong(R.string.toast_already_logged_in);
        } else {
            showSigningDialog();
        }
    }

    private void showSigningDialog() {
        ActivityLauncher.launchSigningDialog(mContext);
    }

    private void sendTrackingRequests() {
        FlurryHelper.logPromotionTappedEvent(mElementId);
        // Flurry records the element id. Then a GET is sent to the element's tracking URL with a
        // null second argument.
        ServerHelper.sendSimpleGetRequest(mTrackingUrl, null);
    }

    /**
     * Each subclass supplies its layout. The inflated layout must contain
     * promotion_view_pager_item_layout, or initViews fails.
     */
    public abstract int getLayoutResId();
}
