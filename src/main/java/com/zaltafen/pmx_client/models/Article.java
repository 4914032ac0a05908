/*
 * Describes one article record that Gson fills from JSON and ORMLite stores in the articles table,
 * with each field's JSON key matching its column name. The DB_COLUMN constants give query code the
 * column names without repeating literals. getSubline turns the publish date into display text,
 * and getId satisfies HasId with the string primary key.
 */
package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.utils.Utils;

import java.io.InvalidObjectException;
import java.util.Date;

@DatabaseTable(tableName = Article.DB_TABLE_NAME)
public class Article implements HasId<String> {

	private static final String LOG_TAG = Article.class.getSimpleName();

	public static final String DB_TABLE_NAME = "articles";

	public static final String DB_COLUMN_ID = "id";

	public static final String DB_COLUMN_HEADLINE = "headline";

	public static final String DB_COLUMN_DEPARTMENT = "department";

	public static final String DB_COLUMN_SECTION_ID = "section_id";

	public static final String DB_COLUMN_PUBLISH_DATE = "publish_date";

	public static final String DB_COLUMN_ARTICLE_URL = "article_url";

	public static final String DB_COLUMN_IMAGE_URL = "image_url";

	public static final String DB_COLUMN_READ_COUNT = "read_count";

	/**
	 * The id = true flag makes this string the table's primary key instead of a database-generated
	 * number.
	 */
	@SerializedName("id")
	@DatabaseField(columnName = DB_COLUMN_ID, id = true)
	public String mId;

	@SerializedName("headline")
	@DatabaseField(columnName = DB_COLUMN_HEADLINE)
	public String mHeadline;

	@SerializedName("department")
	@DatabaseField(columnName = DB_COLUMN_DEPARTMENT)
	public String mDepartment;

	@SerializedName("section_id")
	@DatabaseField(columnName = DB_COLUMN_SECTION_ID)
	public String mSectionId;

	@SerializedName("publish_date")
	@DatabaseField(columnName = DB_COLUMN_PUBLISH_DATE)
	public Date mPublishDate;

	@SerializedName("article_url")
	@DatabaseField(columnName = DB_COLUMN_ARTICLE_URL)
	public String mArticleUrl;

	@SerializedName("image_url")
	@DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
	public String mImageUrl;

	/**
	 * read_count is kept as a String in both the JSON and the table, not as a number.
	 */
	@SerializedName("read_count")
	@DatabaseField(columnName = DB_COLUMN_READ_COUNT)
	public String mReadCount;

	public String getSubline() {
		// Starts empty, so a date that Utils.formatDate rejects with InvalidObjectException gives
		// "" to the caller instead of an exception.
		String subline = "";
		try {
			subline = Utils.formatDate(mPublishDate);
		} catch (InvalidObjectException e) {
		}
		return subline;
	}

	@Override
	public String getId() {
		return mId;
	}

}
