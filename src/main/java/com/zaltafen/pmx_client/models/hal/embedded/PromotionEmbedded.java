package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;

import java.util.List;

/**
 * Model for the _embedded property in the JSON Promotions Container
 */
public class PromotionEmbedded {

    @SerializedName("promotions")
    public List<PromotionElement> mPromotionElements;
}
