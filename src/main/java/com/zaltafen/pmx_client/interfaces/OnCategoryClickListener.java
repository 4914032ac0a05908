/*
 * Listener for category clicks, telling menu clicks by group position from grid clicks by item
 * position.
 */
package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.models.profile.Category;

public interface OnCategoryClickListener {

	public void onCategoryMenuItemClick(int groupPosition, Category category);

	public void onCategoryGridItemClick(int gridItemPosition, Category category);
}
