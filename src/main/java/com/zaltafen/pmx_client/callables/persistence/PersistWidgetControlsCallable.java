/*
 * Persists the controls of a single widget through the shared base callable. Each control is
 * stamped with the owning widget id before its row is written. Deleting stale rows only considers
 * controls already stored for that widget.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.WidgetControl;

import java.util.List;

public class PersistWidgetControlsCallable extends BasePersistDataCallable<WidgetControl> {

    /**
     * Owning widget. It sets each control's foreign key and limits which stored controls can be
     * deleted.
     */
    private final long mWidgetId;

    public PersistWidgetControlsCallable(List<WidgetControl> widgetControls, long widgetId) {
        super(widgetControls);
        mWidgetId = widgetId;
    }

    @Override
    protected RuntimeExceptionDao<WidgetControl, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getWidgetControlsDao();
    }

    /**
     * Setting the widget id here, before the base save, ensures the id is in the row that gets
     * written.
     */
    @Override
    protected void createOrUpdateData(WidgetControl widgetControl) {
        // Set the property with the widget id
        widgetControl.setWidgetId(mWidgetId);

        super.createOrUpdateData(widgetControl);
    }

    /**
     * Controls are scoped by widget, so saving one widget's controls never removes another
     * widget's controls.
     */
    @Override
    protected void findOldDataObjectsAndDelete() {
        List<WidgetControl> widgetControlsFromDb = DatabaseHelper.getWidgetControlsOfWidget(mWidgetId);

        super.findOldDataObjectsAndDelete(widgetControlsFromDb);
    }
}
