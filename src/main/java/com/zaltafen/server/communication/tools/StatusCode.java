/*
 * Named HTTP status numbers. AbsRequest.checkErrorCodes throws for the 4xx and 500 constants here,
 * while 200, 201 and 304 pass without an exception.
 */
package com.zaltafen.server.communication.tools;

public class StatusCode {
    public static final int STATUS_CODE_200 = 200;
    public static final int STATUS_CODE_201 = 201;
    public static final int STATUS_CODE_304 = 304;
    public static final int STATUS_CODE_400 = 400;
    public static final int STATUS_CODE_401 = 401;
    public static final int STATUS_CODE_404 = 404;
    public static final int STATUS_CODE_406 = 406;
    public static final int STATUS_CODE_422 = 422;
    public static final int STATUS_CODE_500 = 500;
}
