/*
 * Gson target for a sections array; getSections returns the parsed list itself, or a new empty
 * list when the key was absent.
 */
package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SectionsContainer {

	@SerializedName("sections")
	private List<Section> mSections;

	public List<Section> getSections() {
		List<Section> sections = (null == mSections) ? new ArrayList<Section>() : mSections;

		return sections;
	}

}
