package com.zaltafen.server.communication.exceptions;

/**
 * This exception will be thrown when the base server url is empty
 *
 */
public class BaseServerUrlException extends Exception {

    public BaseServerUrlException() {
        super("Base server url is empty");
    }

}
