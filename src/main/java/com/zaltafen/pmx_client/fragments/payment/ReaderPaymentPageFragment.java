package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.ottoevents.ChangePaymentPageTitleEvent;
import com.squareup.otto.Subscribe;

import java.io.InvalidObjectException;
import java.util.List;

public class ReaderPaymentPageFragment extends BaseFragment
{
	public static final String LOG_TAG = ReaderPaymentPageFragment.class.getSimpleName();

	public static final String BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED = "bundle_key_is_single_purchase_required";

	public static final String BUNDLE_KEY_EDITION_PRODUCT_ID = "bundle_key_edition_product_id";

	public static final String BUNDLE_KEY_COVER_ID = "bundle_key_cover_id";

	public static final String BUNDLE_KEY_EDITION_PRICE_TEXT = "bundle_key_price_text";

	public static final String BUNDLE_KEY_SHOP_BUTTON_TEXT = "bundle_key_shop_button_text";

	// ======================================================================================================
	/**
	 * The textview to display the text of the page.
	 */
	private TextView mPageTitle;

	/**
	 * The background image of the page.
	 */
	private NetworkImageView mBackgroundImage;

	/**
	 * The button to purchase the edition with sms.
	 */
	private Button mSMSPurchaseButton;

	/**
	 * The button to purchase the edition with a store.
	 */
	private Button mStorePurchaseButton;
	/**
	 * The button to login the reader.
	 */
	private View mLoginButton;

	/**
	 * The button to login the reader from an external site (webview).
	 */
	private View mExternalLoginButton;

	/**
	 * Determines if the edition purchase is required.
	 */
	private boolean mIsSinglePurchaseRequired;

	/**
	 * The id of the edition this fragment belong to.
	 */
	private long mCoverId;

	/**
	 * The products id to be send to the billing library.
	 */
	private String mEditionProductId;

	/**
	 * The text in the edition price.
	 */
	private String mPriceText;

	/**
	 * The text of the shop button.
	 */
	private String mShopButtonText;

	// ======================================================================================================
	/**
	 * Creates a new instance of this fragment.
	 *
	 * @param context
	 *            The context to create the fragment.
	 * @param cover
	 *            The cover to get the args from.
	 * @return The newly create instance of {@link ReaderPaymentPageFragment}.
	 */
	public static ReaderPaymentPageFragment instantiateWithArgs(Context context, Cover cover)
	{
		ReaderPaymentPageFragment result = (ReaderPaymentPageFragment) instantiate(context, ReaderPaymentPageFragment.class.getName());
		result.setArguments(createArgsForCover(cover));
		return result;
	}

	/**
	 * Creates the agrs for the cover.
	 *
	 * @param cover
	 *            The cover to create the args for.
	 * @return The created args for the given cover.
	 */
	public static Bundle createArgsForCover(Cover cover)
	{
		Bundle args = new Bundle();

		args.putBoolean(BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED, cover.mIsSinglePurchaseRequired);
		args.putLong(BUNDLE_KEY_COVER_ID, cover.mEditionId);
		args.putString(BUNDLE_KEY_EDITION_PRODUCT_ID, Branding.isGoogleAppStore() ? cover.mGoogleProductId : cover.mAmazonProductId);
		trySetPriceTextArgs(args, cover);
		trySetShopArgs(args, cover);

		return args;
	}

	/**
	 * Tries to set the price text of the given cover to the args.
	 *
	 * @param args
	 *            The args to attach the args to.
	 * @param cover
	 *            The cover to get the price text from.
	 */
	private static void trySetPriceTextArgs(Bundle args, Cover cover)
	{
		try
		{
			args.putString(BUNDLE_KEY_EDITION_PRICE_TEXT, Utils.formatPrice(cover.mPrice, cover.mCurrency));
		}
		catch (InvalidObjectException e)
		{
			Log.e(LOG_TAG, ":: trySetPriceTextArgs ::", e);
		}
	}

