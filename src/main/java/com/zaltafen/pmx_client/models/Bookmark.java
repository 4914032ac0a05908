/*
 * Persists a saved page of an edition in the bookmarks table, linking to Edition and Page rows
 * through ORMLite foreign keys that are loaded along with the bookmark. Getters that need the
 * edition or page throw the matching not-found exception when that reference is null. getPageId
 * and getPageNumber instead fall back to a database lookup or to the stored page number. Image
 * path lookup and deletion go through FileHelper, which receives the whole bookmark.
 */
package com.zaltafen.pmx_client.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.io.FileHelper;

@DatabaseTable(tableName = Bookmark.DB_TABLE_NAME)
public class Bookmark {

	public static final String DB_TABLE_NAME = "bookmarks";

	public static final String DB_COLUMN_ID = "id";

	public static final String DB_COLUMN_PAGE_ID = "page_id";

	public static final String DB_COLUMN_PAGE_NUMBER = "page_number";

	public static final String DB_COLUMN_EDITION_ID = "edition_id";

	/**
	 * Generated by the database on insert; getPageId passes it to DatabaseHelper when no Page is
	 * attached.
	 */
	@DatabaseField(columnName = DB_COLUMN_ID, generatedId = true)
	public long mId;

	@DatabaseField(columnName = DB_COLUMN_EDITION_ID, foreign = true, foreignAutoRefresh = true)
	private Edition mEdition;

	/**
	 * Copy of the page's position taken in the constructor, so getPageNumber still has a value
	 * when mPage is null.
	 */
	@DatabaseField(columnName = DB_COLUMN_PAGE_NUMBER)
	private int mPageNumber;

	@DatabaseField(columnName = DB_COLUMN_PAGE_ID, foreign = true, foreignAutoRefresh = true)
	private Page mPage;

	/**
	 * page must not be null, since its position is read here.
	 */
	public Bookmark(Edition edition, Page page) {
		mEdition = edition;
		mPage = page;
		mPageNumber = page.mPosition;
	}

	public Bookmark() {
		// no-arg constructor for ORMLite
	}

	public long getEditionId() throws EditionNotFoundException {
		if (null == mEdition) {
			throw new EditionNotFoundException();
		}
		return mEdition.mId;
	}

	public String getCoverTitle() throws EditionNotFoundException {
		if (null == mEdition) {
			throw new EditionNotFoundException();
		}
		return mEdition.mName;
	}

	public long getPageId() throws PageNotFoundException, BookmarkNotFoundException {
		// Without a loaded Page, the id comes from DatabaseHelper by this bookmark's own id, and
		// that lookup may throw either declared exception.
		long pageId = (mPage == null) ? DatabaseHelper.getPageIdOfBookmark(mId) : mPage.mId;
		return pageId;
	}

	public int getPageNumber() {
		int pageNumber = (mPage == null) ? mPageNumber : mPage.mPosition;
		return pageNumber;
	}

	public int getPageIndex() throws PageNotFoundException {
		if (null == mPage) {
			throw new PageNotFoundException();
		}
		return mPage.mIndex;
	}

	public long getInternalId() {
		return mId;
	}

	public String getPageThumbnailPath() throws PageNotFoundException {
		if (null == mPage) {
			throw new PageNotFoundException();
		}
		return mPage.getThumbnailPath();
	}

	public String getBookmarkImagePath()
					throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
		return FileHelper.getPathToBookmarkImage(this);
	}

	public void deleteResource() throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
		FileHelper.deleteFile(getBookmarkImagePath());
	}
}
