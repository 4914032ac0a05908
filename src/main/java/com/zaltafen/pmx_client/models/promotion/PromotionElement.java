/*
 * Models one promotion entry that Gson fills from server JSON and ORMLite stores in the
 * promotion_elements table, with each field carrying both annotations. Type, action and display
 * mode are kept as raw strings, so any value the server sends is stored as is. getType, getAction
 * and getDisplayMode turn those strings into enums on read, and the setters write the matching key
 * back. The target string is read either as a view key through getGoToViewTarget or as a
 * pipe-separated list of store URLs through getGoToAppstoreTarget. The cover getters throw
 * CoverNotFoundException when a cover is absent, and the has methods test the same condition
 * without an exception.
 */
package com.zaltafen.pmx_client.models.promotion;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.enums.promotion.DisplayMode;
import com.zaltafen.pmx_client.enums.promotion.PromotionAction;
import com.zaltafen.pmx_client.enums.promotion.PromotionGoToViewTarget;
import com.zaltafen.pmx_client.enums.promotion.PromotionType;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Utils;

@DatabaseTable(tableName = PromotionElement.DB_TABLE_NAME)
public class PromotionElement implements HasId<Long> {
    /**
     * The annotations below take their column names from these constants, so a name changed here
     * changes the table's schema.
     */
    public static final String DB_TABLE_NAME = "promotion_elements";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_POSITION = "position";
    public static final String DB_COLUMN_DISPLAY_MODE = "display_mode";
    public static final String DB_COLUMN_TYPE = "type";
    public static final String DB_COLUMN_ACTION = "action";
    public static final String DB_COLUMN_BACKGROUND_COLOR = "background_color";
    public static final String DB_COLUMN_IS_EXTERNAL = "is_external";
    public static final String DB_COLUMN_TARGET = "target";
    public static final String DB_COLUMN_TRACKING_URL = "tracking_url";
    public static final String DB_COLUMN_BANNER_PHONE_URL = "banner_phone_url";
    public static final String DB_COLUMN_BANNER_PORTRAIT_URL = "banner_portrait_url";
    public static final String DB_COLUMN_BANNER_LANDSCAPE_URL = "banner_landscape_url";
    public static final String DB_COLUMN_SOURCE_COVER_ID = "source_cover_id";
    public static final String DB_COLUMN_DESTINATION_COVER_ID = "destination_cover_id";

    /**
     * Raw values of mType; getType and setType translate between these and PromotionType.
     */
    public static final String KEY_TYPE_EDITION = "edition";
    public static final String KEY_TYPE_CATEGORY = "category";
    public static final String KEY_TYPE_BANNER = "banner";

    /**
     * Raw values of mAction; getAction and setAction map them to and from PromotionAction.
     */
    public static final String KEY_ACTION_GOTO_EDITION = "goto_edition";
    public static final String KEY_ACTION_GOTO_CATEGORY = "goto_category";
    public static final String KEY_ACTION_GOTO_APPSTORE = "goto_appstore";
    public static final String KEY_ACTION_GOTO_WEBSITE = "goto_website";
    public static final String KEY_ACTION_GOTO_VIEW = "goto_view";

    /**
     * Target strings that getGoToViewTarget maps to PromotionGoToViewTarget values.
     */
    public static final String KEY_TARGET_SUBSCRIPTIONS = "subscriptions";
    public static final String KEY_TARGET_SHARING = "sharing";
    public static final String KEY_TARGET_RATING = "rating";
    public static final String KEY_TARGET_VOUCHERS = "vouchers";
    public static final String KEY_TARGET_LOGIN = "login";

    /**
     * The server id doubles as the primary key (id = true), so ORMLite does not generate ids and
     * rows are matched by the server value.
     */
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    @SerializedName("id")
    public long mId;

    /**
     * Stored raw and read through getType, which maps unknown strings to NOT_AVAILABLE.
     */
    @DatabaseField(columnName = DB_COLUMN_TYPE)
    @SerializedName("promotion_type")
    private String mType;

