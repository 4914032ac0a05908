/*
 * Container fragment that fills two child slots of its layout, a purchase fragment and a
 * user-subscriptions fragment, each only when its Branding flag is on. The factory method stores a
 * kiosk flag in the arguments bundle, and onCreate reads it back before onCreateView runs. That
 * flag decides whether the purchase child is built for the kiosk or for the reader.
 */
package com.zaltafen.pmx_client.fragments.payment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.Branding;

public class PaymentFragment extends BaseFragment {
	public static final String LOG_TAG = PaymentFragment.class.getSimpleName();
	private static final String BUNDLE_KEY_IS_FROM_KIOSK = "bundle_key_is_from_kiosk";
	private boolean mIsFromKiosk;

	/**
	 * The flag goes into the arguments Bundle rather than a field, so it survives the system
	 * recreating the fragment.
	 */
	public static PaymentFragment instantiateWithArgs(Context context, boolean isFromKiosk) {
		PaymentFragment fragment = (PaymentFragment) PaymentFragment.instantiate(context, PaymentFragment.class.getName());

		Bundle args = new Bundle();
		args.putBoolean(BUNDLE_KEY_IS_FROM_KIOSK, isFromKiosk);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initArguments();
	}

	private void initArguments() {
		final Bundle ARGS = getArguments();
		// Without arguments mIsFromKiosk stays false, and the reader variant of the purchase
		// fragment is used.
		if (ARGS != null) {
			mIsFromKiosk = ARGS.getBoolean(BUNDLE_KEY_IS_FROM_KIOSK);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.kiosk_payment_fragment_layout, container, false);

		initViews(root);
		return root;
	}

	/**
	 * root is not used; both children are placed into their container ids through replaceFragment.
	 */
	private void initViews(View root) {
		initPurchaseFragmentIfNeeded();
		initUserSubscriptionFragmentIfNeeded();
	}

	private void initPurchaseFragmentIfNeeded() {
		final boolean IS_PURCHASE_ENABLED = Branding.getBoolean("iap_subscription_purchase_enabled");
		if(IS_PURCHASE_ENABLED) {
			initPurchaseFragment();
		}
	}

	private void initPurchaseFragment() {
		if (mIsFromKiosk) {
			replaceFragment(R.id.kiosk_payment_purchase_fragment_container, PurchaseFragment.instantiateForKiosk(mContext));
		} else {
			replaceFragment(R.id.kiosk_payment_purchase_fragment_container, PurchaseFragment.instantiateForReader(mContext));
		}
	}

	private void initUserSubscriptionFragmentIfNeeded() {
		final boolean IS_USER_SUBSCRIPTION_ENABLED = Branding.getBoolean("active_subscription_view_enabled");
		if(IS_USER_SUBSCRIPTION_ENABLED) {
			initUserSubscriptionFragment();
		}
	}

	private void initUserSubscriptionFragment() {
		final UserSubscriptionsFragment USER_SUBSCRIPTIONS_FRAGMENT = UserSubscriptionsFragment.instantiateDefault(getActivity());
		replaceFragment(R.id.kiosk_payment_user_subscription_fragment_container, USER_SUBSCRIPTIONS_FRAGMENT);
	}
}
