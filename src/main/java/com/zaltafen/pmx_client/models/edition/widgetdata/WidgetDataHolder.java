package com.zaltafen.pmx_client.models.edition.widgetdata;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;

/** Database model */
@DatabaseTable(tableName = WidgetDataHolder.DB_TABLE_NAME)
public class WidgetDataHolder {

    ///////////// Database tables and column definition
    /** Name of the table in the database */
    public static final String DB_TABLE_NAME = "widget_data_holders";

    /** The name of the widget attributed to the object */
    public static final String DB_COLUMN_WIDGET_ID = "widget_id";
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, id = true)
    public long mWidgetId;

    /** The name of the shared data reference column */
    public static final String DB_COLUMN_SHARED_DATA_ID = "shared_data_id";

    /** The name of the specific data reference column */
    public static final String DB_COLUMN_SPECIFIC_DATA_ID = "specific_data_id";

    ///////////// -- End database table and column definition

    @SerializedName("shared")
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = DB_COLUMN_SHARED_DATA_ID)
    private SharedWidgetData mSharedData;
    public SharedWidgetData getSharedData() throws DataNotInJsonException {
        if(mSharedData == null){
            throw new DataNotInJsonException("data.shared is null");
        }
        return mSharedData;
    }

    @SerializedName("android")
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = DB_COLUMN_SPECIFIC_DATA_ID)
    private SpecificWidgetData mSpecificData;
    public SpecificWidgetData getSpecificData() throws DataNotInJsonException {
        if(mSpecificData == null){
            throw new DataNotInJsonException("data.specific is null");
        }
        return mSpecificData;
    }

    /**
     * Checks if the class expected data were loaded from JSON
     *
     * @return if the data were loaded or not
     */
    public boolean hasData(){

        return (mSharedData != null && mSharedData.hasData()) ||
            (mSpecificData != null && mSpecificData.hasData());
    }
}
