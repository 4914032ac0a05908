/*
 * Dialog that buys a cover by SMS in three stages. A button click posts the cover's edition id to
 * the server; an OK or Created reply gives a short number and a TAN, which are sent as an SMS. A
 * broadcast receiver waits for the sent result; on success, the self URL from the reply is polled
 * until the server reports success or failure. The progress animation swaps with the button while
 * work runs and swaps back on any failure, and dismiss stops the polling.
 */
package com.zaltafen.pmx_client.utils.inappbilling.viasms;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.PurchaseType;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.inappbilling.sms.SMSPurchaseContainer;
import com.zaltafen.pmx_client.models.inappbilling.sms.SMSPurchaseResponse;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.ServerPollingHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.PurchaseSuccessEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.InvalidObjectException;
import java.io.Reader;
import java.net.HttpURLConnection;

public class SMSPaymentDialog extends Dialog
{
    private static final String LOG_TAG = SMSPaymentDialog.class.getSimpleName();

    private View mProgressView;
    private Button mPurchaseButton;
    /**
     * Created in the constructor and stopped in dismiss; polling starts only after the SMS is
     * reported as sent.
     */
    private ServerPollingHelper mServerPollingHelper;

    /**
     * requestWindowFeature must come before setContentView, and the views can be looked up only
     * after the content is set.
     */
    public SMSPaymentDialog(Context context, Cover cover)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sms_payment_dialog_layout);
        setDialogWidth();
        initViews(cover);
        initServerPollingHelper();
    }

    private void setDialogWidth()
    {
        // Width comes from UiUtils for this screen; height wraps the content.
        getWindow().setLayout(UiUtils.getDialogScreenWidth(getContext()), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**************************************************************************************
     * INIT VIEWS
     */

    private void initViews(Cover cover)
    {
        initProgressView();
        initTexts(cover);
        initPurchaseButton(cover);
    }

    private void initProgressView()
    {
        mProgressView = findViewById(R.id.sms_payment_dialog_progress_view);
    }

    private void initTexts(Cover cover)
    {
        final TextView title = (TextView) findViewById(R.id.sms_payment_dialog_title);
        final TextView price = (TextView) findViewById(R.id.sms_payment_dialog_price);

        title.setText(cover.mTitle);
        price.setText(getPriceText(cover));
    }

    /**
     * If formatPrice throws InvalidObjectException, the dialog shows the "price not available"
     * string instead of failing.
     */
    private String getPriceText(Cover cover)
    {
        String priceText;
        try
        {
            priceText = Utils.formatPrice(cover.mPrice, cover.mCurrency);
        }
        catch (InvalidObjectException e)
        {
            Log.e(LOG_TAG, ":: getPriceText ::", e);
            priceText = getContext().getString(R.string.price_not_available);
        }
        return priceText;
    }

    private void initPurchaseButton(final Cover cover)
    {
        mPurchaseButton = (Button) findViewById(R.id.sms_payment_dialog_purchase_button);
        mPurchaseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each click sends a new request; the button is faded, not disabled, while a
                // request runs.
                trySendPurchaseRequest(cover);
            }
        });
    }

    /**************************************************************************************
     * SEND PURCHASE REQUEST
     */

    private void trySendPurchaseRequest(Cover cover)
    {
        try
        {
            sendPurchaseRequest(cover);
        }
        catch (ApiNotInitializedException e)
        {
            // Only logged: no toast is shown.
            Log.e(LOG_TAG, ":: trySendPurchaseRequest ::", e);
        }
    }

    private void sendPurchaseRequest(Cover cover) throws ApiNotInitializedException
    {
        // The request body carries only the cover's edition id.
        final String smsJson = new SMSPurchaseContainer(cover.mEditionId).toJsonString();
        showProgressView();
        ServerHelper.sendSMSPurchaseRequest(smsJson, createSMSPurchaseRequestListener());
    }

    private void showProgressView()
    {
        // Fades the button out and shrinks its width by half while the progress view fades in;
        // dismissProgressView reverses both.
        mPurchaseButton.animate().alpha(0).scaleX(0.5f);
        mProgressView.animate().alpha(1);
    }

    private RequestListener<Reader> createSMSPurchaseRequestListener()
    {
        return new RequestListener<Reader>()
        {
            @Override
            public void onResponse(Reader reply, int reason)
            {
                // Only 200 and 201 lead to an SMS; other codes are ignored and the progress view
                // stays shown.
                if (reason == HttpURLConnection.HTTP_OK
                        || reason == HttpURLConnection.HTTP_CREATED)
                {
                    trySendSMSWithResponse(reply);
                }
            }

            @Override
            public void onResponseFailed(Exception e)
            {
                handleRequestFailed(e);
            }
        };
    }

    /**************************************************************************************
     * SEND SMS
     */

    private void trySendSMSWithResponse(Reader reply)
    {
        try
        {
            // Parse or send errors are only logged.
            sendSMS(GsonHelper.parseSMSPurchaseResponeFromReader(reply));
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, ":: trySendSMSWithResponse ::", e);
        }
    }

    private void sendSMS(SMSPurchaseResponse smsPurchaseResponse)
    {
        final SmsManager smsManager = SmsManager.getDefault();
        final PendingIntent sentPendingIntent = createPendingIntentForSMSSending(smsPurchaseResponse);

        // The short number and TAN are sent as plain text; only a sent intent is passed, with no
        // delivery intent.
        smsManager.sendTextMessage(String.valueOf(smsPurchaseResponse.mShortNumber),
                null, String.valueOf(smsPurchaseResponse.mTan), sentPendingIntent, null);
    }

    private PendingIntent createPendingIntentForSMSSending(final SMSPurchaseResponse smsPurchaseResponse)
    {
        final Context context = getContext();
        // This action string links the pending intent to the receiver's filter below.
        final String actionSMSSent = "SMS_SENT";

        /* Create Pending Intents */
        PendingIntent sentPendingIntent = PendingIntent.getBroadcast(
                context, 0, new Intent(actionSMSSent), 0);

        /* Register for SMS send events*/
        context.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context arg0, Intent arg1)
            {
                // The result code of the sent broadcast decides the path: only RESULT_OK goes on
                // to polling.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        tryStartServerPolling(smsPurchaseResponse);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        toastError("Generic failure");
                        dismissProgressView();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        toastError("No service");
                        dismissProgressView();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        toastError("Null PDU");
                        dismissProgressView();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        toastError("Radio off");
                        dismissProgressView();
                        break;
                    // Any other result code restores the button without a toast.
                    default:
                        dismissProgressView();
                        break;
                }
                // Unregisters after the first result, so each SMS send registers exactly one
                // receiver, which is removed once used.
                context.unregisterReceiver(this);
            }
        }, new IntentFilter(actionSMSSent));
        return sentPendingIntent;
    }

    private void toastError(String errorMessage)
    {
        Toaster.toastLong(R.string.toast_error_in_app_billing, errorMessage);
    }

    /**************************************************************************************
     * SERVER POLLING
     */

    private void tryStartServerPolling(SMSPurchaseResponse smsPurchaseResponse)
    {
        try
        {
            startServerPolling(smsPurchaseResponse.getSelfUrl());
        }
        catch (LinkNotInJsonException e)
        {
            Log.e(LOG_TAG, ":: tryStartServerPolling ::", e);
        }
    }

    private void startServerPolling(String selfUrl)
    {
        mServerPollingHelper.startServerPolling(selfUrl);
    }

    private void initServerPollingHelper()
    {
        // Polling failures share the same handling as a failed purchase request: a toast and the
        // button restored.
        mServerPollingHelper = new ServerPollingHelper(new ServerPollingHelper.Listener()
        {
            @Override
            public void onResponse(Reader reply)
            {
                tryHandlePollingResponse(reply);
            }

            @Override
            public void onPollingFailed(Exception e)
            {
                handleRequestFailed(e);
            }
        });
    }

    private void tryHandlePollingResponse(Reader reader)
    {
        try
        {
            handlePollingResponse(reader);
        }
        catch (Exception e)
        {
            // Parse errors are only logged, and the dialog stays as it is.
            Log.e(LOG_TAG, ":: tryHandlePollingResponse ::", e);
        }
    }

    private void handlePollingResponse(Reader reply) throws Exception
    {
        final SMSPurchaseResponse smsPurchaseResponse =
                GsonHelper.parseSMSPurchaseResponeFromReader(reply);

        // Success and failure both dismiss, which also stops polling; any other state leaves the
        // dialog open and does nothing.
        if (smsPurchaseResponse.isSuccess())
        {
            dismiss();
            invokePurchaseSuccess();
        }
        else if (smsPurchaseResponse.isFailed())
        {
            dismiss();
            toastError(smsPurchaseResponse.getMessage());
        }
    }

    private void invokePurchaseSuccess()
    {
        // Always reports a cover purchase, with an empty receipt string.
        EventBusProvider.getInstance().post(new PurchaseSuccessEvent(PurchaseType.COVER, ""));
    }

    private void handleRequestFailed(Exception e)
    {
        // The toast shows the exception's own message as the error detail.
        toastError(e.getMessage());
        dismissProgressView();
    }

    private void dismissProgressView()
    {
        mPurchaseButton.animate().alpha(1).scaleX(1f);
        mProgressView.animate().alpha(0);
    }

    /**
     * Overridden so that polling stops whenever the dialog closes, whether from a server result or
     * from the user.
     */
    @Override
    public void dismiss()
    {
        mServerPollingHelper.stop();
        super.dismiss();
    }
}
