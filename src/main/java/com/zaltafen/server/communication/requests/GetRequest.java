package com.zaltafen.server.communication.requests;

import java.io.Reader;

import org.apache.http.HttpResponse;

public class GetRequest extends AbsRequest<String, Reader> {

    protected GetRequest(final String url) {
        super(url);
    }

    @Override
    public Reader sendRequest(String... params) throws Exception {
        final HttpResponse httpPostResponse = getHttpGetResponse();
        return getResponseReader(httpPostResponse);
    }

    @Override
    public String getUrl() {
        return mUrl;
    }
}
