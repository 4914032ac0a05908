/*
 * Lets the user enter a voucher code and submit it to the server, either with the keyboard's done
 * action or with the send button. Both paths check the network first, then show a progress dialog,
 * copy the text into a single VoucherCode object, send its JSON and log a Flurry event tagged with
 * where the screen was opened from. Any response posts VoucherCodeSuccessEvent and shows a success
 * toast, while a failure shows an error toast, and both paths dismiss the progress dialog.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.user.VoucherCode;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;

public class VoucherFragment extends BaseFragment {

    private EditText mVoucherCodeEditText;
    private VoucherCode mVoucherCode;
    /**
     * Origin tag for the Flurry event: "kiosk" or "reader". Only the two factory methods set it,
     * so it is null in an instance built any other way, including one Android recreates.
     */
    private String mFlurryFromWhere;

    public static VoucherFragment createForKiosk() {
        VoucherFragment voucherFragment = new VoucherFragment();
        voucherFragment.mFlurryFromWhere = "kiosk";
        return voucherFragment;
    }

    public static VoucherFragment instantiateForReader() {
        VoucherFragment voucherFragment = new VoucherFragment();
        voucherFragment.mFlurryFromWhere = "reader";
        return voucherFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only one VoucherCode exists per fragment instance, and each submission overwrites its
        // mCode.
        mVoucherCode = new VoucherCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.voucher_fragment_layout, container, false);
        initViews(layout);
        return layout;
    }

    private void initViews(View layout) {
        initEditText(layout);
        initButton(layout);
    }

    private void initEditText(View layout) {
        mVoucherCodeEditText = (EditText) layout.findViewById(R.id.voucher_fragment_edit_text);
        mVoucherCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean isHandled = false;

                // Any other action returns false, leaving the keyboard's default handling in
                // place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        sendVoucherCodeRequestIfNetwork();
                    } catch (ApiNotInitializedException e) {
                        toastLong(e.getMessage());
                        ProgressDialogHelper.dismiss();
                    }

                    isHandled = true;
                }

                return isHandled;
            }
        });
    }

    private void sendVoucherCodeRequestIfNetwork() throws ApiNotInitializedException {
        if (NetworkHelper.isNetworkAvailable()) {
            sendVoucherCodeRequest();
        } else {
            toastLong(R.string.toast_no_internet_connection);
        }
    }

    private void sendVoucherCodeRequest() throws ApiNotInitializedException {
        ProgressDialogHelper.show(mContext, false);
        // mCode is set before createRequestListener runs, so the success and error messages
        // include the code that was just entered.
        mVoucherCode.mCode = mVoucherCodeEditText.getText().toString();

        ServerHelper.sendVoucherRequest(mVoucherCode.toJsonString(), createRequestListener());

        FlurryHelper.logEvent("enter_voucher_code", mFlurryFromWhere);
    }

    private RequestListener<Reader> createRequestListener() {
        // Both messages are formatted now, while the fragment is attached and getString can reach
        // resources, instead of inside the network callbacks.
        final String successMessage = getVoucherMessage(R.string.voucher_success);
        final String errorMessage = getVoucherMessage(R.string.voucher_error);

        return new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader reader, int responseCode) {
                // onResponse posts the success event and shows the success toast for whatever
                // responseCode it receives.
                EventBusProvider.getInstance().post(new VoucherCodeSuccessEvent());

                toastShort(successMessage);
                ProgressDialogHelper.dismiss();
            }

            @Override
            public void onResponseFailed(final Exception exception) {
                toastShort(errorMessage);
                ProgressDialogHelper.dismiss();
            }
        };
    }

    /**
     * The voucher button label and the current code are passed as the first and second format
     * arguments of the given string resource.
     */
    private String getVoucherMessage(int stringResourceId) {
        final String voucherName = getString(R.string.button_text_voucher);

        return getString(stringResourceId, voucherName, mVoucherCode.mCode);
    }

    private void initButton(View layout) {
        View sendButton = layout.findViewById(R.id.voucher_fragment_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    sendVoucherCodeRequestIfNetwork();
                } catch (ApiNotInitializedException e) {
                    Toaster.toastLong(e.getMessage());
                    ProgressDialogHelper.dismiss();
                }
            }
        });
    }
}
