package com.zaltafen.pmx_client.models.edition.widgetdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Model for the specific data model
 */
@DatabaseTable(tableName = SpecificWidgetData.DB_TABLE_NAME)
public class SpecificWidgetData {

    /** Name of the table containing the specific data */
    public static final String DB_TABLE_NAME = "specific_widget_datas";

    /** The name of the widget attributed to the object */
    public static final String DB_COLUMN_WIDGET_ID = "widget_id";
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, id = true)
    public long mWidgetId;


    /**
     * Checks if the class expected data were loaded from JSON
     *
     * @return if the data were loaded or not
     */
    public boolean hasData(){

        // No data for now
        return false;

    }

}
