/*
 * Sends an HTTP GET to the URL given at construction and returns a Reader over the response.
 */
package com.zaltafen.server.communication.requests;

import java.io.Reader;

import org.apache.http.HttpResponse;

public class GetRequest extends AbsRequest<String, Reader> {

    protected GetRequest(final String url) {
        super(url);
    }

    @Override
    public Reader sendRequest(String... params) throws Exception {
        final HttpResponse httpGetResponse = getHttpGetResponse();
        return getResponseReader(httpGetResponse);
    }

    @Override
    public String getUrl() {
        return mUrl;
    }
}
