/*
 * Represents one subscription that Gson parses from JSON and ORMLite saves in the subscription
 * table. The HAL _links object is not a database column, so initUrlsFromJsonHalLinks copies its
 * self and cancellation URLs into persisted fields. It has to run on a freshly parsed instance,
 * before saving, for those columns to be filled.
 */
package com.zaltafen.pmx_client.models.user;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.models.hal.links.SubscriptionLinks;

import java.util.Date;

@DatabaseTable(tableName = Subscription.DB_TABLE_NAME)
public class Subscription implements HasId<Long> {
    public static final String LOG_TAG = Subscription.class.getSimpleName();

    public static final String DB_TABLE_NAME = "subscription";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_SUBSCRIPTION_TYPE_ID = "subscription_type_id";
    public static final String DB_COLUMN_IS_CANCELLED = "is_cancelled";
    public static final String DB_COLUMN_FROM = "from";
    public static final String DB_COLUMN_TO = "to";
    public static final String DB_COLUMN_STORE_TYPE = "store_type";
    public static final String DB_COLUMN_CANCELLATION_URL = "cancellation_url";
    public static final String DB_COLUMN_SELF_URL = "self_url";

    public static final int STORE_TYPE_GOOGLE = 0;
    public static final int STORE_TYPE_AMAZON = 1;
    public static final int STORE_TYPE_OTHER = 2;

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;

    @SerializedName("subscription_type_id")
    @DatabaseField(columnName = DB_COLUMN_SUBSCRIPTION_TYPE_ID)
    public long mSubscriptionTypeId;

    @SerializedName("cancelled")
    @DatabaseField(columnName = DB_COLUMN_IS_CANCELLED)
    public boolean mIsCancelled;

    @SerializedName("from")
    @DatabaseField(columnName = DB_COLUMN_FROM)
    public Date mFrom;

    @SerializedName("to")
    @DatabaseField(columnName = DB_COLUMN_TO)
    public Date mTo;

    /**
     * Only set by JSON parsing. An instance loaded from the database has it null, so calling
     * initUrlsFromJsonHalLinks on such an instance throws.
     */
    @SerializedName("_links")
    private SubscriptionLinks mLinks;

    @DatabaseField(columnName = DB_COLUMN_STORE_TYPE)
    public int mStoreType;

    @DatabaseField(columnName = DB_COLUMN_CANCELLATION_URL)
    public String mCancellationUrl;

    @DatabaseField(columnName = DB_COLUMN_SELF_URL)
    public String mSelfUrl;

    @Override
    public Long getId() {
        return mId;
    }

    /**
     * A missing _links object aborts with LinkNotInJsonException before anything is written. After
     * that each URL is read on its own: if the self link is missing, it is logged and the
     * cancellation URL is still read. A missing URL leaves its field at its previous value.
     */
    public void initUrlsFromJsonHalLinks() throws LinkNotInJsonException{
        checkLinks();
        tryInitSelfUrl();
        tryCancellationUrl();
    }

    private void tryInitSelfUrl(){
        try{
            mSelfUrl = mLinks.getSelfUrl();
        } catch(LinkNotInJsonException exc){
            Log.e(LOG_TAG, ":: tryInitSelfUrl ::", exc);
        }
    }

    private void tryCancellationUrl(){
        try{
            mCancellationUrl = mLinks.getCancellationUrl();
        } catch(LinkNotInJsonException exc){
            Log.e(LOG_TAG, ":: tryCancellationUrl ::", exc);
        }
    }

    private void checkLinks() throws LinkNotInJsonException{
        if(mLinks == null)
            throw new LinkNotInJsonException("subscription.mLinks");
    }

}
