/*
 * Holds the app's server endpoints in static state and builds request URLs from it. Two sources
 * are kept: a base server URL, stored with its locale placeholder filled in, and an ApiUrls object
 * whose fields most getters return. Account and ping URLs are built from the base and throw
 * BaseServerUrlException when it is unset. The ApiUrls getters throw ApiNotInitializedException
 * when the object or their field is missing. Both setters must run before URLs are requested, and
 * the static fields are shared by all callers.
 */
package com.zaltafen.server.communication;

import android.net.Uri;
import android.text.TextUtils;

import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.List;
import java.util.Locale;

public class ServerUrlHolder {
    private static final String LOCALE_PLACEHOLDER = "%locale%";

    /**
     * Stored with the locale already substituted, so a later change of the default locale has no
     * effect until setBaseServerUrl runs again.
     */
    private static String mBaseServerUrl;

    private static ApiUrls mApiUrls;

    private static final String PATH_PING_CRYPTIC = "f6wn873p6jnt0o1rresgpdwzaxxx1ayzlialj3nwx2a0ca";
    private static final String PATH_PINGS = "pings";
    private static final String ACCOUNT = "account";
    private static final String VODAFONE_PURCHASES = "vodafone_purchases";

    private static final String ORIGINAL_USER_TOKEN = "original_user_token";

    public static String getAccountUrl() throws BaseServerUrlException {
        Uri.Builder uriBuilder = getAccountUrlBuilder();
        return uriBuilder.build().toString();
    }

    public static String getAccountUrl(String oldAuthToken) throws BaseServerUrlException {
        Uri.Builder uriBuilder = getAccountUrlBuilder();
        // Uri.Builder percent-encodes the token, so it may contain characters reserved in URLs.
        uriBuilder.appendQueryParameter(ORIGINAL_USER_TOKEN, oldAuthToken);
        return uriBuilder.build().toString();
    }

    private static Uri.Builder getAccountUrlBuilder() throws BaseServerUrlException {
        // Throws BaseServerUrlException before any building when the base URL is unset.
        Uri.Builder uriBuilder = Uri.parse(getBaseServerUrl()).buildUpon();
        uriBuilder.appendPath(ACCOUNT);
        return uriBuilder;
    }

    public static void setBaseServerUrl(String baseUrl) throws BaseServerUrlException {
        // Null and empty strings are both rejected, and any previous base URL stays in place.
        if(TextUtils.isEmpty(baseUrl)) {
            throw new BaseServerUrlException();
        }

        // Example: a base containing %locale% on a device whose default language is German gets de
        // in its place; every occurrence is replaced.
        mBaseServerUrl = baseUrl.replace(LOCALE_PLACEHOLDER, Locale.getDefault().getLanguage());
    }

    public static String getBaseServerUrl() throws BaseServerUrlException {
        if(TextUtils.isEmpty(mBaseServerUrl)) {
            throw new BaseServerUrlException();
        }

        return mBaseServerUrl;
    }

    public static void setApiUrls(ApiUrls apiUrls) throws ApiNotInitializedException {
        // The value is stored before the check, so passing null clears any earlier ApiUrls and
        // then throws.
        mApiUrls = apiUrls;
        checkIfApiUrlIsNull();
    }

    public static boolean isApiUrlsSet() {
        return mApiUrls != null;
    }