	/**
	 * Tries to set the shop args for the given cover into given bundle.
	 *
	 * @param args
	 *            The bundle to attach the shop args to.
	 * @param cover
	 *            The cover to get the shop args from.
	 */
	private static void trySetShopArgs(Bundle args, Cover cover)
	{
		try
		{
			args.putString(BUNDLE_KEY_SHOP_BUTTON_TEXT, cover.getShop().mButtonText);
		}
		catch (DataNotInJsonException e)
		{
			Log.w(LOG_TAG, ":: trySetShopArgs ::" + e.getMessage());
		}
	}

	// ======================================================================================================
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Gives the root view a fixed id so it can be looked up.
		view.setId(R.id.root_view_id_reader_payment_page_fragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initArguments();
	}

	/**
	 * Initializes the arguments.
	 */
	private void initArguments()
	{
		Bundle args = getArguments();
		if (args != null)
		{
			mIsSinglePurchaseRequired = args.getBoolean(BUNDLE_KEY_IS_SINGLE_PURCHASE_REQUIRED);
			mCoverId = args.getLong(BUNDLE_KEY_COVER_ID);
			mEditionProductId = args.getString(BUNDLE_KEY_EDITION_PRODUCT_ID);
			mShopButtonText = args.getString(BUNDLE_KEY_SHOP_BUTTON_TEXT);
			mPriceText = args.getString(BUNDLE_KEY_EDITION_PRICE_TEXT, getString(R.string.price_not_available));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.reader_payment_fragment_layout, container, false);

		initViews(result);

		return result;
	}

	/**
	 * Initializes the views in this fragment.
	 *
	 * @param view
	 *            The view to initialize the views in.
	 */
	private void initViews(View view)
	{
		initPageTitle(view);
		initBackgroundImage(view);

		initPurchaseEditionButtons(view);
		initLoginButtons(view);
		handleSubscriptionButtonAppearances(view);
		handleOtherButtonsVisibilities(view);
	}

	/**
	 * Initializes the page title of this fragment.
	 *
	 * @param view
	 *            The view which the textView belong to.
	 */
	private void initPageTitle(View view)
	{
		mPageTitle = (TextView) view.findViewById(R.id.reader_payment_fragment_title);
	}

	/**
	 * Initializes the background image of this fragment.
	 * 
	 * @param view
	 *            The view which the image belong to.
	 */
	private void initBackgroundImage(View view)
	{
		mBackgroundImage = (NetworkImageView) view.findViewById(R.id.reader_payment_fragment_background_image);
		mBackgroundImage.mShouldReloadOnLayout = false;
		mBackgroundImage.setScaleType(Utils.isDeviceInPortrait() ? ImageView.ScaleType.MATRIX : ImageView.ScaleType.FIT_CENTER);
		setOnImageLoadedListener();
		setImageUrlAsync();
	}

	/**
	 * Sets a {@link NetworkImageView.OnImageLoadedListener} to background image.
	 */
	private void setOnImageLoadedListener()
	{
		mBackgroundImage.setOnImageLoadedListener(new NetworkImageView.OnImageLoadedListener()
		{
			@Override
			public void onImageLoaded(Bitmap bitmap)
			{
				setBackgroundImageMatrixIfNeeded(bitmap);
				animateBackgroundImageIn();
			}
		});
	}

	/**
	 * Sets the matrix of the background image if needed.
	 * 
	 * @param bitmap
	 *            The bitmap that was loaded and will be used as the background.
	 */
	private void setBackgroundImageMatrixIfNeeded(Bitmap bitmap)
	{
		if (isAdded() && Utils.isDeviceInPortrait())
		{
			setBackgroundImageMatrix(bitmap);
		}
	}

	/**
	 * Sets the background images according to the width of the given bitmap.
	 * 
	 * @param bitmap
	 *            The bitmap to set the matrix according to.
	 */
	private void setBackgroundImageMatrix(Bitmap bitmap)
	{
		Matrix matrix = mBackgroundImage.getImageMatrix();

		float scale = getResources().getDisplayMetrics().widthPixels / (float) bitmap.getWidth();

		float[] values = new float[9];
		matrix.getValues(values);

		values[Matrix.MSCALE_X] = scale;
		values[Matrix.MSCALE_Y] = scale;

		matrix.setValues(values);
		mBackgroundImage.setImageMatrix(matrix);
		mBackgroundImage.mIgnoreIsImmediate = false;
		mBackgroundImage.invalidate();
	}

