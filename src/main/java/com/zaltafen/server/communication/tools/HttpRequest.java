package com.zaltafen.server.communication.tools;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * An http request with a body whose method (GET, POST, PATCH, DELETE, ...) is given by name.
 */
public class HttpRequest extends HttpEntityEnclosingRequestBase {

    private final String mMethod;

    public HttpRequest(final String url, final String method) {
        super();
        mMethod = method;
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return mMethod;
    }
}
