/*
 * Join-table row linking one Category to one CategorySelection, which gives ORMLite a many-to-many
 * mapping between the two. Each row gets its own generated internal id. Without
 * foreignAutoRefresh, the two linked objects are not loaded in full when a row is read.
 */
package com.zaltafen.pmx_client.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;

@DatabaseTable(tableName = CategoryCategorySelectionRelation.DB_TABLE_NAME)
public class CategoryCategorySelectionRelation {

	public static final String DB_TABLE_NAME = "category_category_selection_relations";

	public static final String DB_COLUMN_INTERNAL_ID = "internal_id";
	public static final String DB_COLUMN_CATEGORY_SELECTION_ID = "category_selection_id";
	public static final String DB_COLUMN_CATEGORY_ID = "category_id";

	@DatabaseField(columnName = DB_COLUMN_INTERNAL_ID, generatedId = true)
	private int mInternalId;

	@DatabaseField(columnName = DB_COLUMN_CATEGORY_SELECTION_ID, foreign = true)
	private CategorySelection mCategorySelection;

	@DatabaseField(columnName = DB_COLUMN_CATEGORY_ID, foreign = true)
	private Category mCategory;

	/**
	 * Leaves the internal id at 0 so the database assigns one on insert.
	 */
	public CategoryCategorySelectionRelation(Category category, CategorySelection categorySelection) {
		this.mCategory = category;
		this.mCategorySelection = categorySelection;
	}

	public CategoryCategorySelectionRelation() {
		// no-arg constructor for ORMLite
	}

}
