package com.zaltafen.server.communication.tools;

/**
 * Listener interface to handle the result of an network call.
 *
 */
public interface RequestListener<T> {
    void onResponse(T result, int statusCode);

    void onResponseFailed(Exception e);
}
