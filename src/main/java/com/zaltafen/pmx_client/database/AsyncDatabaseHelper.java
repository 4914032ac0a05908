/*
 * Wraps calls to DatabaseHelper so that each one runs inside an AutomaticInvokerTask handed to
 * Utils.executeBackgroundTask, and no public method returns anything to its caller. Each method
 * captures its arguments in an anonymous task whose doInBackground makes one or a few
 * DatabaseHelper calls and returns their result, and that result goes back through the listener
 * given to the task's constructor. A few writes pass a null listener or use the no-argument
 * constructor, so their callers get no notice when the work is done. The class keeps no state of
 * its own, so any read-then-write sequence that must stay in order is placed inside a single task
 * rather than split across two calls. getCategoriesAsTreeNodes chains two tasks, turning the
 * loaded categories into tree nodes in a second step.
 */
package com.zaltafen.pmx_client.database;

import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.FilterParams;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.task.ConvertListToTreeNodeTask;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements multiple asynchronous calls of the {@link DatabaseHelper} as background tasks.
 */
public class AsyncDatabaseHelper {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = AsyncDatabaseHelper.class.getSimpleName();

    /**
     * The arguments are captured as final locals and read only when doInBackground runs, not at
     * call time. The Boolean that DatabaseHelper returns becomes the task result delivered to the
     * listener, so the caller must wait for the listener rather than expect an immediate answer.
     */
    public static void isPageBookmarked(final Page page, final AutomaticInvokerTaskListener<Boolean> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(listener) {
            @Override
            protected Boolean doInBackground() throws Exception {
                return DatabaseHelper.isPageBookmarked(page);
            }
        });
    }

    /**
     * Same shape as getImageWidgetsOfEdition below, but it queries the on-disk variant. Which
     * widgets count as on disk is decided entirely by DatabaseHelper; this wrapper only forwards
     * the edition id.
     */
    public static void getImageWidgetsOnDiskOfEdition(final long editionId, final AutomaticInvokerTaskListener<List<Widget>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Widget>>(listener) {
            @Override
            protected List<Widget> doInBackground() throws Exception {
                return DatabaseHelper.getImageWidgetsOnDiskOfEdition(editionId);
            }
        });
    }

    public static void getImageWidgetsOfEdition(final long editionId, final AutomaticInvokerTaskListener<List<Widget>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Widget>>(listener) {
            @Override
            protected List<Widget> doInBackground() throws Exception {
                return DatabaseHelper.getImageWidgetsOfEdition(editionId);
            }
        });
    }

    /**
     * The list comes back exactly as DatabaseHelper builds it. Nothing here sorts, copies or
     * filters it, so any page order the caller relies on is set by that query.
     */
    public static void getPagesOfEdition(final long editionId, final AutomaticInvokerTaskListener<List<Page>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Page>>(listener) {
            @Override
            protected List<Page> doInBackground() throws Exception {
                return DatabaseHelper.getPagesOfEdition(editionId);
            }
        });
    }

    public static void getBookmarksOfEdition(final long editionId, final AutomaticInvokerTaskListener<List<Bookmark>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Bookmark>>(listener) {
            @Override
            protected List<Bookmark> doInBackground() throws Exception {
                return DatabaseHelper.getBookmarksOfEdition(editionId);
            }
        });
    }

    /**
     * defaultIndex is passed through unchanged alongside the edition id. Whatever rule picks
     * between it and a stored index lives in DatabaseHelper, and this wrapper adds no fallback of
     * its own.
     */
    public static void getLastSelectedPageIndex(final long editionId, final int defaultIndex, final AutomaticInvokerTaskListener<Integer> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(listener) {
            @Override
            protected Integer doInBackground() throws Exception {
                return DatabaseHelper.getLastSelectedPageIndex(editionId, defaultIndex);
            }
        });
    }

    /**
     * Fire-and-forget: the task gets a null listener, so the caller never learns when the index
     * has been written. A getLastSelectedPageIndex issued right after may read the old value
     * unless Utils runs the two tasks in submission order.
     */
    public static void setLastSelectedPageIndex(final long editionId, final int pageIndex) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(null) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.setLastSelectedPageIndex(editionId, pageIndex);
                // Void tasks must still return something, and null is the only value of type Void.
                return null;
            }
        });
    }

    public static void getSpecialInterests(final AutomaticInvokerTaskListener<List<SpecialInterest>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<SpecialInterest>>(listener) {
            @Override
            protected List<SpecialInterest> doInBackground() throws Exception {
                return DatabaseHelper.getSpecialInterests();
            }
        });
    }

    /**
     * The listener receives the Bookmark object that DatabaseHelper.createBookmark returns for the
     * page, not the Page itself.
     */
    public static void createBookmark(final Page page, final AutomaticInvokerTaskListener<Bookmark> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Bookmark>(listener) {
            @Override
            protected Bookmark doInBackground() throws Exception {
                return DatabaseHelper.createBookmark(page);
            }
        });
    }

    /**
     * Overload keyed by Page. Java chooses between this and the Bookmark overload from the static
     * argument type at compile time, so a bare null literal as the first argument will not compile
     * because the call is ambiguous.
     */
    public static void deleteBookmark(final Page page, final AutomaticInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.deleteBookmark(page);
                return null;
            }
        });
    }

    /**
     * Overload keyed by the Bookmark record itself. It is useful when the caller already holds the
     * bookmark, for example one taken from getBookmarksOfEdition.
     */
    public static void deleteBookmark(final Bookmark bookmark, final AutomaticInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.deleteBookmark(bookmark);
                return null;
            }
        });
    }

    public static void getEdition(final long editionId, final AutomaticInvokerTaskListener<Edition> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Edition>(listener) {
            @Override
            protected Edition doInBackground() throws Exception {
                return DatabaseHelper.getEdition(editionId);
            }
        });
    }

    /**
     * Takes no edition id or page, so nothing at this level narrows the deletion. The listener is
     * the only signal that the delete has finished.
     */
    public static void deleteAllBookmarks(final AutomaticInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.deleteAllBookmarks();
                return null;
            }
        });
    }

    /**
     * The lookup is keyed by edition id, the same key that updateCoverLastOpened later reads from
     * the cover's mEditionId.
     */
    public static void getCover(final long editionId, final AutomaticInvokerTaskListener<Cover> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Cover>(listener) {
            @Override
            protected Cover doInBackground() throws Exception {
                return DatabaseHelper.getCover(editionId);
            }
        });
    }

    public static void getCategory(final long categoryId, final AutomaticInvokerTaskListener<Category> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Category>(listener) {
            @Override
            protected Category doInBackground() throws Exception {
                return DatabaseHelper.getCategory(categoryId);
            }
        });
    }

    public static void getPromotionElements(final AutomaticInvokerTaskListener<List<PromotionElement>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<PromotionElement>>(listener) {
            @Override
            protected List<PromotionElement> doInBackground() throws Exception {
                return DatabaseHelper.getPromotionElements();
            }
        });
    }

    /**
     * Convenience overload for callers that do not need completion. It forwards a null listener to
     * the two-argument version.
     */
    public static void updateCoverLastOpened(final Cover cover) {
        updateCoverLastOpened(cover, null);
    }

    public static void updateCoverLastOpened(final Cover cover, final AutomaticInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                // Only the cover's mEditionId reaches DatabaseHelper, and it is read when the task
                // runs. A null cover therefore fails inside the task rather than at the call site,
                // and an id changed after the call is still picked up.
                DatabaseHelper.updateCoverLastOpened(cover.mEditionId);
                return null;
            }
        });
    }

    public static void getCategories(final AutomaticInvokerTaskListener<List<Category>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Category>>(listener) {
            @Override
            protected List<Category> doInBackground() throws Exception {
                return DatabaseHelper.getCategories();
            }
        });
    }

    /**
     * Whether the cover is inserted or updated is decided by DatabaseHelper; the listener reports
     * no result, only that the task finished.
     */
    public static void createOrUpdateCover(final Cover cover, final AutomaticInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.createOrUpdateCover(cover);
                return null;
            }
        });
    }

    /**
     * Two tasks run in sequence. The first loads the flat category list through getCategories, and
     * when its listener fires the second task converts that list. The final listener is a
     * BaseTask.TaskListener, not an AutomaticInvokerTaskListener, because it is handed to
     * ConvertListToTreeNodeTask.
     */
    public static void getCategoriesAsTreeNodes(final BaseTask.TaskListener<List<TreeNode<Category>>> listener) {
        getCategories(new AutomaticInvokerTaskListener<List<Category>>() {
            @Override
            public void onTaskFinished(List<Category> categories) {
                // The categories from the first task are passed unchanged to the conversion task.
                // The conversion is only started from onTaskFinished, so the tree is never built
                // before the list exists.
                Utils.executeBackgroundTask(new ConvertListToTreeNodeTask<>(categories, listener));
            }
        });
    }

    public static void getCoversOfCategorySelection(final CategorySelection categorySelection, final AutomaticInvokerTaskListener<List<Cover>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Cover>>(listener) {
            @Override
            protected List<Cover> doInBackground() throws Exception {
                return DatabaseHelper.getCoversOfCategorySelection(categorySelection);
            }
        });
    }

    /**
     * The choice is made on the calling thread before any task starts. DOWNLOADED ignores
     * categorySelection, while ALL_EDITIONS, TOPICS and CATEGORY_SELECTION all send the given
     * selection to getCoversOfCategorySelection. A null filterMode makes the switch throw
     * NullPointerException straight away, and a constant not named in a case starts no task, so
     * its listener never hears back.
     */
    public static void getCovers(FilterMode filterMode, CategorySelection categorySelection, AutomaticInvokerTaskListener<List<Cover>> listener) {
        switch (filterMode) {
            case DOWNLOADED:
                getDownloadedCovers(listener);
                break;
            case ALL_EDITIONS:
            case TOPICS:
            case CATEGORY_SELECTION:
                getCoversOfCategorySelection(categorySelection, listener);
                break;
        }
    }

    /**
     * Private helper for getCovers. It returns every downloaded cover with no category filter.
     */
    private static void getDownloadedCovers(final AutomaticInvokerTaskListener<List<Cover>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Cover>>(listener) {
            @Override
            protected List<Cover> doInBackground() throws Exception {
                return DatabaseHelper.getDownloadedCovers();
            }
        });
    }

    /**
     * Unlike getCovers, the mode is tested inside the task with ==. So a null filterMode does not
     * throw here: like every mode other than DOWNLOADED, it falls through to the category-filtered
     * downloaded query using categorySelection.
     */
    public static void getDownloadedCovers(final FilterMode filterMode, final CategorySelection categorySelection, final AutomaticInvokerTaskListener<List<Cover>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Cover>>(listener) {
            @Override
            protected List<Cover> doInBackground() throws Exception {
                return filterMode == FilterMode.DOWNLOADED ? DatabaseHelper.getDownloadedCovers() : DatabaseHelper.getDownloadedCoversOfCategorySelection(categorySelection);
            }
        });
    }

    public static void getCurrentCategorySelection(final AutomaticInvokerTaskListener<CategorySelection> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<CategorySelection>(listener) {
            @Override
            protected CategorySelection doInBackground() throws Exception {
                return DatabaseHelper.getCurrentCategorySelection();
            }
        });
    }

    /**
     * Overload keyed by a stored selection id, while the next one looks a selection up from a list
     * of categories. Both hand back whatever CategorySelection DatabaseHelper finds or builds.
     */
    public static void getCategorySelection(final long categorySelectionId, final AutomaticInvokerTaskListener<CategorySelection> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<CategorySelection>(listener) {
            @Override
            protected CategorySelection doInBackground() throws Exception {
                return DatabaseHelper.getCategorySelection(categorySelectionId);
            }
        });
    }

    public static void getCategorySelection(final List<Category> categories, final AutomaticInvokerTaskListener<CategorySelection> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<CategorySelection>(listener) {
            @Override
            protected CategorySelection doInBackground() throws Exception {
                return DatabaseHelper.getCategorySelection(categories);
            }
        });
    }

    public static void isFilterSet(final AutomaticInvokerTaskListener<Boolean> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(listener) {
            @Override
            protected Boolean doInBackground() throws Exception {
                return DatabaseHelper.isFilterSet();
            }
        });
    }

    /**
     * Uses the no-argument task constructor, so no listener is attached and the caller cannot tell
     * when the update is written.
     */
    public static void updateCategorySelection(final CategorySelection categorySelection) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.updateCategorySelection(categorySelection);
                return null;
            }
        });
    }

    /**
     * Reading the current selection, setting the new filter parameters and saving it all happen
     * inside one task. Splitting them across separate calls could let another write land between
     * the read and the save. If the read yields null, setFilterParams throws inside the task.
     */
    public static void updateFilterParamsOfCurrentCategorySelection(final FilterParams filterParams, final AutomaticInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                CategorySelection categorySelection = DatabaseHelper.getCurrentCategorySelection();
                categorySelection.setFilterParams(filterParams);
                DatabaseHelper.updateCategorySelection(categorySelection);
                return null;
            }
        });
    }

    /**
     * The parameters are reset entirely within DatabaseHelper; this wrapper sends no values and
     * reports only completion.
     */
    public static void resetFilterParams(final AutomaticInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.resetFilterParams();
                return null;
            }
        });
    }

    /**
     * Like updateCategorySelection, this is a no-listener write. The cover is passed whole, so
     * DatabaseHelper sees its fields as they are when the task runs.
     */
    public static void updateCoverNotNew(final Cover cover) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                DatabaseHelper.updateCoverNotNew(cover);
                return null;
            }
        });
    }

    public static void areTopicsInDatabase(final AutomaticInvokerTaskListener<Boolean> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(listener) {
            @Override
            protected Boolean doInBackground() throws Exception {
                return DatabaseHelper.areTopicsInDatabase();
            }
        });
    }

    public static void getTopics(final AutomaticInvokerTaskListener<List<Topic>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Topic>>(listener) {
            @Override
            protected List<Topic> doInBackground() throws Exception {
                return DatabaseHelper.getTopics();
            }
        });
    }

    /**
     * The || operator short-circuits. When areCoversInDatabase returns true the topics query never
     * runs, and the result is true if either table has data.
     */
    public static void areCoversOrTopicsInDatabase(final AutomaticInvokerTaskListener<Boolean> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Boolean>(listener) {
            @Override
            protected Boolean doInBackground() throws Exception {
                return DatabaseHelper.areCoversInDatabase() || DatabaseHelper.areTopicsInDatabase();
            }
        });
    }

    public static void getFirstJPGPageUrlOfEdition(final long editionId, final AutomaticInvokerTaskListener<String> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<String>(listener) {
            @Override
            protected String doInBackground() throws Exception {
                return DatabaseHelper.getFirstJPGPageUrlOfEdition(editionId);
            }
        });
    }

    public static void getTopicSettings(final AutomaticInvokerTaskListener<TopicSettings> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<TopicSettings>(listener) {
            @Override
            protected TopicSettings doInBackground() throws Exception {
                return DatabaseHelper.getTopicSettings();
            }
        });
    }

    /**
     * The listener receives the CategorySelection that DatabaseHelper returns after taking over
     * the filter parameters, which the caller should use instead of assuming newCategorySelection
     * was changed.
     */
    public static void overtakeFilterParamsFromCurrentCategorySelection(final CategorySelection newCategorySelection, final AutomaticInvokerTaskListener<CategorySelection> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<CategorySelection>(listener) {
            @Override
            protected CategorySelection doInBackground() throws Exception {
                return DatabaseHelper.overtakeFilterParamsFromCurrentCategorySelection(newCategorySelection);
            }
        });
    }

    /**
     * The page index is set on the caller's own Edition instance before it is saved, so that
     * object is modified even though the method returns nothing. The caller's reference reflects
     * the new page once the task has run.
     */
    public static void updateEditionWithCurrentPageIndex(final Edition edition, final int pageIndex, final AutomaticInvokerTaskListener<Void> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                edition.setCurrentPage(pageIndex);
                DatabaseHelper.updateEdition(edition);
                return null;
            }
        });
    }

    public static void getAllWidgetsOfPage(final long pageId, final AutomaticInvokerTaskListener<List<Widget>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<Widget>>(listener) {
            @Override
            protected List<Widget> doInBackground() throws Exception {
                return DatabaseHelper.getAllWidgetsOfPage(pageId);
            }
        });
    }

    /**
     * The inner lists are built by two separate queries on the same task. The order is fixed:
     * index 0 holds the left page's widgets and index 1 the right page's, so the outer list always
     * has exactly two entries.
     */
    public static void getAllWidgetsOfDoublePage(final long leftPageId, final long rightPageId, final AutomaticInvokerTaskListener<List<List<Widget>>> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<List<List<Widget>>>(listener) {
            @Override
            protected List<List<Widget>> doInBackground() throws Exception {
                List<List<Widget>> result = new ArrayList<>();

                result.add(DatabaseHelper.getAllWidgetsOfPage(leftPageId));
                result.add(DatabaseHelper.getAllWidgetsOfPage(rightPageId));

                return result;
            }
        });
    }

    public static void getPage(final long pageId, final AutomaticInvokerTaskListener<Page> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Page>(listener) {
            @Override
            protected Page doInBackground() throws Exception {
                return DatabaseHelper.getPage(pageId);
            }
        });
    }

    public static void getWidget(final long widgetId, final AutomaticInvokerTaskListener<Widget> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Widget>(listener) {
            @Override
            protected Widget doInBackground() throws Exception {
                return DatabaseHelper.getWidget(widgetId);
            }
        });
    }

    /**
     * The count arrives boxed as a Long. A listener that unboxes it into a primitive must be ready
     * for whatever DatabaseHelper returns, including a null value.
     */
    public static void getTopicsCount(final AutomaticInvokerTaskListener<Long> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Long>(listener) {
            @Override
            protected Long doInBackground() throws Exception {
                return DatabaseHelper.getTopicsCount();
            }
        });
    }

}
