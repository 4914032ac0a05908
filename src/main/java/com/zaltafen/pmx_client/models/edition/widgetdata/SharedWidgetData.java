package com.zaltafen.pmx_client.models.edition.widgetdata;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Model for the shared data model
 */
@DatabaseTable(tableName = SharedWidgetData.DB_TABLE_NAME)
public class SharedWidgetData {

    ///////////// Attributes
    /** The name of the edition_id property in database */
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    @DatabaseField(columnName = DB_COLUMN_EDITION_ID)
    @SerializedName(DB_COLUMN_EDITION_ID)
    public long mEditionId;

    /** The name of the page_id property in the database */
    public static final String DB_COLUMN_PAGE_ID = "page_id";
    @DatabaseField(columnName = DB_COLUMN_PAGE_ID)
    @SerializedName(DB_COLUMN_PAGE_ID)
    public long mPageId;

    /** The name of the page_number property in the database */
    public static final String DB_COLUMN_PAGE_NUMBER = "page_number";
    @DatabaseField(columnName = DB_COLUMN_PAGE_NUMBER)
    @SerializedName(DB_COLUMN_PAGE_NUMBER)
    public int mPageNumber;
    ///////////// -- End attributes

    ///////////// Database table and column definition
    /** Name of the table in the database */
    public static final String DB_TABLE_NAME = "shared_widget_datas";

    /** The name of the widget attributed to the object */
    public static final String DB_COLUMN_WIDGET_ID = "widget_id";
    @DatabaseField(columnName = DB_COLUMN_WIDGET_ID, id = true)
    public long mWidgetId;
    ///////////// -- End database table and column definition


    /**
     * Checks if the class expected data were loaded from JSON
     *
     * @return if the data were loaded or not
     */
    public boolean hasData(){

        return mEditionId != 0 || mPageId != 0 || mPageNumber != 0;

    }
}