	/**
	 * Makes the background image visible.
	 */
	private void animateBackgroundImageIn()
	{
		mBackgroundImage.animate().alpha(1.0f).setDuration(300);
	}

	/**
	 * Sets the image url asynchronously.
	 */
	private void setImageUrlAsync()
	{
		AsyncDatabaseHelper.getFirstJPGPageUrlOfEdition(mCoverId, new AutomaticInvokerTaskListener<String>()
		{
			@Override
			public void onTaskFinished(String result)
			{
				mBackgroundImage.setImageUrl(result, PMXApplication.getImageLoader());
			}
		});
	}

	/**
	 * Initializes the buttons to purchase the edition.
	 *
	 * @param view
	 *            The view which the button belong to.
	 */
	private void initPurchaseEditionButtons(View view)
	{
		initSMSPurchaseEditionButton(view);
		initStorePurchaseEditionButtonAsync(view);
	}

	/**
	 * Initializes the button to purchase the edition.
	 *
	 * @param view
	 *            The view which the button belong to.
	 */
	private void initSMSPurchaseEditionButton(View view)
	{
		mSMSPurchaseButton = (Button) view.findViewById(R.id.reader_payment_fragment_sms_purchase_button);
		mSMSPurchaseButton.setVisibility(Branding.getVisibilityForBoolean("vodafone_sms_payment_enabled"));
		mSMSPurchaseButton.setText(getString(R.string.button_text_purchase_edition_via_sms, mPriceText));
	}

	/**
	 * Initializes the button to purchase the edition asynchronously.
	 *
	 * @param view
	 *            The view which the button belong to.
	 */
	private void initStorePurchaseEditionButtonAsync(final View view)
	{
		mStorePurchaseButton = (Button) view.findViewById(R.id.reader_payment_fragment_store_purchase_button);

		UiUtils.getPurchaseEditionButtonTextAsync(mEditionProductId, new AutomaticInvokerTaskListener<String>()
		{
			@Override
			public void onTaskFinished(String result)
			{
				setStorePurchaseEditionButtonTextIfAllowed(result);
			}

			@Override
			public void onTaskFailed(Exception e)
			{
				hideStorePurchaseEditionButtonIfAllowed();

				hidePurchaseButtonLayoutIfNeeded(view);
			}
		});
	}

	/**
	 * Sets the text to the store purchase edition button, if the fragment is in the activity and if the layout is inflated.
	 *
	 * @param buttonText
	 *            The text to set to the button.
	 */
	private void setStorePurchaseEditionButtonTextIfAllowed(String buttonText)
	{
		if (isAdded())
		{
			mStorePurchaseButton.setText(getString(R.string.purchase_edition, buttonText));
		}
	}

