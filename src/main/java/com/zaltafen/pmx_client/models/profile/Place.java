/*
 * Maps a place record, with a name, coordinates, a radius, a leave message and a leave action URL,
 * between JSON (through Gson), the ORMLite "places" table and Android parcels. Gson and ORMLite
 * both build instances through the no-arg constructor and then fill the annotated fields. The
 * parcel constructor and writeToParcel must move the same fields in the same order.
 */
package com.zaltafen.pmx_client.models.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasId;

@DatabaseTable(tableName = Place.DB_TABLE_NAME)
public class Place implements HasId<Long>, Parcelable {
    public static final String DB_TABLE_NAME = "places";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_LATITUDE = "latitude";
    public static final String DB_COLUMN_LONGITUDE = "longitude";
    public static final String DB_COLUMN_LEAVE_ACTION_URL = "leave_action_url";
    public static final String DB_COLUMN_LEAVE_MESSAGE = "leave_message";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_RADIUS = "radius";

    @SerializedName("id") @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    @SerializedName("name") @DatabaseField(columnName = DB_COLUMN_NAME)
    public String mName;
    @SerializedName("lat") @DatabaseField(columnName = DB_COLUMN_LATITUDE)
    public double mLatitude;
    @SerializedName("lng") @DatabaseField(columnName = DB_COLUMN_LONGITUDE)
    public double mLongitude;
    @SerializedName("message") @DatabaseField(columnName = DB_COLUMN_LEAVE_MESSAGE)
    public String mLeaveMessage;
    @SerializedName("action_url") @DatabaseField(columnName = DB_COLUMN_LEAVE_ACTION_URL)
    public String mLeaveActionUrl;
    /**
     * Gson and ORMLite both start from the no-arg constructor, so 250 stays whenever the JSON or
     * row gives no radius; the parcel constructor always overwrites it.
     */
    @SerializedName("radius") @DatabaseField(columnName = DB_COLUMN_RADIUS)
    public int mRadius = 250;

    public Place() {
        //ORMLite needs a no-arg constructor
    }

    /**
     * Autoboxes the primitive primary key, so the result is never null; an unset id comes back as
     * 0.
     */
    @Override
    public Long getId() {
        return mId;
    }

    /**
     * Reads in exactly the order writeToParcel writes, with the radius between the coordinates and
     * the message. Reordering one side alone would shift every later value, for example feeding
     * the radius bytes into the message string.
     */
    protected Place(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mRadius = in.readInt();
        mLeaveMessage = in.readString();
        mLeaveActionUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(mRadius);
        dest.writeString(mLeaveMessage);
        dest.writeString(mLeaveActionUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild a Place, or an array of them, from a
     * parcel.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
