/*
 * Names the promotion display modes, FIT or CROP, plus NOT_AVAILABLE.
 */
package com.zaltafen.pmx_client.enums.promotion;

public enum DisplayMode {
    FIT, CROP, NOT_AVAILABLE
}
