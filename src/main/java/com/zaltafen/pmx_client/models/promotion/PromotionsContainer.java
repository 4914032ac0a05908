/*
 * Wraps a promotion list response: the elements inside its HAL _embedded block and the scrolling
 * interval. An empty list is returned when _embedded is missing.
 */
package com.zaltafen.pmx_client.models.promotion;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.hal.embedded.PromotionEmbedded;

import java.util.ArrayList;
import java.util.List;

public class PromotionsContainer {
    @SerializedName("_embedded")
    private PromotionEmbedded mEmbedded;

    @SerializedName("scrolling_interval")
    public int mSwipeInterval;

    public List<PromotionElement> getPromotionElements(){
        return mEmbedded == null ? new ArrayList<PromotionElement>() : mEmbedded.mPromotionElements;
    }
}
