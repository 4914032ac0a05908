package com.zaltafen.server.communication.exceptions;

/**
 * A {@link StatusCodeException} will be thrown if a network response
 * code has an error result
 *
 */
public class StatusCodeException extends Exception {
    private String mResponseString;

    public StatusCodeException(final String message, final String response) {
        super(message);
        mResponseString = response;
    }

    public String getResponseString() {
        return mResponseString;
    }
}