    public static String getRegistrationUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        // A set ApiUrls can still lack single endpoints; each getter reports its own missing field
        // with a specific message.
        checkIfNull(mApiUrls.mRegisterUrl, "Registration Url is not available");
        return mApiUrls.mRegisterUrl;
    }

    public static String getLoginUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mLoginUrl, "Login Url is not available");
        return mApiUrls.mLoginUrl;
    }

    public static String getLogoutUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mLogoutUrl, "Logout Url is not available");
        return mApiUrls.mLogoutUrl;
    }

    public static String getGCMRegisterIdUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mGCMRegisterIdUrl, "GCM Registration Url is not available");
        return mApiUrls.mGCMRegisterIdUrl;
    }

    public static String getVoucherUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mVouchersUrl, "Voucher Url is not available");
        return mApiUrls.mVouchersUrl;
    }

    public static String getGoogleSubscriptionsUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mGoogleSubscriptionsUrl, "Google Subscription Url is not available");
        return mApiUrls.mGoogleSubscriptionsUrl;
    }

    public static String getGooglePurchaseUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mGooglePurchasesUrl, "Google Purchase Url is not available");
        return mApiUrls.mGooglePurchasesUrl;
    }

    public static String getAmazonSubscriptionsUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mAmazonSubscriptionsUrl, "Amazon Subsciptions Url is not available");
        return mApiUrls.mAmazonSubscriptionsUrl;
    }

    public static String getAmazonPurchaseUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mAmazonPurchasesUrl, "Amazon Purchase Url is not available");
        return mApiUrls.mAmazonPurchasesUrl;
    }

    public static String getGoogleRestoreUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mGoogleRestoreUrl, "Google restore Url is not available");
        return mApiUrls.mGoogleRestoreUrl;
    }

    public static String getAmazonRestoreUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mAmazonRestoreUrl, "Amazon restore Url is not available");
        return mApiUrls.mAmazonRestoreUrl;
    }

    public static String getSearchUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mSearchUrl, "Search Url is not available");
        return mApiUrls.mSearchUrl;
    }

    /**
     * Shared guard for the ApiUrls getters. Its message differs from the per-field ones, so
     * callers can tell an unset ApiUrls from a missing endpoint.
     */
    private static void checkIfApiUrlIsNull() throws ApiNotInitializedException {
        if(mApiUrls == null) {
            throw new ApiNotInitializedException("App is not initialised correctly");
        }
    }

    private static void checkIfNull(Object obj, String message) throws ApiNotInitializedException {
        if (obj == null) {
            throw new ApiNotInitializedException(message);
        }
    }

    public static String getPingUrl() throws BaseServerUrlException {
        String baseServerUrl = getBaseServerUrl();
        // Keeps the base up to and including .com and drops the slash and any path after it: for
        // x.com/api/de, indexOf finds .com/, and adding 4 ends the substring just before that
        // slash, giving x.com.
        String baseDeliveryUrl = baseServerUrl.substring(0, baseServerUrl.indexOf(".com/") + 4);
        Uri.Builder uriBuilder = Uri.parse(baseDeliveryUrl).buildUpon();
        // Two path segments are appended after the trimmed host: the fixed constant, then pings.
        uriBuilder.appendPath(PATH_PING_CRYPTIC);
        uriBuilder.appendPath(PATH_PINGS);
        return uriBuilder.build().toString();
    }

    public static String getPromotionUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mPromotionUrl, "Promotion Url is not available");
        return mApiUrls.mPromotionUrl;
    }

    public static String getCoverUrl(long id) throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mCoversUrl, "Covers Url is not available");
        // Puts the id before the .json suffix: a covers URL ending in covers.json with id 42
        // becomes covers/42.json. String.replace rewrites every .json occurrence in the URL.
        return mApiUrls.mCoversUrl.replace(".json", "/" + id + ".json");
    }

    public static String getCoversUrl(List<Long> categoryIds) throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mCoversUrl, "Covers Url is not available");

        // Parsed and rebuilt so that the categories parameter is appended correctly whether or not
        // the URL already has a query.
        Uri uri = Uri.parse(mApiUrls.mCoversUrl);
        Uri.Builder uriBuilder = uri.buildUpon();
        appendCategoryIdsIfNeeded(uriBuilder, categoryIds);
        return uriBuilder.build().toString();
    }

    private static void appendCategoryIdsIfNeeded(Uri.Builder uriBuilder, List<Long> categoryIds) {
        // An empty list adds no parameter and returns the plain covers URL; callers must pass a
        // list, not null.
        if(!categoryIds.isEmpty()) {
            uriBuilder.appendQueryParameter("categories", getCategoryIdsAsString(categoryIds));
        }
    }

    private static String getCategoryIdsAsString(List<Long> categoryIds) {
        // Joins ids with commas and no spaces: [3, 7, 12] gives 3,7,12, and a single id gives just
        // that id.
        String categories = "";
        boolean shouldSetComma = false;
        for (long categoryId : categoryIds) {
            if(shouldSetComma) {
                categories += ",";
            }
            categories += categoryId;
            shouldSetComma = true;
        }
        return categories;
    }

    public static String getSMSPurchaseUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();
        return Uri.parse(mBaseServerUrl).buildUpon().appendPath(ACCOUNT).appendPath(VODAFONE_PURCHASES).build().toString();
    }

    public static String getArticlesUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mArticlesUrl, "Articles Url is not available");

        return mApiUrls.mArticlesUrl;
    }

    public static String getSectionsUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mSectionsUrl, "Sections Url is not available");

        return mApiUrls.mSectionsUrl;
    }

    public static String getPlacesUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mPlacesUrl, "Places Url is not available");

        return mApiUrls.mPlacesUrl;
    }

    public static String getPlacesCheckUrl() throws ApiNotInitializedException {
        checkIfApiUrlIsNull();

        checkIfNull(mApiUrls.mPlacesCheckUrl, "Places Check Url is not available");

        return mApiUrls.mPlacesCheckUrl;
    }
}
