/*
 * Names the view targets for a go-to-view promotion, plus NOT_AVAILABLE.
 */
package com.zaltafen.pmx_client.enums.promotion;

public enum PromotionGoToViewTarget {
    SUBSCRIPTIONS, SHARING, VOUCHERS, LOGIN, RATING, NOT_AVAILABLE
}