	/**
	 * Hides the store purchase button if the fragment is in the activity and if the layout is inflated.
	 */
	private void hideStorePurchaseEditionButtonIfAllowed()
	{
		if (isAdded())
		{
			mStorePurchaseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the purchase button layout if needed.
	 *
	 * @param rootView
	 *            The view from the inflated layout.
	 */
	private void hidePurchaseButtonLayoutIfNeeded(View rootView)
	{
		if (isAdded() && mStorePurchaseButton.getVisibility() == View.GONE && mSMSPurchaseButton.getVisibility() == View.GONE)
		{
			rootView.findViewById(R.id.reader_payment_fragment_purchase_button_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Initializes the buttons for logging in the reader.
	 * 
	 * @param view
	 *            The view which the button belong to.
	 */
	private void initLoginButtons(View view)
	{
		mLoginButton = view.findViewById(R.id.reader_payment_fragment_login_button);
		mExternalLoginButton = view.findViewById(R.id.reader_payment_fragment_external_login_button);

		handleLoginButtonVisibility();
	}

	/**
	 * Handles the visibilities for the login buttons.
	 */
	private void handleLoginButtonVisibility()
	{
		mLoginButton.setVisibility(shouldShowLoginButton() ? View.VISIBLE : View.GONE);
		mExternalLoginButton.setVisibility(shouldShowLoginButton() && Branding.getBoolean("external_registration_enabled") ? View.VISIBLE : View.GONE);
	}

	/**
	 * Determines if the login button should be displayed.
	 * 
	 * @return True if the user should see the login button.
	 */
	private boolean shouldShowLoginButton()
	{
		return Branding.getBoolean("sign_in_enabled") && !PreferencesHelper.isUserLoggedIn();
	}

	/**
	 * Handles the visibilities of the store and shop buttons for purchasing subscriptions.
	 *
	 * @param view
	 *            The view which the buttons belong to.
	 */
	private void handleSubscriptionButtonAppearances(View view)
	{
		handleStoreSubscriptionLayoutVisibility(view);
		handleShopSubscriptionButtonAppearance(view);
	}

	/**
	 * Handles the visibility for the store subscriptions layout (in this case the button).
	 *
	 * @param view
	 *            The view which the layout belong to.
	 */
	private void handleStoreSubscriptionLayoutVisibility(View view)
	{
		final View storeSubscriptionLayout = view.findViewById(R.id.reader_payment_fragment_store_subscriptions_button);
		Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SubscriptionInfo>>(createStoreSubscriptionsListener(storeSubscriptionLayout))
		{
			@Override
			protected List<SubscriptionInfo> doInBackground() throws Exception
			{
				return InAppBillingHelper.getInstance().getValidSubscriptionInfos(DatabaseHelper.getSubscriptionTypes());
			}
		}, new Void[0]);
	}

	/**
	 * Creates a listener for initializing the store subscriptions button.
	 *
	 * @param storeSubscriptionLayout
	 *            The layout of Button.
	 * @return The created listener.
	 */
	private AutomaticInvokerTaskListener<List<SubscriptionInfo>> createStoreSubscriptionsListener(final View storeSubscriptionLayout)
	{
		return new AutomaticInvokerTaskListener<List<SubscriptionInfo>>()
		{
			@Override
			public void onTaskFinished(List<SubscriptionInfo> result)
			{
				storeSubscriptionLayout.setVisibility(shouldShowStoreSubscriptionButton(result) ? View.VISIBLE : View.GONE);
			}
		};
	}

	/**
	 * Determines if the store subscription button should appear in this page fragment.
	 *
	 * @param subscriptionInfos
	 *            The {@link SubscriptionInfo}s that are valid.
	 * @return True if the button should be visible.
	 */
	private boolean shouldShowStoreSubscriptionButton(List<SubscriptionInfo> subscriptionInfos)
	{
		return Branding.getBoolean("iap_subscription_purchase_enabled") && !subscriptionInfos.isEmpty() && !mIsSinglePurchaseRequired;
	}

	/**
	 * Handles the visibility for the shop subscription button.
	 *
	 * @param view
	 *            The view which the button belong to.
	 */
	private void handleShopSubscriptionButtonAppearance(View view)
	{
		Button shopButton = (Button) view.findViewById(R.id.reader_payment_fragment_shop_button);
		if (!TextUtils.isEmpty(mShopButtonText) && !mIsSinglePurchaseRequired)
		{
			shopButton.setText(mShopButtonText);
			shopButton.setVisibility(View.VISIBLE);
		}
		else
		{
			shopButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the visibilities of the rest of buttons in the layout.
	 *
	 * @param view
	 *            The view which the buttons belong to.
	 */
	private void handleOtherButtonsVisibilities(View view)
	{
		view.findViewById(R.id.reader_payment_fragment_voucher_button).setVisibility(Branding.getVisibilityForBoolean("voucher_enabled"));
	}

	// ======================================================================================================
	@Override
	public void onResume()
	{
		super.onResume();

		tryRegisterEventBus();

		handleLoginButtonVisibility();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		tryUnregisterEventBus();
	}

	@Subscribe
	public void onChangePaymentPageTitle(ChangePaymentPageTitleEvent event)
	{
		if (mPageTitle != null)
		{
			mPageTitle.setText(event.mPageTitleId);
		}
	}
}
