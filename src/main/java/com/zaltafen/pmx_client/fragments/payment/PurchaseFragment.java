/*
 * Shows one purchase button per offered subscription type, each with a price and a tap handler
 * that starts an in-app billing purchase and logs an analytics event. Types and store product
 * infos come from lists cached in InstanceStateHelper during onPause. If either cached list is
 * empty, a background task reads the types from the database and asks InAppBillingHelper for the
 * valid infos. Once both lists are present, initSubscriptionButtons hides the progress circle and,
 * unless PayPal is the payment method, drops types that have no matching store product. It then
 * builds the buttons and sets the description.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

public class PurchaseFragment extends BaseFragment {
	private static final String LOG_TAG = PurchaseFragment.class.getSimpleName();

	private static final String BUNDLE_KEY_FLURRY_FROM_WHERE = "bundle_key_flurry_from_where";
	private static final String BUNDLE_KEY_SUBSCRIPTION_TYPES = "bundle_key_subscription_types";
	private static final String BUNDLE_KEY_SUBSCRIPTION_INFOS = "bundle_key_subscription_infos";
	private static final String BUNDLE_KEY_TYPE_NAME = "bundle_key_type_name";
	private boolean mIsFromKiosk;
	private String mFlurryFromWhere;
	private CircularProgressView mProgressCircle;
	private List<SubscriptionInfo> mSubscriptionInfos;
	private List<SubscriptionType> mSubscriptionTypes = new ArrayList<SubscriptionType>();
	private LayoutInflater mInflater;
	/**
	 * onCreate reads this preference again, so the value taken when the object is constructed is
	 * replaced by the one current at creation.
	 */
	private boolean mShouldUseCategorizedSubscriptions = PreferencesHelper.shouldUseCategorizedSubscriptions();
	/**
	 * Stays null when the arguments carry no type name; only INVALID changes what is shown, in
	 * handleSetInvalidPurchaseText.
	 */
	private Type mType;

	private enum Type {
		SUBSCRIPTION_PURCHASE,
		INVALID
	}

	public static PurchaseFragment instantiateDefault(Context context) {
		return (PurchaseFragment) PurchaseFragment.instantiate(context, PurchaseFragment.class.getName());
	}

	public static PurchaseFragment instantiateForKiosk(Context context) {
		return instantiateWithArgs(context, "kiosk");
	}

	public static Fragment instantiateForReader(Context context) {
		return instantiateWithArgs(context, "reader");
	}

	private static PurchaseFragment instantiateWithArgs(Context context, String flurryFromWhere) {
		final PurchaseFragment FRAGMENT = instantiateDefault(context);

		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_FLURRY_FROM_WHERE, flurryFromWhere);
		args.putString(BUNDLE_KEY_TYPE_NAME, Type.SUBSCRIPTION_PURCHASE.name());
		FRAGMENT.setArguments(args);

		return FRAGMENT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mShouldUseCategorizedSubscriptions = PreferencesHelper.shouldUseCategorizedSubscriptions();
		initArguments();
	}

	private void initArguments() {
		Bundle args = getArguments();
		if (args != null) {
			// A missing origin falls back to "unknown", which also leaves mIsFromKiosk false.
			mFlurryFromWhere = args.getString(BUNDLE_KEY_FLURRY_FROM_WHERE, "unknown");
			mIsFromKiosk = mFlurryFromWhere.equals("kiosk");
			initPurchaseType(args);
		}
	}

	private void initPurchaseType(Bundle args) {
		final String TYPE_NAME = args.getString(BUNDLE_KEY_TYPE_NAME);
		// An empty or missing name leaves mType unset; a non-empty name that is not a Type
		// constant makes valueOf throw IllegalArgumentException.
		if(!TextUtils.isEmpty(TYPE_NAME)) {
			mType = Type.valueOf(TYPE_NAME);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View root = inflater.inflate(R.layout.purchase_fragment_layout, container, false);
		initViews(root);
		return root;
	}

	private void initViews(View root) {
		initProgressCircle(root);
		handleInitSubscriptionButtons(root);
		// Runs after the buttons are started. On a cache hit, initDescriptionText has already set
		// the description and INVALID overwrites it; on the async path, the text set when the task
		// finishes comes later.
		handleSetInvalidPurchaseText(root);
	}

	private void initProgressCircle(View root) {
		mProgressCircle = (CircularProgressView) root.findViewById(R.id.purchase_fragment_progress_circle);
	}

	private void handleInitSubscriptionButtons(final View ROOT) {
		// The circle is dismissed only in initSubscriptionButtons, so on the async path it stays
		// visible until the task reports back.
		mProgressCircle.show();
		// Infos are read from the TYPES key and types from the INFOS key, mirroring how onPause
		// stores them, so each pair of put and get must change together.
		mSubscriptionInfos = InstanceStateHelper.getInstance().getList(BUNDLE_KEY_SUBSCRIPTION_TYPES);
		mSubscriptionTypes = InstanceStateHelper.getInstance().getList(BUNDLE_KEY_SUBSCRIPTION_INFOS);
		// Both lists must be non-empty to reuse the cache, so an empty store result is never
		// reused and always triggers a fresh query.
		if (Utils.isCollectionEmpty(mSubscriptionInfos) || Utils.isCollectionEmpty(mSubscriptionTypes)) {
			initSubscriptionButtonsAsync(ROOT);
		} else {
			initSubscriptionButtons(ROOT);
		}
	}

	private void initSubscriptionButtonsAsync(final View ROOT) {
		final AutomaticInvokerTaskListener<List<SubscriptionInfo>> LISTENER = createGetValidSubscriptionsListener(ROOT);
		final AutomaticInvokerTask<List<SubscriptionInfo>> GET_VALID_SUBSCRIPTIONS_TASK = new AutomaticInvokerTask<List<SubscriptionInfo>>(LISTENER) {
			@Override
			protected List<SubscriptionInfo> doInBackground() throws Exception {
				// The types are assigned to the field inside the task, while the infos come back
				// as the task result and are stored by the listener.
				mSubscriptionTypes = DatabaseHelper.getSubscriptionTypes();
				return InAppBillingHelper.getInstance().getValidSubscriptionInfos(mSubscriptionTypes);
			}
		};
		Utils.executeBackgroundTask(GET_VALID_SUBSCRIPTIONS_TASK);
	}

	private AutomaticInvokerTaskListener<List<SubscriptionInfo>> createGetValidSubscriptionsListener(final View ROOT) {
		return new AutomaticInvokerTaskListener<List<SubscriptionInfo>>() {
			@Override
			public void onTaskFinished(List<SubscriptionInfo> result) {
				mSubscriptionInfos = result;
				initSubscriptionButtons(ROOT);
			}
		};
	}

	private void initSubscriptionButtons(final View ROOT) {
		mProgressCircle.dismiss();

		// Filtering must come before building the buttons, so that buttons are made only for the
		// types that remain.
		handleRemoveInvalidSubscriptionTypes();
		addButtonsForPurchasableSubscriptions(ROOT);
		initDescriptionText(ROOT);
	}

	private void handleRemoveInvalidSubscriptionTypes() {
		final boolean IS_PAYPAL = PreferencesHelper.isPaymentMethodPaypal();
		// With PayPal, every type read for the fragment gets a button, including types that have
		// no matching store product.
		if (!IS_PAYPAL) {
			removeInvalidSubscriptionTypes();
		}
	}

	/**
	 * Keeps a type only if some info's product id equals the type's store-specific id; for
	 * example, types A and B with an info only for A leaves just A. The types to drop are
	 * collected first and removed afterwards, so the list is not changed while it is being
	 * iterated.
	 */
	private void removeInvalidSubscriptionTypes() {
		List<SubscriptionType> subscriptionTypesToDelete = new ArrayList<SubscriptionType>();
		for (SubscriptionType subscriptionType : mSubscriptionTypes) {
			boolean isToDelete = true;
			for (SubscriptionInfo subscriptionInfo : mSubscriptionInfos) {
				if (Utils.equals(subscriptionInfo.mProductId, getProductId(subscriptionType))) {
					isToDelete = false;
				}
			}

			if (isToDelete) {
				subscriptionTypesToDelete.add(subscriptionType);
			}
		}
		mSubscriptionTypes.removeAll(subscriptionTypesToDelete);
	}

	private String getProductId(SubscriptionType subscriptionType) {
		// Which id is compared depends on whether Branding reports the Amazon app store; otherwise
		// the Google product id is used.
		return Branding.isAmazonAppStore() ? subscriptionType.mAmazonProductId : subscriptionType.mGoogleProductId;
	}

	private void addButtonsForPurchasableSubscriptions(View root) {
		LinearLayout container = (LinearLayout) root.findViewById(R.id.purchase_fragment_subscription_container);
		for (final SubscriptionType SUBSCRIPTION_TYPE : mSubscriptionTypes) {
			String priceText = getSubscriptionPriceText(getProductId(SUBSCRIPTION_TYPE));
			// The type's own price and currency are used only when a matching info has an empty
			// price text, because an unmatched product already yields the non-empty
			// price-not-available string.
			if (TextUtils.isEmpty(priceText)) {
				priceText = getSubsriptionPriceText(SUBSCRIPTION_TYPE);
			}
			// Inflating with a null parent drops the layout parameters from the XML root, which is
			// why setSubscriptionButtonLayoutParams sets them on the next line.
			Button subscriptionButton = (Button) mInflater.inflate(R.layout.subscription_button, null);
			setSubscriptionButtonLayoutParams(subscriptionButton);
			setSubscriptionButtonOnClickListener(subscriptionButton, SUBSCRIPTION_TYPE);
			subscriptionButton.setText(Utils.formatSubscriptionPurchaseButtonText(SUBSCRIPTION_TYPE, priceText));
			handleSubscriptionButtonBackgroundAsync(subscriptionButton, SUBSCRIPTION_TYPE);

			container.addView(subscriptionButton);
		}
	}

	private String getSubscriptionPriceText(String productId) {
		for (SubscriptionInfo subscriptionInfo : mSubscriptionInfos) {
			if (Utils.equals(productId, subscriptionInfo.mProductId)) {
				return subscriptionInfo.mPriceText;
			}
		}
		return getString(R.string.price_not_available);
	}

	private String getSubsriptionPriceText(SubscriptionType subscriptionType) {
		try {
			return Utils.formatPrice(subscriptionType.mPrice, subscriptionType.mCurrency);
		} catch (InvalidObjectException e) {
			return getString(R.string.price_not_available);
		}
	}

	private void setSubscriptionButtonLayoutParams(Button subscriptionButton) {
		// 3 dp converted to pixels and truncated to an int, used for every margin; at density 2.0
		// this is 6 px, and at density 1.5 it is 4 px (4.5 truncated).
		int widthAndHeightAndMargin = (int) (3 * PMXApplication.getDisplayMetrics().density);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(widthAndHeightAndMargin, widthAndHeightAndMargin, widthAndHeightAndMargin, widthAndHeightAndMargin);

		subscriptionButton.setLayoutParams(buttonParams);
	}

	private void setSubscriptionButtonOnClickListener(Button subscriptionButton, final SubscriptionType SUBSCRIPTION_TYPE) {
		subscriptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each listener captures its own type, so every button purchases and logs the type
				// it was built for.
				InAppBillingHelper.getInstance().purchaseSubscriptionIfNetwork(SUBSCRIPTION_TYPE, getActivity());
				FlurryHelper.logPurchaseSubscriptionEvent(SUBSCRIPTION_TYPE, mFlurryFromWhere);
			}
		});
	}

	/**
	 * The background changes only after the current category selection has loaded, and only when
	 * categorized subscriptions are on and this type does not match the selection.
	 */
	private void handleSubscriptionButtonBackgroundAsync(final Button subscriptionButton, final SubscriptionType SUBSCRIPTION_TYPE) {
		AsyncDatabaseHelper.getCurrentCategorySelection(new AutomaticInvokerTaskListener<CategorySelection>() {
			@Override
			public void onTaskFinished(CategorySelection result) {
				if (mShouldUseCategorizedSubscriptions && !isSubscriptionOfSelectedCategory(SUBSCRIPTION_TYPE, result)) {
					subscriptionButton.setBackgroundResource(R.drawable.button_rounded_selector);
				}
			}
		});
	}

	private boolean isSubscriptionOfSelectedCategory(SubscriptionType subscriptionType, CategorySelection categorySelection) {
		List<Long> selectedCategoriesIds = categorySelection.getCategoryIds();
		List<Long> categoryIdsOfSubscriptionType = subscriptionType.getCategoryIds();

		// An empty list on either side counts as a match, so the result is false only when both
		// lists are non-empty and share no id. For example, selection [1,2] with type [3] gives
		// false, and [1,2] with [2,5] gives true.
		return selectedCategoriesIds.isEmpty() || categoryIdsOfSubscriptionType.isEmpty() || hasAtLeastOneMatch(selectedCategoriesIds, categoryIdsOfSubscriptionType);
	}

	private boolean hasAtLeastOneMatch(List<Long> selectedCategoriesIds, List<Long> categoryIdsOfSubscriptionType) {
		// removeAll returns true when at least one element was removed, that is, when some id is
		// shared. It also removes those shared ids from the list that getCategoryIds returned.
		return categoryIdsOfSubscriptionType.removeAll(selectedCategoriesIds);
	}

	private void initDescriptionText(View root) {
		TextView descriptionText = (TextView) root.findViewById(R.id.purchase_fragment_subscription_description);
		descriptionText.setVisibility(View.VISIBLE);
		// An empty info list shows the no-purchasable text whatever the origin; otherwise
		// mIsFromKiosk chooses between the kiosk and reader descriptions.
		descriptionText.setText(mSubscriptionInfos.isEmpty() ? R.string.no_purchasable_subscriptions : mIsFromKiosk ? R.string.kiosk_subscriptions_description : R.string.reader_subscriptions_description);
	}

	private void handleSetInvalidPurchaseText(View root) {
		if (mType == Type.INVALID) {
			TextView descriptionText = (TextView) root.findViewById(R.id.purchase_fragment_subscription_description);
			descriptionText.setVisibility(View.VISIBLE);
			descriptionText.setText(R.string.invalid_purchase);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Both lists are saved on every pause, so a new view reuses them instead of querying
		// again, as long as neither list is empty.
		InstanceStateHelper.getInstance().putList(BUNDLE_KEY_SUBSCRIPTION_TYPES, mSubscriptionInfos);
		InstanceStateHelper.getInstance().putList(BUNDLE_KEY_SUBSCRIPTION_INFOS, mSubscriptionTypes);
	}
}