    @DatabaseField(columnName = DB_COLUMN_ACTION)
    @SerializedName("action")
    private String mAction;

    @DatabaseField(columnName = DB_COLUMN_IS_EXTERNAL)
    @SerializedName("external")
    public boolean mIsExternal;

    @DatabaseField(columnName = DB_COLUMN_TARGET)
    @SerializedName("target")
    public String mTarget;

    @DatabaseField(columnName = DB_COLUMN_POSITION)
    @SerializedName("position")
    public int mPosition;

    @DatabaseField(columnName = DB_COLUMN_DISPLAY_MODE)
    @SerializedName("display_mode")
    private String mDisplayMode;

    @DatabaseField(columnName = DB_COLUMN_BACKGROUND_COLOR)
    @SerializedName("background_color")
    public String mBackgroundColor;

    @DatabaseField(columnName = DB_COLUMN_TRACKING_URL)
    @SerializedName("tracking_url")
    public String mTrackingUrl;

    @DatabaseField(columnName = DB_COLUMN_BANNER_PHONE_URL)
    @SerializedName("banner_phone")
    public String mBannerPhoneUrl;

    @DatabaseField(columnName = DB_COLUMN_BANNER_PORTRAIT_URL)
    @SerializedName("banner_portrait")
    public String mBannerPortraitUrl;

    @DatabaseField(columnName = DB_COLUMN_BANNER_LANDSCAPE_URL)
    @SerializedName("banner_landscape")
    public String mBannerLandscapeUrl;

    /**
     * foreign = true stores only the cover's id in source_cover_id, and foreignAutoRefresh makes
     * ORMLite load the full Cover when this element is read. Gson fills it from the JSON object
     * "source".
     */
    @DatabaseField(columnName = DB_COLUMN_SOURCE_COVER_ID, foreign = true, foreignAutoRefresh = true)
    @SerializedName("source")
    private Cover mSourceCover;

    /**
     * Same foreign mapping as the source cover, but Gson fills it from the JSON key "open".
     */
    @DatabaseField(columnName = DB_COLUMN_DESTINATION_COVER_ID, foreign = true, foreignAutoRefresh = true)
    @SerializedName("open")
    private Cover mDestinationCover;

    @Override
    public Long getId() {
        return mId;
    }

    /**
     * Compares mType against each key in turn and returns the first match; any other string yields
     * NOT_AVAILABLE rather than an exception.
     */
    public PromotionType getType(){
        return Utils.equals(mType, KEY_TYPE_EDITION) ? PromotionType.EDITION :
                Utils.equals(mType, KEY_TYPE_CATEGORY) ? PromotionType.CATEGORY :
                        Utils.equals(mType, KEY_TYPE_BANNER) ? PromotionType.BANNER :
                                PromotionType.NOT_AVAILABLE;
    }

    /**
     * Writes the raw key for EDITION, CATEGORY or BANNER. Any other value, such as NOT_AVAILABLE,
     * leaves mType unchanged, and a null argument throws NullPointerException because Java cannot
     * switch on a null enum.
     */
    public void setType(PromotionType type){
        switch(type){
            case EDITION:
                this.mType = KEY_TYPE_EDITION;
                break;
            case CATEGORY:
                this.mType = KEY_TYPE_CATEGORY;
                break;
            case BANNER:
                this.mType = KEY_TYPE_BANNER;
                break;
        }
    }

    /**
     * Uses the same first-match lookup as getType over the five action keys; anything else gives
     * NOT_AVAILABLE.
     */
    public PromotionAction getAction(){
        return Utils.equals(mAction, KEY_ACTION_GOTO_EDITION) ? PromotionAction.GOTO_EDITION :
                Utils.equals(mAction, KEY_ACTION_GOTO_CATEGORY) ? PromotionAction.GOTO_CATEGORY :
                        Utils.equals(mAction, KEY_ACTION_GOTO_APPSTORE) ? PromotionAction.GOTO_APPSTORE :
                                Utils.equals(mAction, KEY_ACTION_GOTO_WEBSITE) ? PromotionAction.GOTO_WEBSITE :
                                        Utils.equals(mAction, KEY_ACTION_GOTO_VIEW) ? PromotionAction.GOTO_VIEW :
                                                PromotionAction.NOT_AVAILABLE;
    }

