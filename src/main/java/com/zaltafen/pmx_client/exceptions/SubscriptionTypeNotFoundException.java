/*
 * Checked exception naming the subscription type id that had no match.
 */
package com.zaltafen.pmx_client.exceptions;

public class SubscriptionTypeNotFoundException extends Exception {

    public SubscriptionTypeNotFoundException(long subscriptionTypeId) {
        super("No subscriptionType found with id " + subscriptionTypeId);
    }
}
