package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.exceptions.LocationNotFoundException;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.requests.AbsRequest;
import com.zaltafen.server.communication.requests.GetRequest;
import com.zaltafen.server.communication.requests.GetRequestWithoutDefaultHeaders;
import com.zaltafen.server.communication.requests.PostRequest;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;
import com.zaltafen.server.communication.tools.RequestTask;

import java.io.Reader;
import java.util.Locale;

/**
 * Facade for sending requests to server.
 */
public class ServerHelper {

    private static final String LOG_TAG = ServerHelper.class.getSimpleName();

    private static final String USER_AGENT_ENVIRONMENT_ANDROID = "Android";
    private static final String USER_AGENT_ENVIRONMENT_AMAZON = "Android-Amazon";

    private static String mAuthToken;
    private static RequestTask<String, Reader> mEditionJsonRequestTask;
    private static RequestTask<String, Reader> mEditionUrlRequestTask;

    private static String mUserAgent;
    private static boolean mIsPreviewApp = false;

    public static void instantiate(Context context) {
        ETagCache.instantiate(context);
        mUserAgent = generateUserAgent(context, USER_AGENT_ENVIRONMENT_ANDROID);
    }

    /**
     * Generates user agent for requests headers.
     * Format: packageName versionName-versionCode (model, environment release, locale)
     *
     * @param context     context
     * @param environment type of environment. Possible types: Android, Android-Amazon.
     * @return user agent
     */
    private static String generateUserAgent(Context context, String environment) {
        StringBuilder userAgent = new StringBuilder();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            userAgent.append(pInfo.packageName).append(" ")
                    .append(pInfo.versionName)
                    .append("-")
                    .append(pInfo.versionCode)
                    .append(" (")
                    .append(Build.MODEL).append(", ")
                    .append(environment).append(" ")
                    .append(Build.VERSION.RELEASE).append(", ")
                    .append(Locale.getDefault())
                    .append(")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return userAgent.toString();
    }

    public static void setAmazonSpecificUserAgent(Context context) {
        mUserAgent = generateUserAgent(context, USER_AGENT_ENVIRONMENT_AMAZON);
    }

    public static String getAuthToken() {
        return mAuthToken;
    }

    public static void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    /**
     * Sending request to server for creating new account with specified device
     * @param jsonObjectArg - json object containing device
     * @param requestListener - handles response
     */
    public static void sendCreateAccountRequest(String jsonObjectArg, RequestListener<Reader> requestListener) {
        String url = tryGetAccountUrl();
        printMethodCallIfDebug("::sendCreateAccountRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<String, Reader>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Contains some default settings (authToken, gps location, etc) for server requests
     */
    private static PostRequest createPostRequest(String url) {
        return createPreparedRequest(PostRequest.class, url);
    }

    /**
     * Contains some default settings (authToken, gps location, etc) for server requests
     */
    private static <Request extends AbsRequest<String, Reader>>Request createPreparedRequest(Class<Request> requestClass, String url) {
        Request absRequest = new AbsRequest.Builder(url)
                .addAuthToken(mAuthToken)
                .addUserAgent(mUserAgent)
				.isPreviewApp(mIsPreviewApp)
                .build(requestClass);

        trySetLocationToRequestIfNeeded(absRequest);

        return absRequest;
    }

    private static  <Request extends AbsRequest<String, Reader>> void trySetLocationToRequestIfNeeded(Request absRequest) {
        if (Branding.getBoolean("gps_enabled")) {
            trySetLocationToRequest(absRequest);
        }
    }

    private static <Request extends AbsRequest<String, Reader>> void trySetLocationToRequest(Request absRequest) {
        try {
            absRequest.setLocation(LocationHelper.getInstance().getLastLocation());
        } catch (LocationNotFoundException e) {
            Log.e(LOG_TAG, " :: trySetLocationToRequest :: ", e);
        }
    }

    /**
     * Sending request to server for updating account with specified device
     * @param jsonObjectArg - json_string containing device
     * @param requestListener - handles response
     */
    public static void sendUpdateAccountRequest(String jsonObjectArg, RequestListener<Reader> requestListener) {
        String url = tryGetAccountUrl();
        printMethodCallIfDebug("::sendUpdateAccountRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createGetRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Sending get request to server for get profile information.
     * @param requestListener - handles response
     */
    public static void sendProfileRequest(RequestListener<Reader> requestListener) {
        String baseServerUrl = tryGetBaseServerUrl();
        printMethodCallIfDebug("::sendProfileRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createGetRequest(baseServerUrl), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[0]);
    }

    private static String tryGetBaseServerUrl() {
        String baseServerUrl = "";
        try {
            baseServerUrl = ServerUrlHolder.getBaseServerUrl();
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return baseServerUrl;
    }

    private static String tryGetAccountUrl() {
        String accountUrl = "";
        try {
            accountUrl = ServerUrlHolder.getAccountUrl();
        } catch (BaseServerUrlException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return accountUrl;
    }
    /**
     * Sending request to server for user registration.
     * @param jsonObjectArg - json_string containing user
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendRegisterUserRequest(String jsonObjectArg, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{

        String url = ServerUrlHolder.getRegistrationUrl();
        printMethodCallIfDebug("::sendRegisterUserRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Sending request to server for user authorization.
     * @param jsonObjectArg - json_string containing user data
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendLoginUserRequest(String jsonObjectArg, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{

        String url = ServerUrlHolder.getLoginUrl();
        printMethodCallIfDebug("::sendLoginUserRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Sending request to server to logout of account on specified device
     * @param jsonObjectArg - json_string containing device with account
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendLogoutUserRequest(String jsonObjectArg, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{

        String url = ServerUrlHolder.getLogoutUrl();
        printMethodCallIfDebug("::sendLogoutUserRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Sending request to server for restoring google subscriptions
     * @param jsonObjectArg - json_string containing google subscriptions
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendGoogleRestoreRequest(String jsonObjectArg, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{

        String url = ServerUrlHolder.getGoogleRestoreUrl();
        printMethodCallIfDebug("::sendGoogleRestoreRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Sending request to server for restoring amazon subscriptions
     * @param jsonObjectArg - json_string containing amazon subscriptions
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendAmazonRestoreRequest(String jsonObjectArg, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{

        String url = ServerUrlHolder.getAmazonRestoreUrl();
        printMethodCallIfDebug("::sendAmazonRestoreRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Sending request to server for registration GCM ID on specified device.
     * @param jsonObjectArg - json_string containing GCM ID and device data
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendGCMRegistrationIdRequest(String jsonObjectArg, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{

        String url = ServerUrlHolder.getGCMRegisterIdUrl();
        printMethodCallIfDebug("::sendGCMRegistrationIdRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Sending request to server with data about google in-app single subscription.
     * @param jsonObjectArg - json_string contins purchase
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendGoogleCoverReceiptToServer(String jsonObjectArg, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{

        String url = ServerUrlHolder.getGooglePurchaseUrl();
        printMethodCallIfDebug("::sendGoogleCoverReceiptToServer:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Sending request to server with data about google subscription.
     * @param jsonObjectArg - json_string contins receipt
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendGoogleSubscriptionReceiptToServer(String jsonObjectArg, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{
        String url = ServerUrlHolder.getGoogleSubscriptionsUrl();
        printMethodCallIfDebug("::sendGoogleSubscriptionReceiptToServer:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Sending request to server with data about amazon in-app single subscription.
     * @param jsonObjectArg - json_string containing amazon subscription
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendAmazonCoverPurchaseResponseToServer(String jsonObjectArg, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{

        String url = ServerUrlHolder.getAmazonPurchaseUrl();
        printMethodCallIfDebug("::sendAmazonCoverPurchaseResponseToServer:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Sending request to server with data about amazon subscription.
     * @param jsonObjectArg - json_string data about subscription
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendAmazonSubscriptionPurchaseResponseToServer(String jsonObjectArg, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{
        String url = ServerUrlHolder.getAmazonSubscriptionsUrl();
        printMethodCallIfDebug("::sendAmazonSubscriptionPurchaseResponseToServer:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Sending request to server for getting edition containing url.
     * @param editionRequestUrl - edition containing url
     * @param requestListener - handles response
     */
    public static void sendEditionRequestUrlRequest(String editionRequestUrl, RequestListener<Reader> requestListener) {

        ETagCache.removeETag(editionRequestUrl);

        printMethodCallIfDebug("::sendEditionRequestUrlRequest:: ");
        mEditionUrlRequestTask = new RequestTask<>(createGetRequest(editionRequestUrl), requestListener);

        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(mEditionUrlRequestTask, new String[0]);
    }

    @NonNull
    private static GetRequest createGetRequest(String url) {
        return createPreparedRequest(GetRequest.class, url);
    }

    public static boolean isEditionUrlRequestRunning(String editionRequestUrl) {
        return isRequestRunning(mEditionUrlRequestTask, editionRequestUrl);
    }

    private static boolean isRequestRunning(RequestTask<String, Reader> request, String editionRequestUrl) {
        return request != null && request.isRunning() && editionRequestUrl.equals(request.getRequestUrl());
    }

    /**
     * Sending request to server for getting edition json.
     * @param editionJsonUrl - edition json url
     * @param requestListener - handles response
     */
    public static void sendEditionJsonRequest(String editionJsonUrl, RequestListener<Reader> requestListener) {
        printMethodCallIfDebug("::sendEditionJsonRequest:: ");
        mEditionJsonRequestTask = new RequestTask<>(createGetRequestWithoutDefaultHeaders(editionJsonUrl), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(mEditionJsonRequestTask, new String[0]);
    }

    /**
     * Get request carrying only the user agent, without the default settings of other requests
     * @param url - json_data url
     * @return absRequest
     */
    @NonNull
    private static GetRequestWithoutDefaultHeaders createGetRequestWithoutDefaultHeaders(String url) {
        return new AbsRequest.Builder(url)
                .addUserAgent(mUserAgent)
                .build(GetRequestWithoutDefaultHeaders.class);
    }

    /**
     * Checks whether the edition json request for the given url is running.
     * @param editionJsonUrl - edition json url
     */
    public static boolean isEditionJsonRequestRunning(String editionJsonUrl) {
        return isRequestRunning(mEditionJsonRequestTask, editionJsonUrl);
    }

    /**
     * Sending simple get request to server with specified url.
     * @param url - request url
     * @param requestListener - handles response
     */
    public static void sendSimpleGetRequest(final String url, RequestListener<Reader> requestListener) {
        printMethodCallIfDebug("::sendSimpleGetRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createGetRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[0]);
    }

    public static void sendSimplePostRequest(String url, RequestListener<Reader> requestListener) {
        printMethodCallIfDebug("::sendSimplePostRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[0]);
    }

    /**
     * Sending request to server with data about in-app voucher.
     * @param voucherCode - voucher code
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendVoucherRequest(String voucherCode, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{

        String url = ServerUrlHolder.getVoucherUrl();
        printMethodCallIfDebug("::sendVoucherRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{voucherCode});
    }

    /**
     * Sending request to server for searching.
     * @param searchPhrase - search phrase
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendSearchRequest(String searchPhrase, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{

        String url = ServerUrlHolder.getSearchUrl();
        printMethodCallIfDebug("::sendSearchRequest:: " );
        ETagCache.removeETag(url);

        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{searchPhrase});
    }

    /**
     * Sending request to server with ping information.
     * @param jsonObjectArg - json_string containing Ping information
     * @throws BaseServerUrlException
     */
    public static void sendPingInformationToServerIfAuthTokenAvailable(String jsonObjectArg)
            throws BaseServerUrlException {
        if (!TextUtils.isEmpty(mAuthToken)) {
            sendPingInformationToServer(jsonObjectArg);
        }
    }

    private static void sendPingInformationToServer(String jsonObjectArg) throws BaseServerUrlException {
        String url = ServerUrlHolder.getPingUrl();
        printMethodCallIfDebug("::sendPingInformationToServer:: ");
        RequestTask<String, Reader> requestTask = new RequestTask<String, Reader>(createPostRequest(url));
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{jsonObjectArg});
    }

    /**
     * Sending get request to server for receiving server notice ("Promotion").
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendPromotionRequest(RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{

        String url = ServerUrlHolder.getPromotionUrl();
        printMethodCallIfDebug("::sendPromotionRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createGetRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[0]);
    }

    /**
     * Sending post request to server for SMS purchase.
     * @param smsPurchaseJson smsPurchaseJson in JSON format
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendSMSPurchaseRequest(String smsPurchaseJson, RequestListener<Reader> requestListener)
            throws ApiNotInitializedException{

        String url = ServerUrlHolder.getSMSPurchaseUrl();
        printMethodCallIfDebug("::sendSMSPurchaseRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createPostRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[]{smsPurchaseJson});
    }

    /**
     * Sending get request to server for receiving current product cover
     * @param editionId - current edition id
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendCoverRequest(long editionId, RequestListener<Reader> requestListener) throws ApiNotInitializedException{
        String url = ServerUrlHolder.getCoverUrl(editionId);
        printMethodCallIfDebug("::sendCoverRequest:: " );
        RequestTask<String, Reader> requestTask = new RequestTask<>(createGetRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[0]);
    }

    public static void sendArticlesRequest(RequestListener<Reader> requestListener)
            throws ApiNotInitializedException {
        String url = ServerUrlHolder.getArticlesUrl();
        printMethodCallIfDebug("::sendArticlesRequest:: " + url);
        RequestTask<String, Reader> requestTask = new RequestTask<>(createGetRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[0]);
    }

    /**
     * Sending get request to server for receiving places.
     * @param requestListener - handles response
     * @throws ApiNotInitializedException
     */
    public static void sendPlacesRequest(RequestListener<Reader> requestListener) throws ApiNotInitializedException{

        String url = ServerUrlHolder.getPlacesUrl();
        printMethodCallIfDebug("::sendPlacesRequest:: ");
        RequestTask<String, Reader> requestTask = new RequestTask<>(createGetRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[0]);
    }

    public static void sendCheckPlaceAtLocationRequest(RequestListener<Reader> requestListener) throws ApiNotInitializedException {

        String url = ServerUrlHolder.getPlacesCheckUrl();

        // drop the cached etag so the request is sent without it
        ETagCache.removeETag(url);

        printMethodCallIfDebug("::sendCheckPlaceAtLocationRequest:: ");
        RequestTask<String, Reader> requestTask = new RequestTask<>(createGetRequest(url), requestListener);
        com.zaltafen.server.communication.tools.Utils.executeBackgroundTask(requestTask, new String[0]);
    }

    public static void printMethodCallIfDebug(String methodCall) {
        DebugLogger.d(methodCall);
    }

    public static void setIsPreviewApp(boolean isPreviewApp) {
        mIsPreviewApp = isPreviewApp;
    }
}
