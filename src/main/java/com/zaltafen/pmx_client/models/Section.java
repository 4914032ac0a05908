/*
 * One section record that Gson fills from JSON and ORMLite stores in the sections table, using
 * matching key and column names. The string id is the primary key and also serves HasId.
 */
package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;

@DatabaseTable(tableName = Section.DB_TABLE_NAME)
public class Section implements HasId<String> {

	public static final String DB_TABLE_NAME = "sections";

	public static final String DB_COLUMN_ID = "id";

	public static final String DB_COLUMN_NAME = "name";

	public static final String DB_COLUMN_POSITION = "position";

	public static final String DB_COLUMN_STORIES_COUNT = "stories_count";

	@SerializedName("id")
	@DatabaseField(columnName = DB_COLUMN_ID, id = true)
	public String mId;

	@SerializedName("name")
	@DatabaseField(columnName = DB_COLUMN_NAME)
	public String mName;

	/**
	 * position and stories_count are plain ints, so a JSON key missing from the response leaves
	 * them at 0.
	 */
	@SerializedName("position")
	@DatabaseField(columnName = DB_COLUMN_POSITION)
	public int mPosition;

	@SerializedName("stories_count")
	@DatabaseField(columnName = DB_COLUMN_STORIES_COUNT)
	public int mStoriesCount;

	@Override
	public String getId() {
		return mId;
	}
}
