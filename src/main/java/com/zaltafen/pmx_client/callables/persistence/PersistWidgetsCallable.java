/*
 * Persists a page's widgets through the shared base callable. For each widget it stores the page
 * id, then writes its shared data, specific data and data holder, each only when that part has
 * data. Next it saves the widget's controls, then the widget row. Stale rows are looked up only
 * among the page's stored widgets. Deleting one also removes its three data rows. A stored widget
 * is current only if its content also matches the incoming one.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.SpecificWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;

import java.util.List;

public class PersistWidgetsCallable extends BasePersistDataCallable<Widget> {

    private static final String LOG_TAG = PersistWidgetsCallable.class.getSimpleName();

    /**
     * Page these widgets belong to; used to stamp each widget and to scope stale-row lookup.
     */
    private long mPageId;

    public PersistWidgetsCallable(List<Widget> widgets, long pageId) {
        super(widgets);
        mPageId = pageId;
    }

    @Override
    protected RuntimeExceptionDao<Widget, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getWidgetsDao();
    }

    /**
     * The related data and controls are written before the widget row, keyed by widget.mId. Errors
     * in those steps are caught, so the widget row is still saved.
     */
    @Override
    protected void createOrUpdateData(Widget widget) {
        // Set the property with the page id
        widget.setPageId(mPageId);

        tryPersistWidgetData(widget);
        persistWidgetControls(widget);

        super.createOrUpdateData(widget);
    }

    /**
     * A DataNotInJsonException from the holder means the widget has no data at all, and none of
     * its three data rows are written.
     */
    private void tryPersistWidgetData(Widget widget) {
        try {
            persistWidgetData(widget);
        } catch (DataNotInJsonException e) {
            // No widget data to store in the db
        }
    }

    private void persistWidgetData(Widget widget) throws DataNotInJsonException {
        WidgetDataHolder widgetDataHolder = widget.getDataHolder();
        long widgetId = widget.mId;

        tryPersistSharedWidgetData(widgetDataHolder, widgetId);
        tryPersistSpecificWidgetData(widgetDataHolder, widgetId);

        // Shared and specific data are each guarded on their own, so one missing part does not
        // block the other. The holder row is written after both.
        persistWidgetDataHolder(widgetDataHolder, widgetId);
    }

    private void tryPersistSharedWidgetData(WidgetDataHolder widgetDataHolder, long widgetId) {
        try {
            persistSharedWidgetData(widgetDataHolder, widgetId);
        } catch (DataNotInJsonException e) {
            // No shared data to store in the db
        }
    }

    /**
     * getSharedData throws when the part is absent. When it exists but hasData() is false, nothing
     * is written and the widget id is not set.
     */
    private void persistSharedWidgetData(WidgetDataHolder widgetDataHolder, long widgetId) throws DataNotInJsonException {
        SharedWidgetData sharedWidgetData = widgetDataHolder.getSharedData();

        if (sharedWidgetData.hasData()) {
            // Set the widget id
            sharedWidgetData.mWidgetId = widgetId;

            DatabaseHelper.createOrUpdateSharedWidgetData(sharedWidgetData);
        }
    }

    private void tryPersistSpecificWidgetData(WidgetDataHolder widgetDataHolder, long widgetId) {
        try {
            persistSpecificWidgetData(widgetDataHolder, widgetId);
        } catch (DataNotInJsonException e) {
            // No specific data to store in the db
        }
    }

    private void persistSpecificWidgetData(WidgetDataHolder widgetDataHolder, long widgetId) throws DataNotInJsonException {
        SpecificWidgetData specificWidgetData = widgetDataHolder.getSpecificData();

        if (specificWidgetData.hasData()) {
            // Set the widget id
            specificWidgetData.mWidgetId = widgetId;

            DatabaseHelper.createOrUpdateSpecificWidgetData(specificWidgetData);
        }
    }

    /**
     * This step has no exception guard. It writes the holder only when it reports data, after
     * stamping it with the widget id.
     */
    private void persistWidgetDataHolder(WidgetDataHolder widgetDataHolder, long widgetId) {
        if (widgetDataHolder.hasData()) {
            // Set the widget id
            widgetDataHolder.mWidgetId = widgetId;

            DatabaseHelper.createOrUpdateWidgetDataHolder(widgetDataHolder);
        }
    }

    /**
     * All exceptions are caught here, so a failed control batch is only logged and does not stop
     * the widget save.
     */
    private void persistWidgetControls(Widget widget) {
        try {
            // Persist widget controls
            List<WidgetControl> widgetControls = widget.getWidgetControls();
            new PersistWidgetControlsCallable(widgetControls, widget.mId).call();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: persistWidgetControls ::" + e, e);
        }
    }

    /**
     * Only widgets of this page are compared, so saving one page never deletes another page's
     * widgets.
     */
    @Override
    protected void findOldDataObjectsAndDelete() {
        // Get the widgets of the page from the db
        List<Widget> widgetsFromDb = DatabaseHelper.getAllWidgetsOfPage(mPageId);

        super.findOldDataObjectsAndDelete(widgetsFromDb);
    }

    /**
     * The data rows are removed by widget id before the widget itself, so deleting a widget leaves
     * none of its data rows behind.
     */
    @Override
    protected void deleteDataObject(Widget widgetFromDb) {
        DatabaseHelper.deleteSharedWidgetData(widgetFromDb.mId);
        DatabaseHelper.deleteSpecificWidgetData(widgetFromDb.mId);
        DatabaseHelper.deleteWidgetDataHolder(widgetFromDb.mId);

        super.deleteDataObject(widgetFromDb);
    }

    /**
     * A content difference makes this return false for the stored widget, on top of whatever the
     * base check decides.
     */
    @Override
    protected boolean shouldKeepObjectFromDb(Widget dataObjectFromDb, Widget dataFromJson) {
        return super.shouldKeepObjectFromDb(dataObjectFromDb, dataFromJson)
                && TextUtils.equals(dataObjectFromDb.mContent, dataFromJson.mContent);
    }
}