    /**
     * Mirrors getAction. Values without a case leave mAction unchanged, and null throws
     * NullPointerException.
     */
    public void setAction(PromotionAction action){
        switch(action){
            case GOTO_EDITION:
                mAction = KEY_ACTION_GOTO_EDITION;
                break;
            case GOTO_CATEGORY:
                mAction = KEY_ACTION_GOTO_CATEGORY;
                break;
            case GOTO_APPSTORE:
                mAction = KEY_ACTION_GOTO_APPSTORE;
                break;
            case GOTO_WEBSITE:
                mAction = KEY_ACTION_GOTO_WEBSITE;
                break;
            case GOTO_VIEW:
                mAction = KEY_ACTION_GOTO_VIEW;
                break;
        }
    }

    /**
     * Static, so a target string can be resolved without an element. Maps the five target keys to
     * enum values and returns NOT_AVAILABLE otherwise; the keys are distinct, so the order of the
     * checks does not change the result.
     */
    public static PromotionGoToViewTarget getGoToViewTarget(String target){
        return Utils.equals(target, KEY_TARGET_SUBSCRIPTIONS) ? PromotionGoToViewTarget.SUBSCRIPTIONS :
                Utils.equals(target, KEY_TARGET_SHARING) ? PromotionGoToViewTarget.SHARING :
                        Utils.equals(target, KEY_TARGET_VOUCHERS) ? PromotionGoToViewTarget.VOUCHERS :
                                Utils.equals(target, KEY_TARGET_LOGIN) ? PromotionGoToViewTarget.LOGIN :
                                        Utils.equals(target, KEY_TARGET_RATING) ? PromotionGoToViewTarget.RATING :
                                                PromotionGoToViewTarget.NOT_AVAILABLE;
    }

    /**
     * target holds URLs separated by '|'. Segment 1 is used when Branding reports the Google store
     * and segment 2 when it reports the Amazon store; segment 0 is never returned. For "a|b|c"
     * this gives "b" or "c", while for "a|b" the Amazon case gets "". The length checks stop short
     * strings from throwing, but target itself must not be null.
     */
    public static String getGoToAppstoreTarget(String target){
        String[] urls = target.split("\\|", -1);
        return Branding.isGoogleAppStore() && urls.length > 1 ? urls[1] :
                Branding.isAmazonAppStore() && urls.length > 2 ? urls[2] : "";
    }

    /**
     * Instance form of the static lookup, applied to this element's stored target.
     */
    public String getGoToAppStoreTarget(){
        return getGoToAppstoreTarget(mTarget);
    }

    /**
     * Throws instead of returning null, so a missing cover has to be handled explicitly;
     * hasSourceCover tests the same condition.
     */
    public Cover getSourceCover() throws CoverNotFoundException{
        if(mSourceCover == null)
            throw new CoverNotFoundException();

        return mSourceCover;
    }

    public Cover getDestinationCover() throws CoverNotFoundException {
        if(mDestinationCover == null)
            throw new CoverNotFoundException();
        
        return mDestinationCover;
    }

    public boolean hasSourceCover(){
        return mSourceCover != null;
    }

    public boolean hasDestinationCover(){
        return mDestinationCover != null;
    }

    /**
     * Passing null makes hasSourceCover return false and getSourceCover throw.
     */
    public void setSourceCover(Cover sourceCover){
        mSourceCover = sourceCover;
    }

    public void setDestinationCover(Cover destinationCover){
        mDestinationCover = destinationCover;
    }

    /**
     * Parsing of the raw display-mode string is left to Utils.getDisplayMode.
     */
    public DisplayMode getDisplayMode() {
        return Utils.getDisplayMode(mDisplayMode);
    }
}
