/*
 * Sets up process-wide singletons when the application starts and exposes a few of them
 * statically. onCreate stores itself as the static application, then runs its init steps in a
 * fixed order. Helper singletons come first, because later steps read Branding and
 * PreferencesHelper. Then come the AsyncTask pool, the Volley image loader, server communication,
 * the alarm, billing, the connectivity receiver, crash reporting and the encryption key. The
 * static getters return null until onCreate has run.
 */
package com.zaltafen.pmx_client;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.NetworkStateReceiver;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.alarm.AlarmReceiver;
import com.zaltafen.pmx_client.utils.crashreport.ExceptionHandler;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.BitmapLruCache;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.util.concurrent.ThreadPoolExecutor;

public class PMXApplication extends MultiDexApplication {

	private static final String LOG_TAG = PMXApplication.class.getSimpleName();

	private static Application mApplication;
	private static ImageLoader mImageLoader;
	private static DisplayMetrics mDisplayMetrics;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the init steps, so getInstance() already returns this context while they run.
		mApplication = this;
		initInstances();
		initAsyncTaskThreadPoolExecutor();
		initImageLoader();
		initServerCommunication();
		setAlarm();
		initBillingHelper();
		registerNetworkStateReceiver();
		handleExceptionHandler();
		setEncryptionKey();
	}

	private void initInstances() {
		FacebookSdk.sdkInitialize(getApplicationContext());
		InstanceStateHelper.instantiate();
		Toaster.instantiate(this);
		Branding.instantiate(this);
		PreferencesHelper.instantiate();
		DatabaseAdapter.getInstance();
		LocationHelper.instantiate(this);
	}

	private void initAsyncTaskThreadPoolExecutor() {
		// The cast relies on the platform's AsyncTask.THREAD_POOL_EXECUTOR being a
		// ThreadPoolExecutor.
		ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// With CallerRunsPolicy, a task that the saturated pool rejects runs on the submitting
		// thread instead of throwing RejectedExecutionException.
		threadPoolExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		boolean isTestingApp = Branding.isTestingApp();
		// Outside testing builds the core size is raised to the maximum, so idle threads up to
		// that count are kept instead of timing out; testing builds keep the default core size.
		if (!isTestingApp) {
			threadPoolExecutor.setCorePoolSize(threadPoolExecutor.getMaximumPoolSize());
		}
	}

	private void initImageLoader() {
		RequestQueue reqQueue = Volley.newRequestQueue(this);
		// One request queue and a BitmapLruCache back the single ImageLoader that getImageLoader()
		// returns.
		mImageLoader = new ImageLoader(reqQueue, new BitmapLruCache());
	}

	private void initServerCommunication() {
		// The base URL is set before ServerHelper is created. A BaseServerUrlException is only
		// logged, so startup continues without a base URL.
		trySetBaseServerUrl();
		ServerHelper.instantiate(this);
		handleAmazonSpecificUserAgent();
		// Restores the stored auth token, which depends on PreferencesHelper having been
		// instantiated in initInstances.
		ServerHelper.setAuthToken(PreferencesHelper.getAuthToken());
		ServerHelper.setIsPreviewApp(Branding.isDebug());
		DebugLogger.setIsInDebugMode(Branding.isDebugLoggingEnabled());
	}

	private void handleAmazonSpecificUserAgent() {
		if (Branding.isAmazonAppStore()) {
			ServerHelper.setAmazonSpecificUserAgent(this);
		}
	}

	private void trySetBaseServerUrl() {
		try {
			ServerUrlHolder.setBaseServerUrl(Branding.getString("base_url"));
		} catch (BaseServerUrlException e) {
			Log.e(LOG_TAG, ":: trySetBaseServerUrl :: " + e.getMessage(), e);
		}
	}

	private void registerNetworkStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(new NetworkStateReceiver(), filter);
	}

	private void setAlarm() {
		AlarmReceiver.setAlarm(this);
	}

	private void initBillingHelper() {
		InAppBillingHelper.getInstance();
	}

	private void handleExceptionHandler() {
		// Only non-development builds register the crash ExceptionHandler.
		if (!Branding.isDevelopmentApp()) {
			ExceptionHandler.register();
		}
	}

	private void setEncryptionKey() {
		EncryptionHelper.setEncryptionKey(PreferencesHelper.getEncryptionKey());
	}

	public static DisplayMetrics getDisplayMetrics() {
		// Metrics are read once and cached. This needs getInstance() to be non-null, so it works
		// only after onCreate.
		if (mDisplayMetrics == null) {
			mDisplayMetrics = getInstance().getResources().getDisplayMetrics();
		}
		return mDisplayMetrics;
	}

	public static Context getInstance() {
		return mApplication;
	}

	public static ImageLoader getImageLoader() {
		return mImageLoader;
	}

}
