/*
 * POST request that sends the first string parameter as a UTF-8 body, runs the shared ETag and
 * status handling, and returns a reader over the response body; getUrl returns the constructor
 * URL.
 */
package com.zaltafen.server.communication.requests;

import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class PostRequest extends AbsRequest<String, Reader> {

    protected PostRequest(final String url) {
        super(url);
    }

    @Override
    public Reader sendRequest(final String... params) throws Exception {
        final HttpEntity httpEntity = createHttpEntity(params);
        final HttpResponse httpPostResponse = getHttpPostResponse(httpEntity);
        return getResponseReader(httpPostResponse);
    }

    @Override
    public String getUrl() {
        return mUrl;
    }
}
