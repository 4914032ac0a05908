/*
 * Static helpers shared across the app: opening URLs in an external or in-app browser, running
 * background tasks, formatting dates, prices and button labels, pulling file names and whitelisted
 * suffixes out of URLs, posting the push registration id, and reading device, screen and version
 * facts. The registration callback and isApplicationUpdated both write the stored app version
 * through PreferencesHelper, so a successful registration also changes what the next update check
 * compares against. Most device and version queries read configuration from the PMXApplication
 * singleton, not from a passed context.
 */
package com.zaltafen.pmx_client.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.WebViewActivity;
import com.zaltafen.pmx_client.enums.promotion.DisplayMode;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.models.GCMRegistrationId;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.InvalidObjectException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utils {
    public static final String LOG_TAG = Utils.class.getSimpleName();
    public static final String AMAZONSTORE_URL_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";
    public static final String PLAYSTORE_URL_PREFIX = "https://play.google.com/store/apps/details?id=";
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String MIME_TEXT_HTML = "text/html";
    public static final String UNKNOWN = "unknown";
    /**
     * The long literal makes later products long: getReviewIntervalInMilliSec multiplies an int
     * day count by this value, and 30 days gives 2,592,000,000 ms, which is above the int maximum
     * of 2,147,483,647.
     */
    private static final long ONE_DAY_IN_MILLISEC = 1000L * 60 * 60 * 24;


    /**
     * Only URLs accepted by URLUtil.isValidUrl are opened; anything else, null included, shows a
     * long toast instead of starting an activity.
     */
    public static void openExternalBrowser(Context mContext, String url) {
        if (URLUtil.isValidUrl(url)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-Activity context such
            // as the application context.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(browserIntent);
        } else {
            Toaster.toastLong(R.string.toast_error_invalid_url);
        }
    }

    /**
     * Unlike openExternalBrowser, an invalid URL is ignored silently, and no NEW_TASK flag is
     * added, so the context should be one that can start activities without it, such as an
     * Activity.
     */
    public static void openInternalBrowser(Context mContext, String url) {
        if (URLUtil.isValidUrl(url)) {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("intent_key_url", url);
            mContext.startActivity(intent);
        }
    }

    /**
     * The string is passed on with no validity check, under a different extra key than
     * openInternalBrowser uses.
     */
    public static void openInternalBrowserWithHtmlContent(Context context, String htmlContentUrl) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("intent_key_html_content", htmlContentUrl);
        context.startActivity(intent);
    }

    /**
     * Runs the task on a newly created cached thread pool
     * instead of the default executor used by {@link AsyncTask#execute(Object[])}.
     *
     * @param task   The task to run in background
     * @param params The initial parameter of the task
     * @param <T>    The type parameter of the parameters
     */
    public static <T, U, V> void executeBackgroundTask(final AsyncTask<T, U, V> task, final T... params) {
        // Each call builds its own cached pool, so tasks started here do not queue behind each
        // other or behind tasks on the default AsyncTask executor.
        ExecutorService executorService = Executors.newCachedThreadPool();
        try {
            // Null or empty params are both passed on as a null array, so doInBackground gets null
            // rather than an empty array.
            if (params != null && params.length > 0) {
                task.executeOnExecutor(executorService, params);
            } else {
                task.executeOnExecutor(executorService, (T[]) null);
            }
        } catch (Error error) {
            Log.e(LOG_TAG, ":: executeBackgroundTask ::", error);
        }

    }

    /**
     * Formats a date as dd.MM.yyyy.
     * If this method is called with a null value,
     * an InvalidObjectException is thrown.
     *
     * @param mDate The date to format
     * @return The formatted date
     */
    public static String formatDate(final Date mDate) throws InvalidObjectException {
        // Rejecting null here turns what would be a NullPointerException from format into the
        // checked InvalidObjectException.
        validateObject(mDate);
        // A new formatter per call means no SimpleDateFormat state is shared between callers on
        // different threads; it uses the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        String formattedDate = formatter.format(mDate);
        return formattedDate;

    }

    /**
     * Makes sure that the supplied object is not null.
     * If the object to validate is null, an InvalidObjectException will be thrown.
     */
    public static void validateObject(final Object objectToValidate) throws InvalidObjectException {
        if (objectToValidate == null) {
            throw new InvalidObjectException("The object to work with is null");
        }
    }

    /**
     * Adds the price and currency.
     * throws InvalidObjectException on invalid null price and/or currency values.
     */
    public static String formatPrice(final String price, final String currencySymbol) throws InvalidObjectException {
        // The currency is checked first, so when both are null the exception comes from the
        // currency check; with "4.99" and "USD" the result is "4.99 USD".
        validateObject(currencySymbol);
        validateObject(price);

        return price + " " + currencySymbol;
    }


    public static String extractFileName(final String uri) throws FileNameExtractionException {
        if (TextUtils.isEmpty(uri)) {
            throw new FileNameExtractionException("url is empty");
        }
        final int start = uri.lastIndexOf("/");
        final int end = uri.length();
        validateIndex(start, end);
        String fileName = uri.substring(start + 1, end);
        return fileName;
    }

    private static void validateIndex(int start, int end) throws FileNameExtractionException {
        // Start equal to end is allowed, which is what lets a trailing slash or a dot at the end
        // pass through.
        if (start < 0 || start > end) {
            throw new FileNameExtractionException("index is < 0");
        }
    }

    /**
     * Empty input or input without a dot returns "" with no exception; otherwise the result is the
     * span from the last dot before any query to the query start, and it must be one of the
     * whitelisted suffixes.
     */
    public static String extractFileSuffix(final String uri) throws FileNameExtractionException {
        String fileSuffix = "";

        if (TextUtils.isEmpty(uri) || !uri.contains(".")) {
            return fileSuffix;
        }
        final int start = uri.lastIndexOf(".", getSuffixEnd(uri));
        final int end = getSuffixEnd(uri);
        final int lastCharacter = uri.length();
        // If the only dot sits after the '?', lastIndexOf returns -1 and this check throws.
        validateIndex(start, lastCharacter);
        validateIndex(end, lastCharacter);
        fileSuffix = uri.substring(start, end);
        validateSuffix(fileSuffix);
        return fileSuffix;
    }

    /**
     * Calculates the last index of a file suffix representation.
     *
     * @param uri Only used to determine whether it contains a get parameter or not.
     *            If false, index {@link String#length()} will be returned.
     * @return The last index of the suffix concatenated with the parameters.
     */
    private static int getSuffixEnd(String uri) {
        return uri.contains("?") ? uri.lastIndexOf("?") : uri.length();
    }

    private static void validateSuffix(String fileSuffix) throws FileNameExtractionException {
        // The comparison is exact and case-sensitive and includes the dot, so ".JPG" or ".jpeg"
        // are rejected.
        if (!fileSuffix.equals(".jpg") && !fileSuffix.equals(".mp3") && !fileSuffix.equals(".mp4") && !fileSuffix.equals(".zip")) {
            throw new FileNameExtractionException("suffix is invalid");
        }
    }

    /**
     * Posts the GCM registration id to the server.
     * If this step is successfully completed, the id is saved in the shared preferences.
     *
     * @param registrationId The id to post to the server
     */
    public static void postGCMRegistrationIdToServer(final Context context, final String registrationId) {
        GCMRegistrationId gcmRegistrationId = new GCMRegistrationId(registrationId);
        String registrationIdJson = gcmRegistrationId.toJSONString();
        trySendGCMRegistrationIdRequest(context, registrationId, registrationIdJson);
    }

    /**
     * A missing API setup is reported to the user as a toast with "GCMRegistrationUrl" as the
     * format argument instead of propagating.
     */
    private static void trySendGCMRegistrationIdRequest(Context context, String registrationId, String registrationIdJson) {
        try {
            sendGCMRegistrationIdRequest(context, registrationId, registrationIdJson);
        } catch (ApiNotInitializedException e) {
            Toaster.toastLong(R.string.toast_error_missing_url, "GCMRegistrationUrl");
        }
    }

    private static void sendGCMRegistrationIdRequest(final Context context, final String registrationId, String registrationIdJson) throws ApiNotInitializedException {
        // Preferences are written only in onResponse; a failed request is just logged, so nothing
        // is stored and the caller is not told.
        ServerHelper.sendGCMRegistrationIdRequest(registrationIdJson, new RequestListener<Reader>() {
            @Override
            public void onResponse(Reader data, int statusCode) {
                DebugLogger.d(" :: GCMRegistration :: RegisterGCM POST to server success");
                // The status code is not checked, so any delivered response stores the current
                // version code and the id; storing the version here also means a later
                // isApplicationUpdated call sees the app as not updated.
                PreferencesHelper.setAppVersion(Utils.getAppVersion(context));
                PreferencesHelper.setGcmRegistrationId(registrationId);
            }

            @Override
            public void onResponseFailed(Exception exception) {
                DebugLogger.w(" :: GCMRegistration :: RegisterGCM POST to server failed - " + exception.getMessage());
            }
        });
    }

    /**
     * Compares the app version with a previously persisted number
     * and persists the current version if it differs.
     *
     * @param context Needed for the package data.
     * @return true, if the application was updated when compared with a previous version.
     */
    public static boolean isApplicationUpdated(Context context) {
        int applicationVersionInSharedPreferences = PreferencesHelper.getAppVersion();
        int applicationVersion = getAppVersion(context);

        // Any difference counts, a lower installed version included; for example stored 12 and
        // current 13 returns true and stores 13, so a second call returns false.
        boolean isApplicationUpdated = applicationVersionInSharedPreferences != applicationVersion;

        if (isApplicationUpdated) {
            PreferencesHelper.setAppVersion(applicationVersion);
        }

        return isApplicationUpdated;
    }

    public static boolean isCollectionEmpty(Collection mCollection) {
        // Null is treated the same as an empty collection.
        return mCollection == null ? true : mCollection.isEmpty();
    }

    public static boolean isDeviceInPortrait() {
        // Square or undefined orientation makes both this and isDeviceInLandscape return false.
        return PMXApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isDeviceInLandscape() {
        return PMXApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }


    /**
     * @param objectsToSort The objects to sort
     * @param mIsAscending  The direction to sort the objects
     * @param <DataObject>  The type of the objects to sort
     * @return The objects sorted by their ids
     */
    public static <DataObject extends HasId> List<DataObject> sortById(List<DataObject> objectsToSort, final boolean mIsAscending) {
        // The list is sorted in place and the same reference is returned; null is returned
        // unchanged.
        if (objectsToSort != null) {
            Collections.sort(objectsToSort, new Comparator<DataObject>() {
                @Override
                public int compare(DataObject object1, DataObject object2) {
                    // Ids are compared numerically, not as text: ascending with "3" and "10" gives
                    // 3 - 10 = -7, so "3" comes first, while text order would put "10" first.
                    return mIsAscending ? tryParseInt(object1.getId()) - tryParseInt(object2.getId()) : tryParseInt(object2.getId()) - tryParseInt(object1.getId());
                }
            });
        }

        return objectsToSort;
    }

    /**
     * Ids that are not integers count as 0 and sort together; a null id throws
     * NullPointerException from toString, since only NumberFormatException is caught.
     */
    private static <IdType> int tryParseInt(IdType idToParse) {
        int parsedId = 0;
        try {
            parsedId = Integer.parseInt(idToParse.toString());
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, " :: tryParseInt :: ", e);
        }

        return parsedId;
    }

    public static boolean equals(String one, String theOther) {
        // Two nulls are not equal here, unlike TextUtils.equals.
        return one != null && theOther != null && one.equals(theOther);
    }

    public static boolean equals(Class one, Class theOther) {
        return one != null && theOther != null && one.equals(theOther);
    }

    public static String tryGetAppVersionName() {
        String appVersionName;
        try {
            appVersionName = getAppVersionName();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, ":: tryGetAppVersionName ::", e);
            // Both a failed package lookup and an empty versionName end up as "unknown".
            appVersionName = UNKNOWN;
        }
        return appVersionName;
    }

    private static String getAppVersionName() throws PackageManager.NameNotFoundException {
        Context context = PMXApplication.getInstance().getApplicationContext();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return TextUtils.isEmpty(packageInfo.versionName) ? UNKNOWN : packageInfo.versionName;
    }

    public static long getReviewIntervalInMilliSec() {
        return Branding.getInteger("review_interval_in_days").intValue() * ONE_DAY_IN_MILLISEC;
    }

    public static String getStoreUrl() {
        String packageName = PMXApplication.getInstance().getPackageName();
        // The result is the store prefix followed directly by the running package name, chosen by
        // the branding store flag.
        String storeUrlPrefix = Branding.isAmazonAppStore() ? AMAZONSTORE_URL_PREFIX : PLAYSTORE_URL_PREFIX;

        return storeUrlPrefix + packageName;
    }

    public static boolean isMailClientInstalled(Context context) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        // An app that accepts ACTION_SEND for text/html counts as a mail client, whether or not it
        // actually sends mail.
        mailIntent.setType(Utils.MIME_TEXT_HTML);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(mailIntent, 0);

        return matches.size() > 0;
    }

    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This is the integer version code, not the display name used by tryGetAppVersionName.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String formatSubscriptionPurchaseButtonText(SubscriptionType subscription, String price) {
        StringBuilder sb = new StringBuilder(1024);
        // The label has the form "title | price", for example "Monthly | 4.99 USD".
        sb.append(subscription.mTitle)
                .append(" | ")
                .append(price)
        ;
        return sb.toString();
    }

    public static boolean isSmallScreen() {
        // Only the size bits of screenLayout are compared, so large and xlarge screens make
        // isPhoneScreen return false.
        return (PMXApplication.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean isNormalScreen() {
        return (PMXApplication.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isPhoneScreen() {
        return isSmallScreen() || isNormalScreen();
    }

    public static Date createDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes seconds and milliseconds, so the result is exactly midnight in the
        // default time zone; month is Calendar's zero-based month, so 0 means January.
        calendar.clear();
        calendar.set(year, month, day, 0, 0);
        return calendar.getTime();
    }

    public static DisplayMode getDisplayMode(String displayMode) {
        // Only the exact lowercase names "fit" and "crop" match; "FIT", any other text or null
        // gives NOT_AVAILABLE.
        return TextUtils.equals(displayMode, DisplayMode.FIT.name().toLowerCase()) ? DisplayMode.FIT : (TextUtils.equals(displayMode, DisplayMode.CROP.name().toLowerCase()) ? DisplayMode.CROP : DisplayMode.NOT_AVAILABLE);
    }

    public static boolean isDeviceVersionAboveKitkat() {
        // Strictly greater, so KitKat itself returns false.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    public static boolean isDeviceVersionBelowMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static boolean isDeviceVersionAboveMarshmallow() {
        // With isDeviceVersionBelowMarshmallow, Marshmallow itself returns false from both checks.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    public static boolean isAppInForeground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // A process counts when it is foreground or top-sleeping, and only if its process name
            // equals the package name, so processes with a suffixed name are not matched.
            boolean isRunning = appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING;
            if (isRunning && TextUtils.equals(appProcess.processName, packageName)) {
                return true;
            }
        }
        return false;
    }
}
