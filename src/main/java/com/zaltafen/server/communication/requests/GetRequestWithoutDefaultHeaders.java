/*
 * GET request whose addDefaultRequestHeaders adds nothing, so only caller headers are sent, while
 * ETag saving and status checks still run.
 */
package com.zaltafen.server.communication.requests;

import com.zaltafen.server.communication.tools.HttpRequest;

public class GetRequestWithoutDefaultHeaders extends GetRequest {
    protected GetRequestWithoutDefaultHeaders(String url) {
        super(url);
    }

    @Override
    protected void addDefaultRequestHeaders(String url, HttpRequest httpRequest) throws InstantiationException {
        // Do not add any header
    }
}
