/*
 * Extends Throwable, not Exception, so catch (Exception) blocks do not catch it; it carries no
 * message.
 */
package com.zaltafen.pmx_client.exceptions;

public class OldAuthTokenNotAvailableException extends Throwable {

}
