/*
 * Sends JSON HTTP requests through the Apache HttpClient and hands back the response. Subclasses
 * supply sendRequest and getUrl and call one of the getHttp*Response helpers. Each helper builds a
 * fresh client, adds the caller's headers and then the default headers, executes, stores any ETag
 * under the request URL and finally rejects selected error statuses with StatusCodeException. The
 * ETag steps go through the static ETagCache, so ETagCache.instantiate must have run first or an
 * InstantiationException is thrown. Builder creates one of three concrete requests and copies the
 * token, user agent and preview flag into it; a location must be set afterwards with setLocation.
 */
package com.zaltafen.server.communication.requests;

import android.location.Location;
import android.os.Build;

import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.HeaderEntry;
import com.zaltafen.server.communication.tools.HttpRequest;
import com.zaltafen.server.communication.tools.PmxHeader;
import com.zaltafen.server.communication.tools.StatusCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AbsRequest<Params, Result> {
    public static final String ENCODING = "UTF-8";

    // Time in ms
    private static final int CONNECTION_TIMEOUT = 15000;

    /**
     * Status of the last response passed to checkErrorCodes; it stays 0 until a response has been
     * checked.
     */
    public int mStatusCode;

    /**
     * Target address given at construction; getUrl implementations such as PostRequest's return
     * it, and that URL string is the ETag cache key.
     */
    protected String mUrl;

    private String mAuthToken;

    private String mUserAgent;

    private boolean mIsPreviewApp;

    /**
     * Optional; while null, no location header is added.
     */
    private Location mLocation;

    protected AbsRequest(final String url) {
        mUrl = url;
    }

    public void setAuthToken(final String authToken) {
        mAuthToken = authToken;
    }

    public void setUserAgent(final String userAgent) {
        mUserAgent = userAgent;
    }

    public void setIsPreviewApp(final boolean isPreviewApp) {
        mIsPreviewApp = isPreviewApp;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    /**
     * Wraps the body in a reader with a 1024-char buffer that decodes with the platform default
     * charset. A response without an entity yields a reader over an empty string, so callers never
     * receive null.
     */
    public BufferedReader getResponseReader(final HttpResponse httpResponse)
            throws IOException {
        final HttpEntity httpEntity = httpResponse.getEntity();
        final BufferedReader responseReader;
        if (httpEntity != null) {
            InputStream inputStream = httpEntity.getContent();
            responseReader = new BufferedReader(new InputStreamReader(
                    inputStream), 1024);
        } else {
            responseReader = new BufferedReader(new StringReader(""));
        }
        return responseReader;
    }

    /**
     * Only the first parameter becomes the body: {"a","b"} sends "a" encoded as UTF-8, while null
     * or an empty array gives an empty body.
     */
    protected HttpEntity createHttpEntity(String[] param) throws UnsupportedEncodingException {
        final HttpEntity httpEntity;
        if (param == null || param.length == 0) {
            httpEntity = new StringEntity("");
        } else {
            httpEntity = new StringEntity(param[0], ENCODING);
        }
        return httpEntity;
    }

    protected HttpEntity createEmptyHttpEntity() throws UnsupportedEncodingException {
        return new StringEntity("");
    }

    public HttpResponse getHttpPostResponse(final HttpEntity httpEntity, final HeaderEntry... headerEntrys) throws IOException,
            StatusCodeException, InstantiationException {
        return getHttpResponse("POST", httpEntity, headerEntrys);
    }

    public HttpResponse getHttpGetResponse(final HttpEntity httpEntity, final HeaderEntry... headerEntrys) throws IOException,
            StatusCodeException, InstantiationException {
        return getHttpResponse("GET", httpEntity, headerEntrys);
    }

    /**
     * GET variant with no body argument; it always sends an empty entity.
     */
    public HttpResponse getHttpGetResponse(final HeaderEntry... headerEntrys) throws IOException,
            StatusCodeException, InstantiationException {
        return getHttpResponse("GET", createEmptyHttpEntity(), headerEntrys);
    }

    public HttpResponse getHttpPatchResponse(final HttpEntity httpEntity, final HeaderEntry... headerEntrys) throws IOException,
            StatusCodeException, InstantiationException {
        return getHttpResponse("PATCH", httpEntity, headerEntrys);
    }

    public HttpResponse getHttpDeleteResponse(final HttpEntity httpEntity, final HeaderEntry... headerEntrys) throws IOException,
            StatusCodeException, InstantiationException {
        return getHttpResponse("DELETE", httpEntity, headerEntrys);
    }

    /**
     * Each call builds a new client, so nothing is shared between requests. The ETag is saved
     * before the status check, so a 404 that carries an ETag still updates the cache and then
     * throws. Any status outside the checked list, such as 304, returns the response with its body
     * unread.
     */
    private HttpResponse getHttpResponse(String httpMethode, final HttpEntity httpEntity, final HeaderEntry... headerEntrys)
            throws IOException, StatusCodeException, InstantiationException {
        HttpResponse response;
        final DefaultHttpClient httpClient = createHttpClient();
        final HttpRequest httpRequest = getHttpRequest(httpMethode, headerEntrys);
        setHttpClientParams(httpClient.getParams());
        httpRequest.setEntity(httpEntity);
        // execute request
        response = httpClient.execute(httpRequest);

        saveETag(response);
        checkErrorCodes(response);
        return response;
    }

    private void setHttpClientParams(final HttpParams clientParams) {
        clientParams.setParameter(CoreProtocolPNames.USER_AGENT, mUserAgent);

        // The same 15000 ms bounds both establishing the connection and each wait for data on the
        // socket.
        HttpConnectionParams.setSoTimeout(clientParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(clientParams, CONNECTION_TIMEOUT);
    }

    /**
     * Below Android M (API 23) the client gets its own https scheme on port 443 with the
     * browser-compatible hostname verifier and a thread-safe connection manager; from M on a
     * default client is used.
     */
    private DefaultHttpClient createHttpClient() {
        DefaultHttpClient httpclient;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final HostnameVerifier sslHostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            final HttpParams params = new DefaultHttpClient().getParams();
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            sslSocketFactory.setHostnameVerifier((X509HostnameVerifier) sslHostnameVerifier);
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
            final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            // This also sets the process-wide default verifier for every HttpsURLConnection, not
            // only for this client.
            HttpsURLConnection.setDefaultHostnameVerifier(sslHostnameVerifier);
            httpclient = new DefaultHttpClient(cm, params);
        } else {
            httpclient = new DefaultHttpClient();
        }
        return httpclient;
    }

    /**
     * Caller headers are set first and the defaults after them. With no header entries the varargs
     * array is empty and the loop is skipped.
     */
    private HttpRequest getHttpRequest(final String httpMethode, final HeaderEntry[] headerEntrys) throws InstantiationException {
        final String url = getUrl();
        final HttpRequest httpRequest = new HttpRequest(url, httpMethode);
        for (final HeaderEntry headerEntry : headerEntrys) {
            httpRequest.setHeader(headerEntry.mKey, headerEntry.mValue);
        }

        addDefaultRequestHeaders(url, httpRequest);

        return httpRequest;
    }

    /**
     * Subclasses override this to change or drop the defaults. The If-None-Match value is the tag
     * last stored for this exact URL string, so URLs that differ only in their query text keep
     * separate tags.
     */
    protected void addDefaultRequestHeaders(final String url, final HttpRequest httpRequest) throws InstantiationException {
        httpRequest.setHeader(PmxHeader.HEADER_IF_NONE_MATCH, ETagCache.getETag(url));
        httpRequest.setHeader(PmxHeader.CONTENT_TYPE, PmxHeader.TYPE_APPLICATION_JSON);
        httpRequest.setHeader(PmxHeader.ACCEPT, PmxHeader.TYPE_APPLICATION_JSON);
        httpRequest.setHeader(PmxHeader.AUTHORIZATION, PmxHeader.PREFIX_AUTH_TOKEN_VALUE + mAuthToken);
        httpRequest.setHeader(PmxHeader.PREVIEW_APP, String.valueOf(mIsPreviewApp));
        addLocationHeaderIfNeeded(httpRequest);
    }

    /**
     * Latitude and longitude are joined by a comma, e.g. 48.1 and 11.5 give "48.1,11.5".
     */
    private void addLocationHeaderIfNeeded(final HttpRequest request) {
        if (mLocation != null) {
            request.setHeader(PmxHeader.LOCATION, mLocation.getLatitude() + "," + mLocation.getLongitude());
        }
    }

    /**
     * Logs the status with its reason phrase, e.g. "422 - " followed by the server's phrase. It
     * throws only for 400, 401, 404, 406, 422 and 500, and passes the body text read here to the
     * exception.
     */
    public void checkErrorCodes(final HttpResponse httpResponse)
            throws StatusCodeException, IOException {
        mStatusCode = httpResponse.getStatusLine().getStatusCode();
        String statusCodeString = mStatusCode + " - " +
                httpResponse.getStatusLine().getReasonPhrase();

        DebugLogger.d(statusCodeString);
        switch (mStatusCode) {
            case StatusCode.STATUS_CODE_400:
            case StatusCode.STATUS_CODE_401:
            case StatusCode.STATUS_CODE_404:
            case StatusCode.STATUS_CODE_406:
            case StatusCode.STATUS_CODE_422:
            case StatusCode.STATUS_CODE_500:
                throw new StatusCodeException(statusCodeString, getResponseAsString(httpResponse));
        }
    }

    /**
     * Joins the body lines without their line breaks, so "a\nb" becomes "ab"; with no entity the
     * result is an empty string.
     */
    public String getResponseAsString(final HttpResponse httpResponse) throws IOException {
        StringBuilder totalStringBuilder = new StringBuilder();
        final HttpEntity httpEntity = httpResponse.getEntity();
        if (httpEntity != null) {
            final InputStream inputStream = httpEntity.getContent();
            final BufferedReader responseReader = new BufferedReader(new InputStreamReader(inputStream), 1024);

            String line;
            while ((line = responseReader.readLine()) != null) {
                totalStringBuilder.append(line);
            }
        }
        return totalStringBuilder.toString();
    }

    /**
     * Header names are compared case-sensitively against "ETag". When several headers match, the
     * last one wins because each save overwrites the previous value for the URL.
     */
    private void saveETag(final HttpResponse httpResponse) throws InstantiationException {
        final String url = getUrl();
        final Header[] allHeaders = httpResponse.getAllHeaders();
        for (Header header : allHeaders) {
            if (header.getName().equals(PmxHeader.HEADER_KEY_ETAG)) {
                ETagCache.saveETag(url, header.getValue());
            }
        }
    }

    /**
     * This method will be called to send the request to the server
     *
     * @return result of request
     */
    public abstract Result sendRequest(Params... params) throws Exception;

    /**
     * This method must be declared to return the correct url
     */
    public abstract String getUrl();

    /**
     * Collects shared settings and produces requests typed as AbsRequest<String, Reader>.
     */
    public static class Builder {

        private String mUrl;

        private String mAuthToken;

        private String mUserAgent;

        private boolean mIsPreviewApp;

        public Builder(String url) {
            mUrl = url;
        }

        public Builder addAuthToken(String authToken) {
            mAuthToken = authToken;
            return this;
        }

        public Builder addUserAgent(String userAgent) {
            mUserAgent = userAgent;
            return this;
        }

        public Builder isPreviewApp(boolean isPreviewApp) {
            mIsPreviewApp = isPreviewApp;
            return this;
        }

        /**
         * The builder holds no location; set one on the returned request if it is needed.
         */
        public <Request extends AbsRequest<String, Reader>> Request build(final Class<Request> requestClass) {
            Request request = createRequest(requestClass);

            request.setAuthToken(mAuthToken);
            request.setUserAgent(mUserAgent);
            request.setIsPreviewApp(mIsPreviewApp);

            return request;
        }

        /**
         * The class must match exactly, so only PostRequest, GetRequest and
         * GetRequestWithoutDefaultHeaders are accepted. Any other class, including a further
         * subclass, throws IllegalArgumentException.
         */
        private <Request extends AbsRequest<String, Reader>> Request createRequest(Class<Request> requestClass) {
            Request request;

            if (requestClass.equals(PostRequest.class)) {
                request = requestClass.cast(new PostRequest(mUrl));
            } else if (requestClass.equals(GetRequest.class)) {
                request = requestClass.cast(new GetRequest(mUrl));
            } else if (requestClass.equals(GetRequestWithoutDefaultHeaders.class)) {
                request = requestClass.cast(new GetRequestWithoutDefaultHeaders(mUrl));
            } else {
                throw new IllegalArgumentException(requestClass + " is not supported as request class");
            }

            return request;
        }
    }
}
