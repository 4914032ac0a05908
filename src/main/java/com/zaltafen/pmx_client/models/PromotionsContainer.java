/*
 * Gson target for a response whose editions array holds Cover objects.
 */
package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.profile.Cover;

import java.util.List;

public class PromotionsContainer {

	@SerializedName("editions")
	public List<Cover> mCovers;

}
