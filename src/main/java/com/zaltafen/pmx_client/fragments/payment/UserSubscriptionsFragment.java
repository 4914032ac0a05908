package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.models.user.SubscriptionInfo;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.DialogHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.InvalidObjectException;
import java.io.Reader;
import java.util.Date;
import java.util.List;

public class UserSubscriptionsFragment extends BaseFragment
{
	private static final String LOG_TAG = UserSubscriptionsFragment.class.getSimpleName();

	public static final int ROW_BOTTOM_MARGIN = 20;

	private LayoutInflater mInflater;

	private List<SubscriptionInfo> mSubscriptionInfos;

	// ======================================================================================================
	/**
	 * Instantiates a new {@link UserSubscriptionsFragment}.
	 *
	 * @param context
	 *            The context to instantiate the fragment from.
	 * @return The instantiated {@link UserSubscriptionsFragment}.
	 */
	public static UserSubscriptionsFragment instantiateDefault(Context context)
	{
		return (UserSubscriptionsFragment) instantiate(context, UserSubscriptionsFragment.class.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.user_subscriptions_fragment_layout, container, false);

		mInflater = inflater;

		initSubscriptionInfosAsync(result);

		return result;
	}

	/**
	 * Initializes the {@link SubscriptionInfo}s belonging to the user.
	 *
	 * @param view
	 *            The view to manipulate the subscription infos in.
	 */
	private void initSubscriptionInfosAsync(final View view)
	{
		Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SubscriptionInfo>>(createInitSubscriptionInfoListener(view))
		{
			@Override
			protected List<SubscriptionInfo> doInBackground() throws Exception
			{
				return InAppBillingHelper.getInstance().getValidSubscriptionInfos(DatabaseHelper.getSubscriptionTypes());
			}
		}, new Void[0]);
	}

	/**
	 * Creates a listener for initializing subscription infos asynchronously.
	 *
	 * @param view
	 *            The inflated layout.
	 * @return The created listener.
	 */
	private AutomaticInvokerTaskListener<List<SubscriptionInfo>> createInitSubscriptionInfoListener(final View view)
	{
		return new AutomaticInvokerTaskListener<List<SubscriptionInfo>>()
		{
			@Override
			public void onTaskFinished(List<SubscriptionInfo> result)
			{
				mSubscriptionInfos = result;

				addUserSubscriptionRows(view);
			}
		};
	}

	/**
	 * Adds the user's subscription in rows to the layout.
	 *
	 * @param view
	 *            The view which contains the objects to the add.
	 */
	private void addUserSubscriptionRows(View view)
	{
		ViewGroup subscriptionTable = (ViewGroup) view.findViewById(R.id.user_subscriptions_container);

		List<Subscription> subscriptions = DatabaseHelper.getUserSubscriptions();

		handleNoSubscriptionsViewVisibility(view, subscriptions.size());

		for (Subscription subscription : subscriptions)
		{
			tryAddSubscriptionRowToTable(subscriptionTable, subscription);
		}
	}

	/**
	 * Handles the visibility of the "no subscriptions" text.
	 *
	 * @param view
	 *            The view of the "no subscriptions" text.
	 * @param size
	 *            The size of the subscriptions.
	 */
	private void handleNoSubscriptionsViewVisibility(View view, int size)
	{
		view.findViewById(R.id.user_subscription_no_subscriptions_view).setVisibility(size > 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Tries to add the given subscription to the given table.
	 *
	 * @param table
	 *            The table to add the subscription to.
	 * @param subscription
	 *            The subscription to add to table.
	 */
	private void tryAddSubscriptionRowToTable(ViewGroup table, Subscription subscription)
	{
		try
		{
			addSubscriptionRowToTable(table, subscription);
		}
		catch (Exception e)
		{
			Log.w(LOG_TAG, ":: tryAddSubscriptionRowToTable ::" + e.getMessage());
		}
	}

	/**
	 * Adds the subscription to the alerady created table.
	 *
	 * @param table
	 *            The table to add the entry to.
	 * @param subscription
	 *            The subscription containing the data.
	 * @throws SubscriptionTypeNotFoundException
	 *             Exception is thrown if an row could not be created if no {@link SubscriptionType} could be found by id.
	 */
	private void addSubscriptionRowToTable(ViewGroup table, Subscription subscription) throws SubscriptionTypeNotFoundException
	{
		SubscriptionType str = DatabaseHelper.getSubscriptionType(subscription.mSubscriptionTypeId);

		View line = mInflater.inflate(R.layout.user_subscription_row, null);

		TextView title = (TextView) line.findViewById(R.id.user_subscription_row_title);
		TextView expirationDate = (TextView) line.findViewById(R.id.user_subscription_row_expiration_date);

		title.setText(str.mTitle);

		setMarginToRow(line);

		String date = getFormattedDate(subscription.mTo);
		expirationDate.setText(getString(R.string.expires_to, date));

		handleDisplayCancelButton(subscription, line, str.mGoogleProductId);

		table.addView(line);
	}

	/**
	 * Sets a margin to a row, to make it look like padding in a row in a table sense.
	 *
	 * @param row
	 *            The row to set the margin to.
	 */
	private void setMarginToRow(View row)
	{
		int scaledMargin = (int) (PMXApplication.getDisplayMetrics().density * ROW_BOTTOM_MARGIN);

		TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, scaledMargin);

		row.setLayoutParams(params);
	}

	/**
	 * Handles display of the cancel button for the given subscription row.
	 *
	 * @param userSubscription
	 *            The subscription to manipulate the view on.
	 * @param row
	 *            The row which the subscription belongs to.
	 * @param productId
	 *            The product id of the subscription.
	 */
	private void handleDisplayCancelButton(Subscription userSubscription, View row, String productId)
	{
		if (!Branding.isAmazonAppStore() && !TextUtils.isEmpty(userSubscription.mCancellationUrl) && isValidGoogleSubscription(productId))
		{
			initCancelButton(userSubscription, row);
		}
		else
		{
			initStateTextView(userSubscription, row);
		}
	}

	/**
	 * Determines if the given subscription product id belongs to the user.
	 *
	 * @param productId
	 *            The product id to be checked.
	 * @return True, if the subscription exists.
	 */
	private boolean isValidGoogleSubscription(String productId)
	{
		boolean result = false;

		for (SubscriptionInfo subscriptionInfo : mSubscriptionInfos)
		{
			if (Utils.equals(subscriptionInfo.mProductId, productId))
			{
				result = true;

				break;
			}
		}

		return result;
	}

	/**
	 * Initializes the textView that contains details about the subscription layout.
	 * 
	 * @param subscription
	 *            The subscription to get the data from.
	 * @param subscriptionLine
	 *            The subscription line layout to initialize the textView into.
	 */
	private void initStateTextView(Subscription subscription, View subscriptionLine)
	{
		TextView textView = (TextView) subscriptionLine.findViewById(R.id.activity_settings_subscription_state_text_view);
		textView.setVisibility(View.VISIBLE);

		if (subscription.mIsCancelled)
		{
			textView.setText(getString(R.string.subscription_expires));
		}
		else
		{
			textView.setText(getString(R.string.subscription_valid));
		}
	}

	/**
	 * Initializes the cancel button of the given subscription row.
	 *
	 * @param subscription
	 *            The user subscription in this fragment.
	 * @param subscriptionLine
	 *            The subscription row containing the button.
	 */
	private void initCancelButton(Subscription subscription, View subscriptionLine)
	{
		Button cancelButton = (Button) subscriptionLine.findViewById(R.id.user_subscription_row_cancel_button);
		cancelButton.setVisibility(View.VISIBLE);

		if (subscription.mIsCancelled)
		{
			setCancelButtonToCanceled(cancelButton);
		}
		else
		{
			setSubscriptionCancelListener(subscription, cancelButton);
		}
	}

	/**
	 * Sets a listener to cancel the subscription.
	 *
	 * @param subscription
	 *            The subscription to cancel.
	 * @param cancelButton
	 *            The button to cancel the subscription from.
	 */
	private void setSubscriptionCancelListener(final Subscription subscription, final Button cancelButton)
	{
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCancellationDialog(subscription, cancelButton);
			}
		});
	}

	/**
	 * Displays an dialog to cancel the subscription.
	 *
	 * @param subscription
	 *            The subscription to cancel.
	 * @param cancelButton
	 *            The button to cancel the subscription from.
	 */
	private void showCancellationDialog(final Subscription subscription, final Button cancelButton)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					setCancelButtonToPending(cancelButton);
					sendCancellationRequest(subscription, cancelButton);
				}
			}
		};

		DialogHelper.showAlertDialog(mContext, R.string.alert_dialog_cancel_subscription_title, R.string.alert_dialog_cancel_subscription_message, R.string.ok, R.string.cancel, listener);
	}

	/**
	 * Sends the cancellation request of the subscription.
	 *
	 * @param subscription
	 *            The subscription to cancel.
	 * @param cancelButton
	 *            The button to cancel the subscription from.
	 */
	private void sendCancellationRequest(final Subscription subscription, final Button cancelButton)
	{
		RequestListener<Reader> subscriptionPurchaseListener = createCancelRequestListener(cancelButton);

		ServerHelper.sendSimplePostRequest(subscription.mCancellationUrl, subscriptionPurchaseListener);
	}

	/**
	 * Sets the cancel button of this subscription to pending.
	 * 
	 * @param cancelButton
	 *            The button to cancel the subscription from.
	 */
	private void setCancelButtonToPending(final Button cancelButton)
	{
		cancelButton.setText(getString(R.string.please_wait));
		cancelButton.setEnabled(false);
	}

	/**
	 * Creates a {@link RequestListener} for cancelation of subscription.
	 * 
	 * @param cancelButton
	 *            The cancel button to update visuals in.
	 * @return The created listener.
	 */
	private RequestListener<Reader> createCancelRequestListener(final Button cancelButton)
	{
		return new RequestListener<Reader>()
		{
			@Override
			public void onResponse(Reader response, int statusCode)
			{
				setCancelButtonToCanceled(cancelButton);
			}

			@Override
			public void onResponseFailed(Exception exception)
			{
				setCancelButtonToCancable(cancelButton);

				toastLong(R.string.toast_subscription_cancel_failed);
			}
		};
	}

	/**
	 * Sets the given cancel button to canceled state.
	 * 
	 * @param cancelButton
	 *            The cancel button to update visuals in.
	 */
	private void setCancelButtonToCanceled(Button cancelButton)
	{
		cancelButton.setText(getString(R.string.subscription_canceled));
		cancelButton.setTextColor(getResources().getColor(R.color.grey));
		cancelButton.setEnabled(false);
	}

	/**
	 * Sets the given cancel button to non-canceled state.
	 * 
	 * @param cancelButton
	 *            The cancel button to update visuals in.
	 */
	private void setCancelButtonToCancable(Button cancelButton)
	{
		cancelButton.setText(getString(R.string.cancel_subscription_button));
		cancelButton.setTextColor(getResources().getColor(R.color.text_color_light));
		cancelButton.setEnabled(true);
	}

	/**
	 * Returns a formatted String for a Date Object, or "n.a." if it could not be formatted.
	 *
	 * @param date
	 *            The date, which should be converted.
	 * @return The formatted String, which could be displayed.
	 */
	private String getFormattedDate(Date date)
	{
		String result;
		try
		{
			result = Utils.formatDate(date);
		}
		catch (InvalidObjectException e)
		{
			Log.e(LOG_TAG, ":: getFormattedDate ::" + e.getMessage());
			result = "n.a.";
		}
		return result;
	}
}
