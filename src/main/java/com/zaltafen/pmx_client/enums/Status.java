/*
 * Five process states: running, canceled, finished, failed and stopped.
 */
package com.zaltafen.pmx_client.enums;

public enum Status {
    RUNNING, CANCELED, FINISHED, FAILED, STOPPED
}
