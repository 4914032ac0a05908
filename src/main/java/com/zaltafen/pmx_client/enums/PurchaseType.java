/*
 * Two kinds of purchase: a single cover or a subscription.
 */
package com.zaltafen.pmx_client.enums;

public enum PurchaseType {
    COVER, SUBSCRIPTION;
}
