/*
 * Gson target for a JSON object whose "places" array fills mPlaces.
 */
package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlacesContainer {
    @SerializedName("places") public List<Place> mPlaces;
}
