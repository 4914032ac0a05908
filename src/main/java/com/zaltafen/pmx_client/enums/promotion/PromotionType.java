/*
 * Names the kinds of promotion, edition, category or banner, plus NOT_AVAILABLE.
 */
package com.zaltafen.pmx_client.enums.promotion;

public enum PromotionType {
    EDITION, CATEGORY, BANNER, NOT_AVAILABLE
}
