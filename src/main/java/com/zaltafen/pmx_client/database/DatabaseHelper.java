/*
 * Static data-access helpers over an ORMLite database, reached through the DAOs of the
 * `DatabaseAdapter` singleton and covering categories, covers, editions with their pages and
 * widgets, bookmarks, category selections, topics, promotion elements, articles and sections. Most
 * list reads follow one pattern: a public method wraps a private query method that throws
 * `SQLException`, logs any failure and returns an empty list. Lookups of a single record by id
 * turn a null DAO result into a domain-specific not-found exception. Several methods combine
 * database rows with the files on disk that `FileHelper` reports, for example downloaded editions
 * or existing images. Some read outside state as well: the current category selection and section
 * ids, and the number of editions to keep, come from `PreferencesHelper`, and feature flags come
 * from `Branding`.
 */
package com.zaltafen.pmx_client.database;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.zaltafen.pmx_client.enums.promotion.PromotionAction;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.CategoryNotFoundException;
import com.zaltafen.pmx_client.exceptions.CategorySelectionNotFoundException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.DateNotSetException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.ShopNotFoundException;
import com.zaltafen.pmx_client.exceptions.SubscriptionTypeNotFoundException;
import com.zaltafen.pmx_client.exceptions.TopicNotFoundException;
import com.zaltafen.pmx_client.exceptions.TopicSettingsNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.CategoryCategorySelectionRelation;
import com.zaltafen.pmx_client.models.Section;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.SpecificWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategoryCoverRelation;
import com.zaltafen.pmx_client.models.profile.CategoryId;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.Shop;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.models.profile.TopicsPerPageSetting;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.models.user.Subscription;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseHelper {

	/**
	 * Uses the adapter's class name rather than this class's, so entries from these helpers are
	 * logged under the `DatabaseAdapter` tag.
	 */
	private static final String LOG_TAG = DatabaseAdapter.class.getSimpleName();

	public static void createOrUpdateProfile(Profile profile) {
		DatabaseAdapter.getInstance().getProfileDao().createOrUpdate(profile);
	}

	public static Category getCategory(long categoryId) throws CategoryNotFoundException {
		// The category DAO is keyed by `Integer`, so the long id is narrowed with a cast before
		// the lookup; this narrowing recurs in every `queryForId` and `deleteById` call below.
		Category category = DatabaseAdapter.getInstance().getCategoriesDao().queryForId((int) categoryId);
		if (category == null) {
			throw new CategoryNotFoundException(categoryId);
		}
		return category;
	}

	/**
	 * Returns list of category ids. The list contains the given category id and its parent category ids, starting
	 * with the toplevel parent
	 */
	public static List<Long> getCategoryParentIds(long categoryId) {
		// An unknown category id gives an empty list rather than an exception.
		List<Long> categoryIds = new ArrayList<Long>();
		Category category = DatabaseAdapter.getInstance().getCategoriesDao().queryForId((int) categoryId);
		if (category != null) {
			addParentCategoryIds(category, categoryIds);
		}
		return categoryIds;
	}

	/**
	 * Adds the parent category ids of the given category to the given categories id list
	 * 
	 * @return true, if the toplevel parent was reached
	 */
	private static boolean addParentCategoryIds(Category parentCategory, List<Long> parentCategoryIds) {
		// Recursion climbs through `mParentId` until `getCategory` throws for a parent that is not
		// stored. The catch then adds the current id as the top one, and each caller appends its
		// own id after the recursive call returns, so ids are listed top-first. Example: category
		// 7 has parent 3, and 3's parent 0 is missing; `getCategory(0)` throws, so 3 is added,
		// then 7, giving [3, 7].
		try {
			Category parentsParent = getCategory(parentCategory.mParentId);
			boolean hasReachedTheTopParent = addParentCategoryIds(parentsParent, parentCategoryIds);
			if (hasReachedTheTopParent) {
				parentCategoryIds.add(parentCategory.mId);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// Any exception here, including a missing parent row, counts as having reached the top
			// of the hierarchy.
			parentCategoryIds.add(parentCategory.mId);
			return true;
		}
	}

	public static void updateCategoryIdsOfSubscriptionType(SubscriptionType subscriptionType) {
		// Replaces rather than merges: every stored row for this subscription type is deleted
		// first and one row is created per id in `getCategoryIds()`. Creating before deleting
		// would remove the new rows too, because they carry the same subscription type id.
		RuntimeExceptionDao<CategoryId, Integer> categoryIdsDao = DatabaseAdapter.getInstance().getCategoryIdsDao();
		List<CategoryId> categoryIdsFromDb = getCategoryIdsOfSubscriptionType(subscriptionType.mId);
		categoryIdsDao.delete(categoryIdsFromDb);
		// An id that appears twice in `getCategoryIds()` produces two rows.
		for (long categoryId : subscriptionType.getCategoryIds()) {
			CategoryId categoryIdToCreate = new CategoryId(categoryId, subscriptionType);
			categoryIdsDao.create(categoryIdToCreate);
		}
	}

	private static List<CategoryId> getCategoryIdsOfSubscriptionType(long subscriptionTypeId) {
		List<CategoryId> categoryIds = DatabaseAdapter.getInstance().getCategoryIdsDao()
				.queryForEq("subscription_type_id", subscriptionTypeId);
		return categoryIds;
	}

	public static List<Subscription> getUserSubscriptions() {
		return DatabaseAdapter.getInstance().getSubscriptionsDao().queryForAll();
	}

	/**
	 * Returns covers newest first by `published_at`. Any failure is logged and turned into an
	 * empty list, which callers cannot tell apart from an empty table.
	 */
	public static List<Cover> getCovers() {
		try {
			return queryCovers();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getCovers ::", e);
		}
		return new ArrayList<Cover>();
	}

	public static List<Cover> queryCovers() throws SQLException {
		QueryBuilder<Cover, Integer> coverQB = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();
		coverQB.orderBy("published_at", false);
		return coverQB.query();
	}

	/**
	 * Keeps the newest-first order of `getCovers` and drops covers whose image file is not on
	 * disk.
	 */
	public static List<Cover> getCoversWithImageOnDisk() {
		List<Cover> coversWithImage = new ArrayList<Cover>();
		List<Cover> covers = getCovers();
		for (Cover cover : covers) {
			tryAddCoverWithImage(coversWithImage, cover);
		}
		return coversWithImage;
	}

	/**
	 * A cover whose image path cannot be derived is logged as a warning and skipped, so one bad
	 * cover does not empty the whole result.
	 */
	private static void tryAddCoverWithImage(List<Cover> coversWithImage, Cover cover) {
		try {
			addCoverWithImage(coversWithImage, cover);
		} catch (FileNameExtractionException e) {
			Log.w(LOG_TAG, ":: tryAddCoverWithImage ::" + e.getMessage());
		}
	}

	private static void addCoverWithImage(List<Cover> coversWithImage, Cover cover)
			throws FileNameExtractionException {
		if (FileHelper.isExisting(cover.getImagePath())) {
			coversWithImage.add(cover);
		}
	}

	/**
	 * Categories come back in ascending `weight` order, or as an empty list after a logged
	 * failure.
	 */
	public static List<Category> getCategories() {
		try {
			return queryCategories();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getCategories ::" + e, e);
		}
		return new ArrayList<Category>();
	}

	private static List<Category> queryCategories() throws SQLException {
		QueryBuilder<Category, Integer> categoryQB = DatabaseAdapter.getInstance().getCategoriesDao().queryBuilder();
		categoryQB.orderBy("weight", true);
		return categoryQB.query();
	}

	public static long getCategoriesCount() {
		return DatabaseAdapter.getInstance().getCategoriesDao().countOf();
	}

	public static List<SubscriptionType> getSubscriptionTypes() {
		return DatabaseAdapter.getInstance().getSubscriptionTypesDao().queryForAll();
	}

	public static List<ExternalLink> getExternalLinks() {
		return DatabaseAdapter.getInstance().getExternalLinksDao().queryForAll();
	}

	public static boolean hasExternalLinks() {
		return DatabaseAdapter.getInstance().getExternalLinksDao().countOf() > 0;
	}

	/**
	 * Special interests come back in ascending `position` order, or as an empty list after a
	 * logged failure.
	 */
	public static List<SpecialInterest> getSpecialInterests() {
		try {
			return querySpecialInterests();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getSpecialInterests ::", e);
		}
		return new ArrayList<SpecialInterest>();
	}

	private static List<SpecialInterest> querySpecialInterests() throws SQLException {
		QueryBuilder<SpecialInterest, Integer> specialInterestsQB = DatabaseAdapter.getInstance().getSpecialInterestsDao().queryBuilder();
		specialInterestsQB.orderBy("position", true);
		return specialInterestsQB.query();
	}

	/**
	 * Covers are keyed by edition id, so this is the lookup used wherever a cover is needed for an
	 * edition.
	 */
	public static Cover getCover(long editionId) throws CoverNotFoundException {
		Cover cover = DatabaseAdapter.getInstance().getCoversDao().queryForId((int) editionId);
		if (cover == null) {
			throw new CoverNotFoundException(editionId);
		} else {
			return cover;
		}
	}

	/**
	 * Sets the flag on the caller's object and then writes that whole object, so any other unsaved
	 * changes on it are stored as well.
	 */
	public static void setCoverPurchased(Cover cover) {
		cover.mIsPurchased = true;
		DatabaseAdapter.getInstance().getCoversDao().update(cover);
	}

	public static List<Cover> getPurchasedCovers() {
		return DatabaseAdapter.getInstance().getCoversDao().queryForEq("is_purchased", true);
	}

	/**
	 * The ids of editions found on disk go into a `HashSet`, so an id reported more than once
	 * yields one cover. Iteration order of the set does not matter because the list is sorted
	 * afterwards.
	 */
	public static List<Cover> getDownloadedCovers() {
		ArrayList<Cover> covers = new ArrayList<Cover>();
		HashSet<Long> editionIds = new HashSet<Long>();
		editionIds.addAll(FileHelper.getDownloadedEditionIds());
		for (long editionId : editionIds) {
			tryAddCover(covers, editionId);
		}
		return sortCoversAscendingByPublishDate(covers);
	}

	/**
	 * Downloaded editions without a stored cover are logged and left out instead of failing the
	 * whole list.
	 */
	private static void tryAddCover(ArrayList<Cover> covers, long editionId) {
		try {
			covers.add(getCover(editionId));
		} catch (CoverNotFoundException e) {
			Log.e(LOG_TAG, ":: tryAddCover ::" + e, e);
		}
	}

	/**
	 * Despite the name, the comparator compares `rhs` to `lhs`, so the list is sorted newest
	 * first. Example: covers published at times 100 and 200 end up as [200, 100]. The list is
	 * sorted in place and the same instance is returned.
	 */
	private static List<Cover> sortCoversAscendingByPublishDate(List<Cover> covers) {
		Collections.sort(covers, new Comparator<Cover>() {
			@Override
			public int compare(Cover lhs, Cover rhs) {
				return rhs.mPublishedAt.compareTo(lhs.mPublishedAt);
			}
		});
		return covers;
	}

	/**
	 * Intersects the selection's covers with the edition ids on disk. The download list is used as
	 * returned, without the set used in `getDownloadedCovers`, and the result is sorted newest
	 * first.
	 */
	public static List<Cover> getDownloadedCoversOfCategorySelection(CategorySelection categorySelection) {
		ArrayList<Cover> covers = new ArrayList<Cover>();
		List<Cover> coversOfCategory = getCoversOfCategorySelection(categorySelection);
		List<Long> editionIds = FileHelper.getDownloadedEditionIds();
		for (long editionId : editionIds) {
			for (Cover cover : coversOfCategory) {
				if (cover.mEditionId == editionId) {
					covers.add(cover);
				}
			}
		}
		return sortCoversAscendingByPublishDate(covers);
	}

	public static String getLastCoverUrl() throws CoverNotFoundException {
		// `getCovers` is ordered newest first, so index 0 is the most recently published cover. A
		// failed query also yields an empty list and so also ends in `CoverNotFoundException`.
		List<Cover> covers = getCovers();
		if (covers.size() > 0) {
			return covers.get(0).mImageUrl;
		} else {
			throw new CoverNotFoundException();
		}
	}

	public static Bookmark createBookmark(Page page) throws EditionNotFoundException {
		// Loads the edition together with its pages and throws if the page's edition is not
		// stored, so no bookmark is created for an unknown edition.
		Edition edition = getEdition(page.getEditionId());
		Bookmark bookmark = new Bookmark(edition, page);
		DatabaseAdapter.getInstance().getBookmarksDao().create(bookmark);
		return bookmark;
	}

	public static List<Bookmark> getBookmarks() {
		try {
			return queryBookmarks();
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getPagesOfEdition ::" + e, e);
		}
		return new ArrayList<Bookmark>();
	}

	/**
	 * Bookmarks are grouped by ascending `edition_id`; no order is given within an edition.
	 */
	public static List<Bookmark> queryBookmarks() throws SQLException {
		QueryBuilder<Bookmark, Integer> bookmarksQB = DatabaseAdapter.getInstance().getBookmarksDao().queryBuilder();
		bookmarksQB.orderBy("edition_id", true);
		return bookmarksQB.query();
	}

	public static long getBookmarksCount() {
		return DatabaseAdapter.getInstance().getBookmarksDao().countOf();
	}

	public static List<Bookmark> getBookmarksOfEdition(long editionId) {
		return DatabaseAdapter.getInstance().getBookmarksDao().queryForEq("edition_id", editionId);
	}

	/**
	 * Because `queryBookmarkOfPage` signals absence by throwing, every exception here, including a
	 * lookup failure, is reported as "not bookmarked".
	 */
	public static boolean isPageBookmarked(Page page) {
		try {
			Bookmark bookmark = queryBookmarkOfPage(page);
			if (bookmark == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private static Bookmark queryBookmarkOfPage(Page page) throws BookmarkNotFoundException, EditionNotFoundException {
		// Matches on both `edition_id` and `page_id`. If several rows match, only the first is
		// used.
		Map<String, Object> keyValueMap = new HashMap<String, Object>();
		keyValueMap.put("edition_id", page.getEditionId());
		keyValueMap.put("page_id", page.mId);
		List<Bookmark> bookmarks = DatabaseAdapter.getInstance().getBookmarksDao().queryForFieldValues(keyValueMap);
		if (bookmarks.size() == 0) {
			throw new BookmarkNotFoundException(page);
		} else {
			return bookmarks.get(0);
		}
	}

	public static void deleteBookmark(Bookmark bookmark) throws PageNotFoundException, BookmarkNotFoundException,
			EditionNotFoundException {
		// The database row is deleted before `deleteResource` runs, so if that call throws, the
		// row is already gone.
		DatabaseAdapter.getInstance().getBookmarksDao().delete(bookmark);
		bookmark.deleteResource();
	}

	public static void deleteBookmark(Page page) throws BookmarkNotFoundException, EditionNotFoundException, PageNotFoundException {
		// Throws `BookmarkNotFoundException` when the page has no bookmark, before anything is
		// deleted.
		Bookmark bookmark = queryBookmarkOfPage(page);
		deleteBookmark(bookmark);
	}

	/**
	 * Union of the Amazon product ids of all covers and all subscription types. The set removes
	 * duplicates, and ids that are null or empty are skipped by `TextUtils.isEmpty`.
	 */
	public static Set<String> getAllAmazonProductIds() {
		Set<String> productIdSet = new HashSet<String>();

		Set<String> amazonProductIdsOfCovers = getAmazonProductIdsOfCovers();
		productIdSet.addAll(amazonProductIdsOfCovers);
		Set<String> amazonProductIdsOfSubscriptions = getAmazonProductIdsOfSubscriptionTypes();
		productIdSet.addAll(amazonProductIdsOfSubscriptions);

		return productIdSet;
	}

	private static Set<String> getAmazonProductIdsOfCovers() {
		Set<String> productIdSet = new HashSet<String>();

		List<Cover> covers = getCovers();
		for (Cover cover : covers) {
			if (!TextUtils.isEmpty(cover.mAmazonProductId)) {
				productIdSet.add(cover.mAmazonProductId);
			}
		}

		return productIdSet;
	}

	private static Set<String> getAmazonProductIdsOfSubscriptionTypes() {
		Set<String> productIdSet = new HashSet<String>();

		List<SubscriptionType> subscriptions = getSubscriptionTypes();
		for (SubscriptionType subscription : subscriptions) {
			if (!TextUtils.isEmpty(subscription.mAmazonProductId)) {
				productIdSet.add(subscription.mAmazonProductId);
			}
		}

		return productIdSet;
	}

	public static Widget getWidget(long widgetId) throws WidgetNotFoundException {
		Widget widget = DatabaseAdapter.getInstance().getWidgetsDao().queryForId((int) widgetId);
		if (widget == null) {
			throw new WidgetNotFoundException(widgetId);
		} else {
			return widget;
		}
	}

	/**
	 * Returns the page's widgets sorted by type priority. An unknown page or a query failure is
	 * logged and gives an empty list.
	 */
	public static List<Widget> getAllWidgetsOfPage(long pageId) {
		try {
			return queryAllWidgetsOfPage(pageId);
		} catch (Exception e) {
			Log.e(LOG_TAG, " :: getAllWidgetsOfPage :: ", e);
		}
		return new ArrayList<Widget>();
	}

	private static List<Widget> queryAllWidgetsOfPage(long pageId) throws PageNotFoundException, SQLException {
		Page page = getPage(pageId);
		List<Widget> widgets = queryAllWidgetsOfPage(page);
		return sortWidgetsByPriority(widgets);
	}

	/**
	 * Chooses one of four filters from the page's PDF flag and its edition's text mode. PDF pages
	 * never return `image_clipping` widgets, and `text` widgets are returned only when text mode
	 * is on. Example: a PDF page in an edition with text mode off excludes both `image_clipping`
	 * and `text`; a non-PDF page with text mode on gets every widget of the page.
	 */
	private static List<Widget> queryAllWidgetsOfPage(Page page) throws SQLException {
		QueryBuilder<Widget, Integer> widgetsQB = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();
		Where<Widget, Integer> where = widgetsQB.where();
		boolean isTextModeEnabled = isTextModeEnabled(page.getEditionId());
		if (page.shouldUsePdf()) {
			if (isTextModeEnabled) {
				where.and(where.eq("page_id", page.mId), where.not().eq("type", "image_clipping"));
			} else {
				where.and(where.eq("page_id", page.mId), where.not().eq("type", "image_clipping"),
						where.not().eq("type", "text"));
			}
		} else {
			if (isTextModeEnabled) {
				where.eq("page_id", page.mId);
			} else {
				where.and(where.eq("page_id", page.mId), where.not().eq("type", "text"));
			}
		}
		return widgetsQB.query();
	}

	private static boolean isTextModeEnabled(long editionId) throws SQLException {
		// Only the `is_text_mode_enabled` column is selected, so the returned `Edition` is partly
		// filled and is used for that flag alone. An edition that is not stored counts as text
		// mode off.
		QueryBuilder<Edition, Integer> editionsQB = DatabaseAdapter.getInstance().getEditionsDao().queryBuilder();
		editionsQB.selectColumns("is_text_mode_enabled");
		editionsQB.where().idEq((int) editionId);
		List<Edition> editions = editionsQB.query();
		return !Utils.isCollectionEmpty(editions) && editions.get(0).mIsTextModeEnabled;
	}

	private static List<Widget> sortWidgetsByPriority(List<Widget> widgets) {
		// Ascending by `getTypePriority()`, lowest value first. `Collections.sort` is stable, so
		// widgets of equal priority keep the order the query returned.
		Collections.sort(widgets, new Comparator<Widget>() {
			public int compare(Widget w1, Widget w2) {
				return w1.getTypePriority() - w2.getTypePriority();
			}
		});
		return widgets;
	}

	/**
	 * Builds a subquery that yields only the ids of the edition's pages, for use in an `IN` clause
	 * on widgets.
	 */
	private static QueryBuilder<Page, Integer> createPagesQueryBuilderForEdition(long editionId) throws SQLException {
		QueryBuilder<Page, Integer> pagesQB = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
		pagesQB.selectColumns("id");
		pagesQB.where().eq("edition_id", editionId);
		return pagesQB;
	}

	/**
	 * Only `SQLException` is caught here, unlike the on-disk variant, which catches every
	 * exception.
	 */
	public static List<Widget> getImageWidgetsOfEdition(long editionId) {
		try {
			return queryImageWidgetsOfEdition(editionId);
		} catch (SQLException e) {
			Log.e(LOG_TAG, ":: getImageWidgetsOfEdition ::" + e, e);
		}
		return new ArrayList<Widget>();
	}

	/**
	 * `getFilePath` may throw for a widget whose edition or page is missing. The broad catch then
	 * returns an empty list for the whole edition, not just without that widget.
	 */
	public static List<Widget> getImageWidgetsOnDiskOfEdition(long editionId) {
		try {
			List<Widget> allImageWidgets = queryImageWidgetsOfEdition(editionId);
			List<Widget> imageWidgetsOnDisk = getImageWidgetsOnDisk(allImageWidgets);
			return imageWidgetsOnDisk;
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getImageWidgetsOnDiskOfEdition ::" + e, e);
		}
		return new ArrayList<Widget>();
	}

	/**
	 * Matches widgets of type `image` exactly, so `image_clipping` and other types are excluded.
	 * Pages are selected through the `page_id IN (page ids of the edition)` subquery.
	 */
	private static List<Widget> queryImageWidgetsOfEdition(long editionId) throws SQLException {
		QueryBuilder<Widget, Integer> widgetsQB = DatabaseAdapter.getInstance().getWidgetsDao().queryBuilder();
		QueryBuilder<Page, Integer> pagesQB = createPagesQueryBuilderForEdition(editionId);
		Where<Widget, Integer> where = widgetsQB.where();
		where.and(where.in("page_id", pagesQB), where.eq("type", "image"));
		return widgetsQB.query();
	}

	private static List<Widget> getImageWidgetsOnDisk(List<Widget> allImageWidgets) throws EditionNotFoundException,
			PageNotFoundException {
		ArrayList<Widget> imageWidgetsOnDisk = new ArrayList<Widget>();
		for (Widget widget : allImageWidgets) {
			if (FileHelper.isExisting(widget.getFilePath())) {
				imageWidgetsOnDisk.add(widget);
			}
		}
		return imageWidgetsOnDisk;
	}

	/**
	 * Returns a one-element list when the widget exists and its file is on disk. Otherwise,
	 * including when the lookup throws, it returns an empty list.
	 */
	public static List<Widget> getImageWidgetOnDisk(long imageWidgetId) {
		ArrayList<Widget> list = new ArrayList<Widget>();
		try {
			Widget imageWidget = getWidget(imageWidgetId);
			if (FileHelper.isExisting(imageWidget.getFilePath())) {
				list.add(imageWidget);
				return list;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getImageWidgetsOnDiskOfEdition ::" + e, e);
		}
		return new ArrayList<Widget>();
	}

	public static List<Page> getPagesOfEdition(long editionId) {
		try {
			return queryPagesOfEdition(editionId);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getPagesOfEdition ::" + e, e);
		}
		return new ArrayList<Page>();
	}

	/**
	 * Pages are ordered by ascending `position`; `getEdition` and `getFirstJPGPageUrlOfEdition`
	 * rely on this order.
	 */
	private static List<Page> queryPagesOfEdition(long editionId) throws SQLException {
		QueryBuilder<Page, Integer> pagesQB = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
		pagesQB.where().eq("edition_id", editionId);
		pagesQB.orderBy("position", true);
		return pagesQB.query();
	}

	public static Page getPage(long pageId) throws PageNotFoundException {
		Page page = DatabaseAdapter.getInstance().getPagesDao().queryForId((int) pageId);
		if (page == null) {
			throw new PageNotFoundException(pageId);
		}
		return page;
	}

	public static List<WidgetControl> getWidgetControlsOfWidget(long widgetId) {
		return DatabaseAdapter.getInstance().getWidgetControlsDao().queryForEq("widget_id", widgetId);
	}

	/**
	 * A new edition is inserted as given. For a stored one, the current page kept in the database
	 * is copied onto the incoming object before the update, so refreshing edition data does not
	 * reset the reader's position.
	 */
	public static void createOrUpdateEditionWithCurrentPage(Edition edition) {
		RuntimeExceptionDao<Edition, Integer> editionsDao = DatabaseAdapter.getInstance().getEditionsDao();
		Edition editionFromDb = editionsDao.queryForId((int) edition.mId);
		if (editionFromDb == null) {
			editionsDao.create(edition);
		} else {
			trySetCurrentPageToEdition(edition, editionFromDb);
			editionsDao.update(edition);
		}
	}

	private static void trySetCurrentPageToEdition(Edition edition, Edition editionFromDb) {
		try {
			// When the stored current page cannot be resolved, the error is logged and the
			// incoming object's own current page is what gets saved.
			edition.setCurrentPage(editionFromDb.getCurrentPage());
		} catch (PageNotFoundException e) {
			Log.e(LOG_TAG, ":: trySetCurrentPageToEdition ::" + e.getMessage());
		}
	}

	public static void updateEdition(Edition edition) {
		DatabaseAdapter.getInstance().getEditionsDao().update(edition);
	}

	/**
	 * Attaches the edition's pages in position order. If the page query fails, the edition is
	 * returned with an empty page list rather than an error.
	 */
	public static Edition getEdition(long editionId) throws EditionNotFoundException {
		Edition edition = DatabaseAdapter.getInstance().getEditionsDao().queryForId((int) editionId);
		if (edition == null) {
			throw new EditionNotFoundException(editionId);
		}
		edition.setPages(getPagesOfEdition(editionId));
		return edition;
	}

	/**
	 * Returns `defaultIndex` for an edition that is not stored, and `Integer.MAX_VALUE` rather
	 * than a real index when `isCurPagePayment()` is true. Otherwise the index comes from the
	 * edition, which receives the same default.
	 */
	public static int getLastSelectedPageIndex(long editionId, int defaultIndex) {
		Edition edition = DatabaseAdapter.getInstance().getEditionsDao().queryForId((int) editionId);
		if (edition == null) {
			return defaultIndex;
		} else {
			if (edition.isCurPagePayment()) {
				return Integer.MAX_VALUE;
			} else {
				return edition.getCurrentPageIndex(defaultIndex);
			}
		}
	}

	/**
	 * Does nothing for an edition that is not stored.
	 */
	public static void setLastSelectedPageIndex(long editionId, int pageIndex) {
		RuntimeExceptionDao<Edition, Integer> editionsDao = DatabaseAdapter.getInstance().getEditionsDao();
		Edition edition = editionsDao.queryForId((int) editionId);
		if (edition != null) {
			edition.setCurrentPage(pageIndex);
			editionsDao.update(edition);
		}
	}

	/**
	 * Any failure while counting is logged and reported as "no covers".
	 */
	public static boolean areCoversInDatabase() {
		try {
			return DatabaseAdapter.getInstance().getCoversDao().countOf() > 0;
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: areCoversInDatabase ::", e);
		}
		return false;
	}

	public static boolean isEditionInDatabase(long editionId) {
		return DatabaseAdapter.getInstance().getEditionsDao().queryForId((int) editionId) != null;
	}

	/**
	 * The flag is read from the caller's object, but the update is made on a freshly loaded copy.
	 * Only `mIsNew` changes in the database, and the caller's object keeps `mIsNew` true.
	 */
	public static void updateCoverNotNew(Cover cover) throws CoverNotFoundException {
		if (cover.mIsNew) {
			Cover coverFromDb = getCover(cover.mEditionId);
			coverFromDb.mIsNew = false;
			updateCover(coverFromDb);
		}
	}

	/**
	 * On update, the stored `mAreCoversInitialized` is copied onto the incoming category so that
	 * overwriting the row keeps that flag's current value.
	 */
	public static void createOrUpdateCategory(Category category) {
		RuntimeExceptionDao<Category, Integer> categoriesDao = DatabaseAdapter.getInstance().getCategoriesDao();
		Category categoryFromDb = categoriesDao.queryForId((int) category.mId);
		if (categoryFromDb == null) {
			categoriesDao.create(category);
		} else {
			category.mAreCoversInitialized = categoryFromDb.mAreCoversInitialized;
			categoriesDao.update(category);
		}
	}

	public static SubscriptionType getSubscriptionType(long subscriptionTypeId) throws SubscriptionTypeNotFoundException {
		SubscriptionType subscriptionType = DatabaseAdapter.getInstance().getSubscriptionTypesDao()
				.queryForId((int) subscriptionTypeId);
		if (subscriptionType == null) {
			throw new SubscriptionTypeNotFoundException(subscriptionTypeId);
		}
		return subscriptionType;
	}

	/**
	 * The raw query reads `edition_id` for one page id. Any failure of the query is reported as
	 * `EditionNotFoundException`.
	 */
	public static long getEditionIdOfPage(long pageId) throws EditionNotFoundException {
		try {
			return DatabaseAdapter.getInstance().getPagesDao().queryRawValue("SELECT edition_id FROM pages WHERE id = " + pageId);
		} catch (Exception e) {
			throw new EditionNotFoundException();
		}
	}

	/**
	 * Same pattern as `getEditionIdOfPage`: reads `page_id` for one bookmark id, and any query
	 * failure becomes `BookmarkNotFoundException`.
	 */
	public static long getPageIdOfBookmark(long bookmarkId) throws BookmarkNotFoundException {
		try {
			return DatabaseAdapter.getInstance().getBookmarksDao()
					.queryRawValue("SELECT page_id FROM bookmarks WHERE id = " + bookmarkId);
		} catch (Exception e) {
			throw new BookmarkNotFoundException();
		}
	}

	/**
	 * A failed count returns 0, the same value as an edition without pages.
	 */
	public static long getPagesCountOfEdition(long editionId) {
		long pagesCount = 0;
		try {
			pagesCount = queryPagesCountOfEdition(editionId);
		} catch (SQLException e) {
			// Do nothing
		}
		return pagesCount;
	}

	private static long queryPagesCountOfEdition(long editionId) throws SQLException {
		long pagesCount;
		QueryBuilder<Page, Integer> pagesQB = DatabaseAdapter.getInstance().getPagesDao().queryBuilder();
		pagesQB.where().eq("edition_id", editionId);
		pagesCount = pagesQB.countOf();
		return pagesCount;
	}

	public static boolean isCategoryInDatabase(long categoryId) {
		Category category = DatabaseAdapter.getInstance().getCategoriesDao().queryForId((int) categoryId);
		return category != null;
	}

	/**
	 * Deletes only the bookmark rows of the edition and does not call `deleteResource` on them,
	 * unlike `deleteBookmark`.
	 */
	public static void deleteBookmarks(long editionId) {
		RuntimeExceptionDao<Bookmark, Integer> bookmarksDao = DatabaseAdapter.getInstance().getBookmarksDao();
		List<Bookmark> bookmarks = bookmarksDao.queryForEq("edition_id", editionId);
		bookmarksDao.delete(bookmarks);
	}

	/**
	 * Empties the whole bookmarks table in one statement, again without calling `deleteResource`
	 * per bookmark.
	 */
	public static void deleteAllBookmarks() throws SQLException {
		TableUtils.clearTable(DatabaseAdapter.getInstance().getBookmarksDao().getConnectionSource(), Bookmark.class);
	}

	public static void updateCoverWithEditionJsonUrl(long editionId, String editionJsonUrl) throws CoverNotFoundException {
		Cover cover = getCover(editionId);
		cover.mEditionJsonUrl = editionJsonUrl;
		updateCover(cover);
	}

	/**
	 * Passing null clears the stored edition JSON URL. A missing cover is only logged.
	 */
	public static void tryRemoveEditionJsonUrlFromCover(long editionId) {
		try {
			updateCoverWithEditionJsonUrl(editionId, null);
		} catch (CoverNotFoundException e) {
			Log.e(LOG_TAG, ":: tryRemoveEditionJsonUrlFromCover ::", e);
		}
	}

	public static void updateCover(Cover cover) {
		DatabaseAdapter.getInstance().getCoversDao().update(cover);
	}

	public static List<Subscription> getUserSubscriptionsOfStoreType(int storeType) {
		return DatabaseAdapter.getInstance().getSubscriptionsDao().queryForEq("store_type", storeType);
	}

	/**
	 * Clears the current page of every stored edition, with one update statement per edition.
	 */
	public static void deleteLastPages() {
		RuntimeExceptionDao<Edition, Integer> editionsDao = DatabaseAdapter.getInstance().getEditionsDao();
		List<Edition> editions = editionsDao.queryForAll();
		for (Edition edition : editions) {
			edition.setCurrentPage(null);
			editionsDao.update(edition);
		}
	}

	public static List<PromotionElement> getPromotionElements() {
		try {
			return queryPromotionElements();
		} catch (SQLException e) {
			Log.e(LOG_TAG, ":: getPromotionElements ::", e);
		}
		return new ArrayList<PromotionElement>();
	}

	/**
	 * Each call to the target helper adds one clause to the same `Where`. The later `or` and `and`
	 * calls combine those clauses, so they must be built first. An element passes when all four
	 * feature clauses hold, or when it has no `target`. The explicit `isNull` is required because
	 * in SQL `target <> 'x'` is not true for a null target. Example: with sharing disabled,
	 * elements targeting `sharing` are dropped, while untargeted elements stay.
	 */
	private static List<PromotionElement> queryPromotionElements() throws SQLException {
		QueryBuilder<PromotionElement, Integer> promotionElementQB = DatabaseAdapter.getInstance().getPromotionElementsDao()
				.queryBuilder();
		Where<PromotionElement, Integer> where = promotionElementQB.where();
		Where<PromotionElement, Integer> whereForSharing = getWhereForPromotionElementTarget(where, "sharing",
				"sharing_enabled");
		Where<PromotionElement, Integer> whereForVoucher = getWhereForPromotionElementTarget(where, "vouchers",
				"voucher_enabled");
		Where<PromotionElement, Integer> whereForSigning = getWhereForPromotionElementTarget(where, "login",
				"sign_in_enabled");
		// The subscriptions target is allowed when either of the two subscription branding flags
		// is on; it is excluded only when both are off.
		Where<PromotionElement, Integer> whereForSubscription = where.or(
				getWhereForPromotionElementTarget(where, "subscriptions",
						"iap_subscription_purchase_enabled"),
				getWhereForPromotionElementTarget(where, "subscriptions",
						"active_subscription_view_enabled"));
		where.and(whereForSharing, whereForVoucher, whereForSigning, whereForSubscription).or()
				.isNull("target");
		promotionElementQB.orderBy("position", true);
		return removePromotionElementWithNoValidAppStoreUrl(promotionElementQB.query());
	}

	private static Where<PromotionElement, Integer> getWhereForPromotionElementTarget(Where<PromotionElement, Integer> where,
			String targetKey, String branding) throws SQLException {
		// When the branding flag is on, the clause `id <> -1` is returned, which does not filter
		// by target. When the flag is off, the clause excludes elements whose `target` equals
		// `targetKey`.
		return Branding.getBoolean(branding) ? where.not().eq("id", -1) : where.not().eq("target", targetKey);
	}

	/**
	 * Keeps every element except those whose action is `GOTO_APPSTORE` and whose store target is
	 * null or empty. The incoming position order is preserved.
	 */
	private static List<PromotionElement> removePromotionElementWithNoValidAppStoreUrl(List<PromotionElement> promotionElements) {
		List<PromotionElement> filteredPromotionElements = new ArrayList<PromotionElement>();
		for (PromotionElement promotionElement : promotionElements) {
			if (promotionElement.getAction() != PromotionAction.GOTO_APPSTORE
					|| !TextUtils.isEmpty(promotionElement.getGoToAppStoreTarget())) {
				filteredPromotionElements.add(promotionElement);
			}
		}
		return filteredPromotionElements;
	}

	public static void createOrUpdateCover(Cover cover) {
		DatabaseAdapter.getInstance().getCoversDao().createOrUpdate(cover);
	}

	/**
	 * Covers are checked in ascending `last_opened_date` order, and the first one that is still
	 * downloaded after `updateDownloadStatus` refreshes its state is returned. With SQLite, rows
	 * without a date sort first in ascending order.
	 */
	public static Cover getLeastRecentlyOpenedCover() throws CoverNotFoundException {
		List<Cover> covers = getCoversOrderedByLastOpenedDate();
		for (Cover cover : covers) {
			cover.updateDownloadStatus();
			if (cover.isDownloaded()) {
				return cover;
			}
		}
		throw new CoverNotFoundException();
	}

	private static List<Cover> getCoversOrderedByLastOpenedDate() {
		try {
			return queryCoversOrderedByLastOpenedDate();
		} catch (SQLException e) {
			Log.e(LOG_TAG, ":: getCoversOrderedByLastOpenedDate ::", e);
		}
		return new ArrayList<Cover>();
	}

	private static List<Cover> queryCoversOrderedByLastOpenedDate() throws SQLException {
		QueryBuilder<Cover, Integer> coversQB = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();
		coversQB.orderBy("last_opened_date", true);
		return coversQB.query();
	}

	/**
	 * Stamps the cover with the current time, which moves it to the end of the
	 * least-recently-opened order.
	 */
	public static void updateCoverLastOpened(long editionId) throws CoverNotFoundException {
		Cover cover = getCover(editionId);
		cover.mLastOpenedDate = new Date(System.currentTimeMillis());
		updateCover(cover);
	}

	/**
	 * Collects the downloaded covers, oldest opened first, and returns the ones beyond the number
	 * of editions to keep. Example: 7 downloaded and 5 to keep gives 7 - 5 = 2, so the two least
	 * recently opened are returned. When the difference is zero or negative, the loop does not run
	 * and the list is empty.
	 */
	public static List<Cover> getAllLeastRecentlyOpenedCoversOverLimit() {
		List<Cover> overLimitCovers = new ArrayList<Cover>();
		List<Cover> downloadedCovers = new ArrayList<Cover>();
		List<Cover> coversFromDb = DatabaseHelper.getCoversOrderedByLastOpenedDate();
		for (Cover cover : coversFromDb) {
			cover.updateDownloadStatus();
			if (cover.isDownloaded()) {
				downloadedCovers.add(cover);
			}
		}
		int amountOverLimit = downloadedCovers.size() - PreferencesHelper.getAmountOfEditionsToKeep();
		for (int i = 0; i < amountOverLimit; i++) {
			overLimitCovers.add(downloadedCovers.get(i));
		}
		return overLimitCovers;
	}

	/**
	 * Reads only the `earliest_publish_date` column of the first profile row. A missing profile
	 * and a missing date are both reported as `SQLException`.
	 */
	public static Date getEarliestPublishDate() throws SQLException {
		Profile profile;
		QueryBuilder<Profile, Integer> profilesQB = DatabaseAdapter.getInstance().getProfileDao().queryBuilder();
		profilesQB.selectColumns("earliest_publish_date");
		PreparedQuery<Profile> preparedQuery;
		preparedQuery = profilesQB.prepare();
		profile = DatabaseAdapter.getInstance().getProfileDao().queryForFirst(preparedQuery);
		if (profile == null || profile.mEarliestPublishDate == null) {
			throw new SQLException("earliest_publish_date is null");
		}
		return profile.mEarliestPublishDate;
	}

	/**
	 * Deletes every cover relation row whose `category_id` matches the given category.
	 */
	public static void deleteCategoryCoverRelation(Category categoryId) throws SQLException {
		DeleteBuilder<CategoryCoverRelation, Integer> categoryCoverRelationDB = DatabaseAdapter.getInstance()
				.getCategoryCoverRelationsDao().deleteBuilder();
		Where<CategoryCoverRelation, Integer> where = categoryCoverRelationDB.where();
		where.eq("category_id", categoryId);
		categoryCoverRelationDB.delete();
	}

	/**
	 * The relation table stores covers by edition id, so `cover_id` is compared with `mEditionId`.
	 */
	public static void deleteCategoryCoverRelation(Cover cover) throws SQLException {
		DeleteBuilder<CategoryCoverRelation, Integer> categoryCoverRelationDB = DatabaseAdapter.getInstance()
				.getCategoryCoverRelationsDao().deleteBuilder();
		Where<CategoryCoverRelation, Integer> where = categoryCoverRelationDB.where();
		where.eq("cover_id", cover.mEditionId);
		categoryCoverRelationDB.delete();
	}

	public static void createOrUpdateSharedWidgetData(SharedWidgetData sharedData) {
		DatabaseAdapter.getInstance().getSharedWidgetDatasDao().createOrUpdate(sharedData);
	}

	public static void createOrUpdateSpecificWidgetData(SpecificWidgetData specificData) {
		DatabaseAdapter.getInstance().getSpecificWidgetDatasDao().createOrUpdate(specificData);
	}

	public static void createOrUpdateWidgetDataHolder(WidgetDataHolder dataHolder) {
		DatabaseAdapter.getInstance().getWidgetDataHoldersDao().createOrUpdate(dataHolder);
	}

	/**
	 * The shared data, specific data and data holder tables are all deleted by widget id here, so
	 * each is keyed by the id of the widget it belongs to.
	 */
	public static void deleteSharedWidgetData(long widgetId) {
		DatabaseAdapter.getInstance().getSharedWidgetDatasDao().deleteById((int) widgetId);
	}

	public static void deleteSpecificWidgetData(long widgetId) {
		DatabaseAdapter.getInstance().getSpecificWidgetDatasDao().deleteById((int) widgetId);
	}

	public static void deleteWidgetDataHolder(long widgetId) {
		DatabaseAdapter.getInstance().getWidgetDataHoldersDao().deleteById((int) widgetId);
	}

	/**
	 * Loads every selection together with its categories and returns the first match. Because `&&`
	 * binds tighter than `||`, an empty input matches a selection without categories, and a
	 * non-empty input needs an exact category match. Example: selections {} and {1, 2}; input []
	 * returns the first, and input [2, 1] returns the second.
	 */
	public static CategorySelection getCategorySelection(List<Category> selectedCategories) throws CategorySelectionNotFoundException {
		List<CategorySelection> categorySelections = getCategorySelections();
		for (CategorySelection categorySelection : categorySelections) {
			if (selectedCategories.isEmpty() && !categorySelection.hasCategories()
					|| categorySelectionContainsAllCategories(categorySelection, selectedCategories)) {
				return categorySelection;
			}
		}
		throw new CategorySelectionNotFoundException();
	}

	public static List<Category> getCategoriesOfCategorySelection(long categorySelectionId) {
		try {
			return queryCategoriesOfCategorySelection(categorySelectionId);
		} catch (SQLException e) {
			Log.e(LOG_TAG, ":: getCategoriesOfCategorySelection ::", e);
		}
		return new ArrayList<Category>();
	}

	/**
	 * Subquery over the relation table: `id IN (category_id where category_selection_id = given)`.
	 * No ordering is applied to the categories.
	 */
	private static List<Category> queryCategoriesOfCategorySelection(long categorySelectionId) throws SQLException {
		QueryBuilder<CategoryCategorySelectionRelation, Integer> categoryCategorySelectionRelationQB = DatabaseAdapter.getInstance()
				.getCategoryCategorySelectionRelationsDao().queryBuilder();
		QueryBuilder<Category, Integer> categoriesQB = DatabaseAdapter.getInstance().getCategoriesDao().queryBuilder();
		categoryCategorySelectionRelationQB.selectColumns("category_id");
		categoryCategorySelectionRelationQB.where().eq("category_selection_id", categorySelectionId);
		categoriesQB.where().in("id", categoryCategorySelectionRelationQB);
		List<Category> categories = categoriesQB.query();
		return categories;
	}

	/**
	 * Runs one extra category query per selection to fill `mCategories`, which
	 * `categorySelectionContainsAllCategories` reads.
	 */
	private static List<CategorySelection> getCategorySelections() {
		List<CategorySelection> categorySelections = DatabaseAdapter.getInstance().getCategorySelectionsDao().queryForAll();
		for (CategorySelection categorySelection : categorySelections) {
			categorySelection.mCategories = getCategoriesOfCategorySelection(categorySelection.getId());
		}
		return categorySelections;
	}

	/**
	 * Counts the given categories that appear in the selection, with `break` so each given
	 * category counts at most once. The result is true only when that count equals both list sizes
	 * and is above zero. Example: selection {1, 2} with input [1] gives 1, which is not 2, so
	 * false; input [2, 1] gives 2, so true.
	 */
	private static boolean categorySelectionContainsAllCategories(CategorySelection categorySelection, List<Category> categories) {
		int matchCount = 0;
		List<Category> selectedCategoriesFromDb = categorySelection.mCategories;
		for (Category selectedCategory : categories) {
			for (Category selectedCategoryFromDb : selectedCategoriesFromDb) {
				if (selectedCategory.mId == selectedCategoryFromDb.mId) {
					matchCount++;
					break;
				}
			}
		}
		return matchCount == categories.size() && matchCount == categorySelection.mCategories.size() && matchCount > 0;
	}

	public static void createOrUpdateCategorySelection(CategorySelection categorySelection) {
		DatabaseAdapter.getInstance().getCategorySelectionsDao().createOrUpdate(categorySelection);
	}

	public static void updateCategorySelection(CategorySelection categorySelection) {
		DatabaseAdapter.getInstance().getCategorySelectionsDao().update(categorySelection);
	}

	/**
	 * Loads the selection and fills `mCategories`, so callers get its category list along with it.
	 */
	public static CategorySelection getCategorySelection(long categorySelectionId) throws CategorySelectionNotFoundException {
		CategorySelection categorySelection = DatabaseAdapter.getInstance().getCategorySelectionsDao()
				.queryForId((int) categorySelectionId);
		if (categorySelection == null) {
			throw new CategorySelectionNotFoundException();
		}
		categorySelection.mCategories = getCategoriesOfCategorySelection(categorySelection.getId());
		return categorySelection;
	}

	/**
	 * The id comes from preferences; a selection missing from the database raises
	 * `CategorySelectionNotFoundException`.
	 */
	public static CategorySelection getCurrentCategorySelection() throws CategorySelectionNotFoundException {
		return getCategorySelection(PreferencesHelper.getCurrentCategorySelectionId());
	}

	/**
	 * No current selection counts as no filter.
	 */
	public static boolean isFilterSet() {
		try {
			return getCurrentCategorySelection().isFilterSet();
		} catch (CategorySelectionNotFoundException e) {
			return false;
		}
	}

	public static boolean areTopicsInDatabase() {
		try {
			return DatabaseAdapter.getInstance().getTopicsDao().countOf() > 0;
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: areTopicsInDatabase ::", e);
		}
		return false;
	}

	public static void createOrUpdateTopic(Topic topic) {
		DatabaseAdapter.getInstance().getTopicsDao().createOrUpdate(topic);
	}

	public static List<Topic> getTopics() {
		try {
			return queryTopics();
		} catch (SQLException e) {
			Log.e(LOG_TAG, ":: getTopics ::", e);
		}
		return new ArrayList<Topic>();
	}

	private static List<Topic> queryTopics() throws SQLException {
		QueryBuilder<Topic, Integer> topicsConfigQB = DatabaseAdapter.getInstance().getTopicsDao().queryBuilder();
		topicsConfigQB.orderBy("position", true);
		return topicsConfigQB.query();
	}

	/**
	 * If several topics reference the category, the first returned is used.
	 */
	public static Topic getTopicOfCategory(Category category) throws TopicNotFoundException {
		List<Topic> topics = DatabaseAdapter.getInstance().getTopicsDao().queryForEq("category_id", category.mId);
		if (topics.isEmpty()) {
			throw new TopicNotFoundException(category.mId);
		}
		return topics.get(0);
	}

	public static void deleteTopic(Topic topic) {
		DatabaseAdapter.getInstance().getTopicsDao().delete(topic);
	}

	/**
	 * Pages come back in position order, so this is the JPG URL of the lowest-positioned page. An
	 * empty result, which also follows a failed query, is reported as `EditionNotFoundException`.
	 */
	public static String getFirstJPGPageUrlOfEdition(long editionId) throws FileNameExtractionException, EditionNotFoundException {
		List<Page> pages = getPagesOfEdition(editionId);
		if (pages.isEmpty()) {
			throw new EditionNotFoundException(editionId);
		}
		return pages.get(0).mJpgUrl;
	}

	public static void createOrUpdateShop(Shop shop) {
		DatabaseAdapter.getInstance().getShopsDao().createOrUpdate(shop);
	}

	/**
	 * Shops are matched on the cover's edition id, and the first match is used.
	 */
	public static Shop getShopOfCover(Cover cover) throws ShopNotFoundException {
		List<Shop> shops = DatabaseAdapter.getInstance().getShopsDao().queryForEq("edition_id", cover.mEditionId);
		if (shops.isEmpty()) {
			throw new ShopNotFoundException(cover.mEditionId);
		}
		return shops.get(0);
	}

	public static void deleteShopOfCover(Cover cover) throws ShopNotFoundException {
		deleteShop(getShopOfCover(cover));
	}

	public static void deleteShop(Shop shop) {
		DatabaseAdapter.getInstance().getShopsDao().delete(shop);
	}

	public static void createOrUpdateCategoryCategorySelectionRelation(
			CategoryCategorySelectionRelation categoryCategorySelectionRelation) {
		DatabaseAdapter.getInstance().getCategoryCategorySelectionRelationsDao().createOrUpdate(categoryCategorySelectionRelation);
	}

	/**
	 * The fixed key 123 keeps a single topic settings row: each call overwrites it, and
	 * `getTopicSettings` reads the same key.
	 */
	public static void createOrUpdateTopicSettings(TopicSettings topicSettings) {
		topicSettings.mId = 123;
		DatabaseAdapter.getInstance().getTopicSettingsDao().createOrUpdate(topicSettings);
	}

	public static void createOrUpdateTopicsPerPageSetting(TopicsPerPageSetting topicsPerPageSetting) {
		topicsPerPageSetting.mId = 123;
		DatabaseAdapter.getInstance().getTopicsPerPageSettingsDao().createOrUpdate(topicsPerPageSetting);
	}

	public static TopicSettings getTopicSettings() throws TopicSettingsNotFoundException {
		TopicSettings topicSettings = DatabaseAdapter.getInstance().getTopicSettingsDao().queryForId(123);
		if (topicSettings == null) {
			throw new TopicSettingsNotFoundException();
		}
		return topicSettings;
	}

	/**
	 * Resets the filter parameters of every stored selection, with one update per selection.
	 */
	public static void resetFilterParams() {
		List<CategorySelection> categorySelections = DatabaseAdapter.getInstance().getCategorySelectionsDao().queryForAll();
		for (CategorySelection categorySelection : categorySelections) {
			categorySelection.resetFilterParams();
			updateCategorySelection(categorySelection);
		}
	}

	/**
	 * Copies the filter parameters of the current selection onto the given one and saves it before
	 * its category relations, so the relation rows refer to a stored selection. `mCategories` must
	 * be set on the given selection, because `updateCategoriesWithCategorySelection` iterates it.
	 */
	public static CategorySelection overtakeFilterParamsFromCurrentCategorySelection(CategorySelection categorySelection)
			throws CategorySelectionNotFoundException {
		CategorySelection currentCategorySelection = getCurrentCategorySelection();
		categorySelection.setFilterParams(currentCategorySelection.getFilterParams());
		createOrUpdateCategorySelection(categorySelection);
		updateCategoriesWithCategorySelection(categorySelection);
		return categorySelection;
	}

	/**
	 * Writes one relation row per category with `createOrUpdate`. Relations stored earlier for
	 * categories no longer in the list are not removed here.
	 */
	private static void updateCategoriesWithCategorySelection(CategorySelection categorySelection) {
		List<Category> categories = categorySelection.mCategories;
		for (Category category : categories) {
			createOrUpdateCategoryCategorySelectionRelation(new CategoryCategorySelectionRelation(category, categorySelection));
		}
	}

	public static long getTopicsCount() {
		return DatabaseAdapter.getInstance().getTopicsDao().countOf();
	}

	public static List<Cover> getCoversOfCategorySelection(CategorySelection categorySelection) {
		try {
			return queryCoversOfCategorySelection(categorySelection);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: getCoversOfCategory ::", e);
		}
		return new ArrayList<Cover>();
	}

	/**
	 * Queries the covers linked to the selection, newest first, and then cuts that list to the
	 * filter's date window. Example: publish times 50, 40, 30, 20, 10 with a window of 15 to 35
	 * give a start of 2 (30) and an end of 4 (10 is below 15), so [30, 20] is returned. The result
	 * is a `subList` view of the queried list.
	 */
	private static List<Cover> queryCoversOfCategorySelection(CategorySelection categorySelection) throws SQLException,
			DateNotSetException {
		QueryBuilder<Cover, Integer> coversQB = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();
		QueryBuilder<CategoryCoverRelation, Integer> categoryCoverRelationQB = getCategoryCoverRelationQueryBuilderForCategorySelection(categorySelection);
		coversQB.where().in("edition_id", categoryCoverRelationQB);
		coversQB.orderBy("published_at", false);
		List<Cover> covers = coversQB.query();
		int startIndex = getStartIndexOfFilteredCovers(covers, categorySelection);
		return covers.subList(startIndex, getEndIndexOfFilteredCovers(covers, categorySelection, startIndex));
	}

	/**
	 * Returns the index of the first cover inside [from, to]; earlier entries are newer than `to`.
	 * When no cover falls in the window, it returns the list size, which makes the sublist empty.
	 * Without a filter, it returns 0.
	 */
	private static int getStartIndexOfFilteredCovers(List<Cover> covers, CategorySelection categorySelection)
			throws DateNotSetException {
		if (categorySelection.isFilterSet()) {
			for (int i = 0; i < covers.size(); i++) {
				long publishedAt = covers.get(i).mPublishedAt.getTime();
				if (publishedAt >= categorySelection.getFilterDateFrom().getTime()
						&& publishedAt <= categorySelection.getFilterDateTo().getTime()) {
					return i;
				}
			}
			return covers.size();
		}
		return 0;
	}

	/**
	 * Because the list is newest first, the window ends at the first cover at or after
	 * `startIndex` that is older than the from date. Without a filter, or when no such cover
	 * exists, the end is the list size.
	 */
	private static int getEndIndexOfFilteredCovers(List<Cover> covers, CategorySelection categorySelection, int startIndex)
			throws DateNotSetException {
		if (categorySelection.isFilterSet()) {
			for (int i = startIndex; i < covers.size(); i++) {
				if (covers.get(i).mPublishedAt.getTime() < categorySelection.getFilterDateFrom().getTime()) {
					return i;
				}
			}
		}
		return covers.size();
	}

	/**
	 * Selects only `cover_id`, so the builder can serve as an `IN` subquery on covers. When it is
	 * run directly, as in `queryCategoryCoverRelations`, the other columns of the returned
	 * relations are not loaded.
	 */
	private static QueryBuilder<CategoryCoverRelation, Integer> getCategoryCoverRelationQueryBuilderForCategorySelection(
			CategorySelection categorySelection) throws SQLException {
		QueryBuilder<CategoryCoverRelation, Integer> categoryCoverRelationQB = DatabaseAdapter.getInstance()
				.getCategoryCoverRelationsDao().queryBuilder();
		categoryCoverRelationQB.selectColumns("cover_id");
		categoryCoverRelationQB.where().eq("category_selection_id", categorySelection.getId());
		return categoryCoverRelationQB;
	}

	public static void createOrUpdateCategoryCoverRelation(CategoryCoverRelation categoryCoverRelation) {
		DatabaseAdapter.getInstance().getCategoryCoverRelationsDao().createOrUpdate(categoryCoverRelation);
	}

	public static List<CategoryCoverRelation> getCategoryCoverRelations(CategorySelection categorySelection) {
		try {
			return queryCategoryCoverRelations(categorySelection);
		} catch (SQLException e) {
			Log.e(LOG_TAG, " :: getCategoryCoverRelations :: ", e);
		}
		return new ArrayList<CategoryCoverRelation>();
	}

	private static List<CategoryCoverRelation> queryCategoryCoverRelations(CategorySelection categorySelection)
			throws SQLException {
		QueryBuilder<CategoryCoverRelation, Integer> categoryCoverRelationQB = getCategoryCoverRelationQueryBuilderForCategorySelection(categorySelection);
		return categoryCoverRelationQB.query();
	}

	public static List<Cover> getCoversWithoutCategoryCoverRelation() {
		try {
			return queryCoversWithoutCategoryCoverRelation();
		} catch (SQLException e) {
			Log.e(LOG_TAG, " :: getCoversWithoutCategoryCoverRelation :: ", e);
		}
		return new ArrayList<Cover>();
	}

	/**
	 * Returns covers whose edition id appears in no relation row of any category selection.
	 */
	private static List<Cover> queryCoversWithoutCategoryCoverRelation() throws SQLException {
		QueryBuilder<CategoryCoverRelation, Integer> categoryCoverRelationsQB = DatabaseAdapter.getInstance()
				.getCategoryCoverRelationsDao().queryBuilder();
		QueryBuilder<Cover, Integer> coversQB = DatabaseAdapter.getInstance().getCoversDao().queryBuilder();
		categoryCoverRelationsQB.selectColumns("cover_id");
		coversQB.where().not().in("edition_id", categoryCoverRelationsQB);
		return coversQB.query();
	}

	public static List<Place> getPlaces() {
		return DatabaseAdapter.getInstance().getPlacesDao().queryForAll();
	}

	/**
	 * A failed query is dropped without logging and gives an empty list. Articles are ordered
	 * newest `publish_date` first.
	 */
	public static List<Article> getArticles(String sectionId) {
		try {
			return queryArticles(sectionId);
		} catch (SQLException e) {
		}
		return new ArrayList<Article>();
	}

	private static List<Article> queryArticles(String sectionId) throws SQLException {
		QueryBuilder<Article, Integer> articlesQB = DatabaseAdapter.getInstance().getArticlesDao().queryBuilder();
		articlesQB.where().eq("section_id", sectionId);
		articlesQB.orderBy("publish_date", false);
		return articlesQB.query();
	}

	/**
	 * Sections come back in ascending `position` order. A failed query is dropped without logging
	 * and gives an empty list.
	 */
	public static List<Section> getSections() {
		try {
			return querySections();
		} catch (SQLException e) {
		}
		return new ArrayList<Section>();
	}

	private static List<Section> querySections() throws SQLException {
		QueryBuilder<Section, Integer> sectionsQB = DatabaseAdapter.getInstance().getSectionsDao().queryBuilder();
		sectionsQB.orderBy("position", true);
		return sectionsQB.query();
	}

	/**
	 * Falls back to the first section's name when the stored current section id matches no row.
	 */
	public static String getCurrentSectionName() {
		List<Section> sections = DatabaseAdapter.getInstance().getSectionsDao()
				.queryForEq("id", PreferencesHelper.getCurrentSectionId());
		return sections.isEmpty() ? getFirstSectionName() : sections.get(0).mName;
	}

	public static String getFirstSectionName() {
		// Uses `queryForAll` without ordering, unlike `getSections`, and returns an empty string
		// when no sections are stored.
		List<Section> sections = DatabaseAdapter.getInstance().getSectionsDao().queryForAll();
		return sections.isEmpty() ? "" : sections.get(0).mName;
	}
}
