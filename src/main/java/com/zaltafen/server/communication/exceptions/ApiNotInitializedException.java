package com.zaltafen.server.communication.exceptions;

/**
 * This exception will be thrown when Api
 * was not initialized properly
 *
 */
public class ApiNotInitializedException extends Exception {

    public ApiNotInitializedException(final String message) {
        super(message);
    }

}
