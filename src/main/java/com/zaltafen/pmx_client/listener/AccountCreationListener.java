/*
 * Callbacks that report whether an account was created or updated, or failed.
 */
package com.zaltafen.pmx_client.listener;

public interface AccountCreationListener {
    void onAccountCreatedOrUpdated();

    void onAccountCreationFailed();
}
