/*
 * Gives the app one shared entry point to its ORMLite-backed SQLite database, handing out a cached
 * RuntimeExceptionDao for each model class. DatabaseAdapter owns a private DatabaseOpenHelper
 * whose fields hold the DAOs; each getter creates its DAO on the first call and stores it in the
 * matching field. On first install the helper's onCreate builds every table from the current
 * models. On an older database, onUpgrade runs version-keyed migration blocks in ascending order
 * and then clears edition_json_url on covers. The migration code reaches tables through the outer
 * getters, so DAOs may be created while an upgrade is running.
 */
package com.zaltafen.pmx_client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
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
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseAdapter {

    private static final String LOG_TAG = DatabaseAdapter.class.getSimpleName();

    /**
     * Created once in the constructor and never replaced; it holds every DAO cache field, so all
     * getters share one set of DAO objects.
     */
    private final DatabaseOpenHelper mHelper;

    /**
     * Set by the first getInstance call and never reset afterwards.
     */
    private static DatabaseAdapter mInstance;

    /**
     * Uses the application object as the Context, together with DATABASE_NAME and DATABASE_VERSION
     * declared at the end of the class.
     */
    private DatabaseAdapter() {
        mHelper = new DatabaseOpenHelper(PMXApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);

        // Opening the database makes SQLiteOpenHelper run onCreate or onUpgrade now, inside the
        // first getInstance call, instead of on the first DAO use; the handle is only needed for
        // that, so it is closed right away.
        mHelper.getReadableDatabase().close();
    }

    /**
     * Creates the adapter lazily, so whichever caller comes first pays for opening the database
     * and running any migration.
     */
    public static DatabaseAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new DatabaseAdapter();
        }
        return mInstance;
    }

    /**
     * Returns the helper's writable handle; if the schema is not yet current, opening it would
     * also run onCreate or onUpgrade.
     */
    public SQLiteDatabase getWriteableDatabase() {
        return mHelper.getWritableDatabase();
    }

    /**
     * The first call asks ORMLite for the DAO and stores it in mHelper; later calls return that
     * same object. Every getter below follows this pattern with its own field. The migration code
     * uses this covers DAO for raw SQL on other tables as well.
     */
    public RuntimeExceptionDao<Cover, Integer> getCoversDao() {
        if (mHelper.mCoversDao == null) {
            mHelper.mCoversDao = mHelper.getRuntimeExceptionDao(Cover.class);
        }
        
        return mHelper.mCoversDao;
    }

    /**
     * Used by the version-9 migration block, including for a statement that alters covers.
     */
    public RuntimeExceptionDao<Category, Integer> getCategoriesDao() {
        if (mHelper.mCategoriesDao == null) {
            mHelper.mCategoriesDao = mHelper.getRuntimeExceptionDao(Category.class);
        }

        return mHelper.mCategoriesDao;
    }

    public RuntimeExceptionDao<SubscriptionType, Integer> getSubscriptionTypesDao() {
        if (mHelper.mSubscriptionTypesDao == null) {
            mHelper.mSubscriptionTypesDao = mHelper.getRuntimeExceptionDao(SubscriptionType.class);
        }

        return mHelper.mSubscriptionTypesDao;
    }

    public RuntimeExceptionDao<CategoryId, Integer> getCategoryIdsDao() {
        if (mHelper.mCategoryIdsDao == null) {
            mHelper.mCategoryIdsDao = mHelper.getRuntimeExceptionDao(CategoryId.class);
        }

        return mHelper.mCategoryIdsDao;
    }

    public RuntimeExceptionDao<SpecialInterest, Integer> getSpecialInterestsDao() {
        if (mHelper.mSpecialInterestsDao == null) {
            mHelper.mSpecialInterestsDao = mHelper.getRuntimeExceptionDao(SpecialInterest.class);
        }

        return mHelper.mSpecialInterestsDao;
    }

    public RuntimeExceptionDao<Subscription, Integer> getSubscriptionsDao() {
        if (mHelper.mSubscriptionsDao == null) {
            mHelper.mSubscriptionsDao = mHelper.getRuntimeExceptionDao(Subscription.class);
        }

        return mHelper.mSubscriptionsDao;
    }

    public RuntimeExceptionDao<Profile, Integer> getProfileDao() {
        if (mHelper.mProfileDao == null) {
            mHelper.mProfileDao = mHelper.getRuntimeExceptionDao(Profile.class);
        }

        return mHelper.mProfileDao;
    }

    public RuntimeExceptionDao<Bookmark, Integer> getBookmarksDao() {
        if (mHelper.mBookmarksDao == null) {
            mHelper.mBookmarksDao = mHelper.getRuntimeExceptionDao(Bookmark.class);
        }

        return mHelper.mBookmarksDao;
    }

    /**
     * Used by the migration blocks for versions 8 and 10 to add columns to editions.
     */
    public RuntimeExceptionDao<Edition, Integer> getEditionsDao() {
        if (mHelper.mEditionsDao == null) {
            mHelper.mEditionsDao = mHelper.getRuntimeExceptionDao(Edition.class);
        }

        return mHelper.mEditionsDao;
    }

    /**
     * Used by the version-10 migration block to add the PDF columns to pages.
     */
    public RuntimeExceptionDao<Page, Integer> getPagesDao() {
        if (mHelper.mPagesDao == null) {
            mHelper.mPagesDao = mHelper.getRuntimeExceptionDao(Page.class);
        }

        return mHelper.mPagesDao;
    }

    /**
     * Used by the version-8 block and by tryAddEditionIdColumnToWidgetTable to alter the widgets
     * table.
     */
    public RuntimeExceptionDao<Widget, Integer> getWidgetsDao() {
        if (mHelper.mWidgetsDao == null) {
            mHelper.mWidgetsDao = mHelper.getRuntimeExceptionDao(Widget.class);
        }

        return mHelper.mWidgetsDao;
    }

    public RuntimeExceptionDao<WidgetControl, Integer> getWidgetControlsDao() {
        if (mHelper.mWidgetControlsDao == null) {
            mHelper.mWidgetControlsDao = mHelper.getRuntimeExceptionDao(WidgetControl.class);
        }

        return mHelper.mWidgetControlsDao;
    }

    public RuntimeExceptionDao<ExternalLink, Integer> getExternalLinksDao() {
        if (mHelper.mExternalLinksDao == null) {
            mHelper.mExternalLinksDao = mHelper.getRuntimeExceptionDao(ExternalLink.class);
        }

        return mHelper.mExternalLinksDao;
    }

    public RuntimeExceptionDao<PromotionElement, Integer> getPromotionElementsDao() {
        if (mHelper.mPromotionElementsDao == null) {
            mHelper.mPromotionElementsDao = mHelper.getRuntimeExceptionDao(PromotionElement.class);
        }

        return mHelper.mPromotionElementsDao;
    }

    public RuntimeExceptionDao<CategoryCoverRelation, Integer> getCategoryCoverRelationsDao() {
        if (mHelper.mCategoryCoverRelationsDao == null) {
            mHelper.mCategoryCoverRelationsDao = mHelper.getRuntimeExceptionDao(CategoryCoverRelation.class);
        }

        return mHelper.mCategoryCoverRelationsDao;
    }

    public RuntimeExceptionDao<WidgetDataHolder, Integer> getWidgetDataHoldersDao() {
        if (mHelper.mWidgetDataHoldersDao == null) {
            mHelper.mWidgetDataHoldersDao = mHelper.getRuntimeExceptionDao(WidgetDataHolder.class);
        }

        return mHelper.mWidgetDataHoldersDao;
    }

    public RuntimeExceptionDao<SharedWidgetData, Integer> getSharedWidgetDatasDao() {
        if (mHelper.mSharedWidgetDatasDao == null) {
            mHelper.mSharedWidgetDatasDao = mHelper.getRuntimeExceptionDao(SharedWidgetData.class);
        }

        return mHelper.mSharedWidgetDatasDao;
    }

    public RuntimeExceptionDao<SpecificWidgetData, Integer> getSpecificWidgetDatasDao() {
        if (mHelper.mSpecificWidgetDatasDao == null) {
            mHelper.mSpecificWidgetDatasDao = mHelper.getRuntimeExceptionDao(SpecificWidgetData.class);
        }

        return mHelper.mSpecificWidgetDatasDao;
    }

    public RuntimeExceptionDao<CategoryCategorySelectionRelation, Integer> getCategoryCategorySelectionRelationsDao() {
        if (mHelper.mCategoryCategorySelectionRelationsDao == null) {
            mHelper.mCategoryCategorySelectionRelationsDao = mHelper.getRuntimeExceptionDao(CategoryCategorySelectionRelation.class);
        }

        return mHelper.mCategoryCategorySelectionRelationsDao;
    }

    /**
     * deleteAllCategorySelectionsExcept builds its delete statement from this DAO.
     */
    public RuntimeExceptionDao<CategorySelection, Integer> getCategorySelectionsDao() {
        if (mHelper.mCategorySelectionsDao == null) {
            mHelper.mCategorySelectionsDao = mHelper.getRuntimeExceptionDao(CategorySelection.class);
        }

        return mHelper.mCategorySelectionsDao;
    }

    public RuntimeExceptionDao<Topic, Integer> getTopicsDao() {
        if (mHelper.mTopicsDao == null) {
            mHelper.mTopicsDao = mHelper.getRuntimeExceptionDao(Topic.class);
        }

        return mHelper.mTopicsDao;
    }

    public RuntimeExceptionDao<TopicSettings, Integer> getTopicSettingsDao() {
        if (mHelper.mTopicSettingsDao == null) {
            mHelper.mTopicSettingsDao = mHelper.getRuntimeExceptionDao(TopicSettings.class);
        }

        return mHelper.mTopicSettingsDao;
    }

    public RuntimeExceptionDao<TopicsPerPageSetting, Integer> getTopicsPerPageSettingsDao() {
        if (mHelper.mTopicsPerPageSettingsDao == null) {
            mHelper.mTopicsPerPageSettingsDao = mHelper.getRuntimeExceptionDao(TopicsPerPageSetting.class);
        }

        return mHelper.mTopicsPerPageSettingsDao;
    }

    public RuntimeExceptionDao<Shop, Integer> getShopsDao() {
        if (mHelper.mShopsDao == null) {
            mHelper.mShopsDao = mHelper.getRuntimeExceptionDao(Shop.class);
        }

        return mHelper.mShopsDao;
    }

    public RuntimeExceptionDao<Article, Integer> getArticlesDao() {
        if (mHelper.mArticlesDao == null) {
            mHelper.mArticlesDao = mHelper.getRuntimeExceptionDao(Article.class);
        }

        return mHelper.mArticlesDao;
    }

    public RuntimeExceptionDao<Section, Integer> getSectionsDao() {
        if (mHelper.mSectionsDao == null) {
            mHelper.mSectionsDao = mHelper.getRuntimeExceptionDao(Section.class);
        }

        return mHelper.mSectionsDao;
    }

    public RuntimeExceptionDao<Place, Integer> getPlacesDao() {
        if (mHelper.mPlacesDao == null) {
            mHelper.mPlacesDao = mHelper.getRuntimeExceptionDao(Place.class);
        }

        return mHelper.mPlacesDao;
    }

    /**
     * Declared as a non-static inner class so its migration methods can call the outer DAO
     * getters, which fill this helper's own fields.
     */
    private class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {

        /**
         * Each field caches one DAO and stays null until the matching DatabaseAdapter getter is
         * first called; the outer class can assign them despite being private because the helper
         * is nested in it.
         */
        private RuntimeExceptionDao <Cover, Integer> mCoversDao = null;
        private RuntimeExceptionDao <Category, Integer> mCategoriesDao = null;
        private RuntimeExceptionDao <SubscriptionType, Integer> mSubscriptionTypesDao = null;
        private RuntimeExceptionDao <CategoryId, Integer> mCategoryIdsDao = null;
        private RuntimeExceptionDao <SpecialInterest, Integer> mSpecialInterestsDao = null;
        private RuntimeExceptionDao <Subscription, Integer> mSubscriptionsDao = null;
        private RuntimeExceptionDao <Profile, Integer> mProfileDao = null;
        private RuntimeExceptionDao <Bookmark, Integer> mBookmarksDao = null;
        private RuntimeExceptionDao <Edition, Integer> mEditionsDao = null;
        private RuntimeExceptionDao <Page, Integer> mPagesDao = null;
        private RuntimeExceptionDao <Widget, Integer> mWidgetsDao = null;
        private RuntimeExceptionDao <WidgetControl, Integer> mWidgetControlsDao = null;
        private RuntimeExceptionDao<ExternalLink, Integer> mExternalLinksDao = null;
        private RuntimeExceptionDao<PromotionElement, Integer> mPromotionElementsDao = null;
        private RuntimeExceptionDao<CategoryCoverRelation, Integer> mCategoryCoverRelationsDao = null;
        private RuntimeExceptionDao<WidgetDataHolder, Integer> mWidgetDataHoldersDao = null;
        private RuntimeExceptionDao<SharedWidgetData, Integer> mSharedWidgetDatasDao = null;
        private RuntimeExceptionDao<SpecificWidgetData, Integer> mSpecificWidgetDatasDao = null;
        private RuntimeExceptionDao<CategorySelection, Integer> mCategorySelectionsDao = null;
        private RuntimeExceptionDao<CategoryCategorySelectionRelation, Integer> mCategoryCategorySelectionRelationsDao = null;
        private RuntimeExceptionDao<Topic, Integer> mTopicsDao = null;
        private RuntimeExceptionDao<TopicSettings, Integer> mTopicSettingsDao = null;
        private RuntimeExceptionDao<TopicsPerPageSetting, Integer> mTopicsPerPageSettingsDao = null;
        private RuntimeExceptionDao<Shop, Integer> mShopsDao = null;
        private RuntimeExceptionDao<Article, Integer> mArticlesDao = null;
        private RuntimeExceptionDao<Section, Integer> mSectionsDao = null;
        private RuntimeExceptionDao<Place, Integer> mPlacesDao = null;

        /**
         * Passes the raw resource id of ORMLite's table configuration file, which
         * OrmLiteSqliteOpenHelper loads to describe the model tables.
         */
        public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version, R.raw.ormlite_config);
        }

        /**
         * Runs only when no database file exists yet, and onUpgrade is then skipped, so it must
         * create the full current schema of 27 tables; a new model class has to be added both here
         * and as a new block in handleDatabaseUpgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                TableUtils.createTable(connectionSource, Cover.class);
                TableUtils.createTable(connectionSource, Category.class);
                TableUtils.createTable(connectionSource, SubscriptionType.class);
                TableUtils.createTable(connectionSource, CategoryId.class);
                TableUtils.createTable(connectionSource, SpecialInterest.class);
                TableUtils.createTable(connectionSource, Subscription.class);
                TableUtils.createTable(connectionSource, Profile.class);
                TableUtils.createTable(connectionSource, Bookmark.class);
                TableUtils.createTable(connectionSource, Edition.class);
                TableUtils.createTable(connectionSource, Page.class);
                TableUtils.createTable(connectionSource, Widget.class);
                TableUtils.createTable(connectionSource, WidgetControl.class);
                TableUtils.createTable(connectionSource, ExternalLink.class);
                TableUtils.createTable(connectionSource, PromotionElement.class);
                TableUtils.createTable(connectionSource, CategoryCoverRelation.class);
                TableUtils.createTable(connectionSource, WidgetDataHolder.class);
                TableUtils.createTable(connectionSource, SharedWidgetData.class);
                TableUtils.createTable(connectionSource, SpecificWidgetData.class);
                TableUtils.createTable(connectionSource, CategorySelection.class);
                TableUtils.createTable(connectionSource, CategoryCategorySelectionRelation.class);
                TableUtils.createTable(connectionSource, Topic.class);
                TableUtils.createTable(connectionSource, TopicSettings.class);
                TableUtils.createTable(connectionSource, TopicsPerPageSetting.class);
                TableUtils.createTable(connectionSource, Shop.class);
                TableUtils.createTable(connectionSource, Article.class);
                TableUtils.createTable(connectionSource, Section.class);
                TableUtils.createTable(connectionSource, Place.class);
            } catch (SQLException e) {
                Log.e(LOG_TAG, ":: onCreate ::" + e.getMessage(), e);
            }
        }

        /**
         * Only oldVersion drives the migration; newVersion is used just for the log line, and the
         * blocks always bring the schema up to DATABASE_VERSION.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            Log.i(LOG_TAG, "upgrading database from " + oldVersion + " to " + newVersion);

            tryHandleDatabaseUpgrade(connectionSource, oldVersion);
        }

        /**
         * Rethrowing as an unchecked exception makes the open fail; SQLiteOpenHelper runs
         * onUpgrade in a transaction and stores the new version only on success, so the stored
         * version stays unchanged and the next open retries the upgrade.
         */
        private void tryHandleDatabaseUpgrade(ConnectionSource connectionSource, int oldVersion) {
            try {
                handleDatabaseUpgrade(connectionSource, oldVersion);
            } catch (SQLException e) {
                Log.e(LOG_TAG, ":: tryHandleDatabaseUpgrade ::", e);
                throw new RuntimeException(e);
            }
        }

        /**
         * Each block applies the changes of one schema version, and the "<" tests make them
         * cumulative and ordered. For example, a version-3 database runs the blocks for 4, 6, 7,
         * 8, 9, 10, 11, 13, 14 and 15, but skips the 5 block (needs oldVersion above 3) and the 12
         * block (needs above 6). The order matters because later blocks alter tables that earlier
         * ones create.
         */
        private void handleDatabaseUpgrade(ConnectionSource connectionSource, int oldVersion) throws SQLException {
            if (oldVersion < 2) {
                TableUtils.createTable(connectionSource, Subscription.class);

                // executeRaw runs the statement as written, so which DAO issues it has no effect
                // on the table it changes.
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN edition_json_url VARCHAR;");
            }

            if (oldVersion < 4) {
                TableUtils.createTable(connectionSource, PromotionElement.class);

                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN promotion_element_id BIGINT;");
            }

            // Only a version-4 database takes this block; older databases have just created
            // promotion_elements from the current PromotionElement model in the block above.
            if (oldVersion < 5 && oldVersion > 3) {
                getCoversDao().executeRaw("ALTER TABLE promotion_elements ADD COLUMN tracking_url VARCHAR;");
                getCoversDao().executeRaw("ALTER TABLE promotion_elements ADD COLUMN display_mode VARCHAR;");
                getCoversDao().executeRaw("ALTER TABLE promotion_elements ADD COLUMN background_color VARCHAR;");
            }

            if (oldVersion < 6) {
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN last_opened_date DATE;");
            }

            if (oldVersion < 7) {
                TableUtils.createTable(connectionSource, CategoryCoverRelation.class);

                // Goes through the covers DAO although it alters the profile table.
                getCoversDao().executeRaw("ALTER TABLE profile ADD COLUMN earliest_publish_date DATE;");
            }

            // Creates the three widget-data tables and adds the columns that link widgets and
            // editions to the new data.
            if (oldVersion < 8) {
                TableUtils.createTable(connectionSource, WidgetDataHolder.class);
                TableUtils.createTable(connectionSource, SharedWidgetData.class);
                TableUtils.createTable(connectionSource, SpecificWidgetData.class);

                getWidgetsDao().executeRaw("ALTER TABLE widgets ADD COLUMN data_holder_id BIGINT;");

                getEditionsDao().executeRaw("ALTER TABLE editions ADD COLUMN is_text_mode_enabled BOOL;");
            }

            if (oldVersion < 9) {
                // Takes the table name from Category.DB_TABLE_NAME, while the other statements
                // spell their table names out.
                getCategoriesDao().executeRaw("ALTER TABLE " + Category.DB_TABLE_NAME + " ADD COLUMN parent_id BIGINT;");
                getCategoriesDao().executeRaw("ALTER TABLE " + Category.DB_TABLE_NAME + " ADD COLUMN image_url VARCHAR;");
                getCategoriesDao().executeRaw("ALTER TABLE " + Category.DB_TABLE_NAME + " ADD COLUMN topic_id BIGINT;");

                // Issued through the categories DAO but targets the covers table.
                getCategoriesDao().executeRaw("ALTER TABLE covers ADD COLUMN published_at_as_string VARCHAR;");

                getCategoriesDao().executeRaw("ALTER TABLE covers ADD COLUMN shop_id BIGINT;");

                // These six tables exist only from version 9 on, so a database older than 9 gets
                // them here.
                TableUtils.createTable(connectionSource, CategorySelection.class);
                TableUtils.createTable(connectionSource, CategoryCategorySelectionRelation.class);
                TableUtils.createTable(connectionSource, Topic.class);
                TableUtils.createTable(connectionSource, TopicSettings.class);
                TableUtils.createTable(connectionSource, TopicsPerPageSetting.class);
                TableUtils.createTable(connectionSource, Shop.class);
            }

            if (oldVersion < 10) {
                getEditionsDao().executeRaw("ALTER TABLE editions ADD COLUMN is_pdf_supported BOOL;");

                getPagesDao().executeRaw("ALTER TABLE pages ADD COLUMN is_pdf_supported BOOL;");
                getPagesDao().executeRaw("ALTER TABLE pages ADD COLUMN pdf_url VARCHAR;");
            }

            if (oldVersion < 11) {
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN language VARCHAR;");
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN pdf_url VARCHAR;");

                // Goes through a helper that only logs on failure, so the migration continues even
                // when widgets already has an edition_id column.
                tryAddEditionIdColumnToWidgetTable();
            }

            // Runs only for stored versions 7 through 11. Delete failures are logged and do not
            // stop the migration. The table creation that follows does nothing when
            // category_cover_relations already exists.
            if (oldVersion < 12 && oldVersion > 6) {
                // Keeps the one row whose internal_id equals the current selection id from
                // PreferencesHelper; with rows 1, 2 and 5 and a current id of 2, rows 1 and 5 are
                // deleted.
                tryDeleteAllCategorySelectionsExcept(PreferencesHelper.getCurrentCategorySelectionId());

                TableUtils.createTableIfNotExists(connectionSource, CategoryCoverRelation.class);
            }

            if (oldVersion < 13) {
                getCoversDao().executeRaw("ALTER TABLE covers ADD COLUMN is_landscape_single_page BOOL;");
            }

            // Place is a table from version 14.
            if (oldVersion < 14) {
                TableUtils.createTable(connectionSource, Place.class);
            }

            // Article and Section are the version-15 tables, and 15 is DATABASE_VERSION; a further
            // schema change needs a new block below this one and a raised DATABASE_VERSION.
            if (oldVersion < 15) {
                TableUtils.createTable(connectionSource, Article.class);
                TableUtils.createTable(connectionSource, Section.class);
            }

            // Runs after every upgrade whatever the old version was. It relies on covers having
            // the edition_json_url column, which onCreate or the version-2 block provides.
            removeEditionJsonUrlFromCovers();
        }

        /**
         * Catches every Exception, not only SQLException, and logs it as a warning.
         */
        private void tryAddEditionIdColumnToWidgetTable() {

            try {
                getWidgetsDao().executeRaw("ALTER TABLE widgets ADD COLUMN edition_id BIGINT;");
            } catch (Exception e) {
                Log.w(LOG_TAG, " :: tryAddEditionIdColumnToWidgetTable :: " + e.getMessage());
            }
        }

        /**
         * Catches SQLException and logs it, so a failed delete does not abort the upgrade that
         * calls it.
         */
        public void tryDeleteAllCategorySelectionsExcept(long exceptionalId) {
            try {
                deleteAllCategorySelectionsExcept(exceptionalId);
            } catch (SQLException e) {
                Log.e(LOG_TAG, ":: tryDeleteAllCategorySelectionsExcept ::", e);
            }
        }

        /**
         * Builds a DELETE on the category selections table with the condition NOT (internal_id =
         * exceptionalId). In SQL a row with a NULL internal_id makes that condition NULL, so such
         * a row is kept.
         */
        private void deleteAllCategorySelectionsExcept(long exceptionalId) throws SQLException {
            DeleteBuilder<CategorySelection, Integer> categorySelectionDeleteBuilder = getCategorySelectionsDao().deleteBuilder();
            Where<CategorySelection, Integer> where = categorySelectionDeleteBuilder.where();
            where.not().eq("internal_id", exceptionalId);

            categorySelectionDeleteBuilder.delete();
        }

        /**
         * Selects the covers whose edition_json_url is not the empty string. Under SQL comparison
         * rules, rows already NULL do not match, so later runs find only rows that received a
         * value again.
         */
        private void removeEditionJsonUrlFromCovers() throws SQLException {
            final RuntimeExceptionDao<Cover, Integer> coversDao = getCoversDao();
            QueryBuilder<Cover, Integer> coversQB = coversDao.queryBuilder();
            coversQB.where().not().eq("edition_json_url", "");
            final List<Cover> covers = coversQB.query();
            // callBatchTasks groups all the updates into one ORMLite batch instead of committing
            // each row separately.
            coversDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Cover cover : covers) {
                        // Setting the field to null makes update write NULL, which excludes the
                        // row from this query the next time it runs.
                        cover.mEditionJsonUrl = null;
                        coversDao.update(cover);
                    }
                    return null;
                }
            });
        }

    }

    /**
     * The file name the helper opens; a different name would point at a fresh file and lead to
     * onCreate instead of onUpgrade.
     */
    private static final String DATABASE_NAME = "pressmatrix_v2.db";

    /**
     * Must equal the highest version handled in handleDatabaseUpgrade; raising it makes the next
     * open call onUpgrade with the version stored in the file.
     */
    private static final int DATABASE_VERSION = 15;
}
