/*
 * Callback telling whether GCM registration finished or failed.
 */
package com.zaltafen.pmx_client.listener;

public interface GCMHelperListener {
    void onGCMRegistrationFinished();

    void onGCMRegistrationFailed();
}
