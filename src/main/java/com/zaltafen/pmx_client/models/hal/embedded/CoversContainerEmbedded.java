package com.zaltafen.pmx_client.models.hal.embedded;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

/**
 * Model for the _embedded property in JSON container of Covers.
 */
public class CoversContainerEmbedded {

    @SerializedName("editions")
    public List<Cover> mCovers;

}
