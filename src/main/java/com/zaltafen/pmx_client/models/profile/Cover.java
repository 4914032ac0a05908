package com.zaltafen.pmx_client.models.profile;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.interfaces.JsonHalCompatible;
import com.zaltafen.pmx_client.interfaces.Selectable;
import com.zaltafen.pmx_client.models.hal.links.CoverLinks;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Model class for a cover.
 * Describes a content with ORMLite annotations and mappings.
 * Encapsulates functionality for cover download status update.
 * Encapsulates functionality for sharable content verification.
 * Provides control for selected status.
 * For JSON deserialization GSON is used, {@linkplain com.google.gson.annotations.SerializedName}
 * is used to override the default naming behaviour of GSON.
 */
@DatabaseTable(tableName = Cover.DB_TABLE_NAME)
public class Cover implements HasId<Long>, JsonHalCompatible, HasResource, Parcelable, Selectable {
    public static final String LOG_TAG = Cover.class.getSimpleName();
    //ORMLite SQL naming
    public static final String DB_TABLE_NAME = "covers";
    public static final String DB_COLUMN_AMAZON_PRODUCT_ID = "amazon_product_id";
    public static final String DB_COLUMN_GOOGLE_PRODUCT_ID = "google_product_id";
    public static final String DB_COLUMN_CATEGORY_ID_FROM_JSON = "category_id";
    public static final String DB_COLUMN_COVER_URL = "cover_url";
    public static final String DB_COLUMN_CURRENCY = "currency";
    public static final String DB_COLUMN_DESCRIPTION = "description";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_EDITION_REQUEST_URL = "edition_request_url";
    public static final String DB_COLUMN_EDITION_JSON_URL = "edition_json_url";
    public static final String DB_COLUMN_FILE_SIZE = "file_size";
    public static final String DB_COLUMN_IS_LANDSCAPE_SINGLE_PAGE = "is_landscape_single_page";
    public static final String DB_COLUMN_IS_PURCHASED = "is_purchased";
    public static final String DB_COLUMN_IS_NEW_COVER = "is_new_cover";
    public static final String DB_COLUMN_IS_SINGLE_PURCHASE_REQUIRED = "is_single_purchase_required";
    public static final String DB_COLUMN_LANGUAGE = "language";
    public static final String DB_COLUMN_PRICE = "price";
    public static final String DB_COLUMN_PROMOTION_ELEMENT_ID = "promotion_element_id";
    public static final String DB_COLUMN_PUBLISHED_AT = "published_at";
    public static final String DB_COLUMN_PUBLISHED_AT_AS_STRING = "published_at_as_string";
    public static final String DB_COLUMN_SELF_URL = "self_url";
    public static final String DB_COLUMN_SHOP_ID = "shop_id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_TOKEN = "token";
    public static final String DB_COLUMN_VERSION = "version";
    public static final String DB_COLUMN_PDF_URL = "pdf_url";
    public static final String DB_COLUMN_LAST_OPENED_DATE = "last_opened_date";

    //ORMLite fields
    @DatabaseField(columnName = DB_COLUMN_LAST_OPENED_DATE)
    public Date mLastOpenedDate;
    //JSON to DB relations
    @SerializedName("_links") private CoverLinks mLinks;
    @SerializedName("shop") @DatabaseField(columnName = DB_COLUMN_SHOP_ID, foreign = true,
            foreignAutoRefresh = true) private Shop mShop;
    @DatabaseField(columnName = DB_COLUMN_PROMOTION_ELEMENT_ID, foreign = true,
            foreignAutoRefresh = true)
    public PromotionElement mPromotionElement;
    //JSON deserialized fields
    @SerializedName("id") @DatabaseField(columnName = DB_COLUMN_EDITION_ID, id = true)
    public long mEditionId;
    @SerializedName("category_ids") private List<Long> mCategoryIdsFromJson;
    @SerializedName("search_results") private List<SearchResult> mSearchResults;
    @SerializedName("token") @DatabaseField(columnName = DB_COLUMN_TOKEN) public String mToken;
    @SerializedName("title") @DatabaseField(columnName = DB_COLUMN_TITLE) public String mTitle;
    @SerializedName("version") @DatabaseField(columnName = DB_COLUMN_VERSION)
    public String mVersion;
    @SerializedName("published_at") @DatabaseField(columnName = DB_COLUMN_PUBLISHED_AT)
    public Date mPublishedAt;
    @DatabaseField(columnName = DB_COLUMN_PUBLISHED_AT_AS_STRING) public String mPublishedAtAsString;
    @SerializedName("price") @DatabaseField(columnName = DB_COLUMN_PRICE) public String mPrice;
    @SerializedName("currency") @DatabaseField(columnName = DB_COLUMN_CURRENCY)
    public String mCurrency;
    @SerializedName("filesize") @DatabaseField(columnName = DB_COLUMN_FILE_SIZE)
    public long mFileSize;
    @SerializedName("preview") @DatabaseField(columnName = DB_COLUMN_DESCRIPTION)
    public String mDescription;
    @SerializedName("amazon_sku") @DatabaseField(columnName = DB_COLUMN_AMAZON_PRODUCT_ID)
    public String mAmazonProductId;
    @SerializedName("google_product_id") @DatabaseField(columnName = DB_COLUMN_GOOGLE_PRODUCT_ID)
    public String mGoogleProductId;
    @SerializedName("category_id") @DatabaseField(columnName = DB_COLUMN_CATEGORY_ID_FROM_JSON)
    public long mCategoryIdFromJson;
    @SerializedName("cover_url") @DatabaseField(columnName = DB_COLUMN_COVER_URL)
    public String mImageUrl;
    @SerializedName("self_url") @DatabaseField(columnName = DB_COLUMN_SELF_URL)
    public String mSelfUrl;
    @DatabaseField(columnName = DB_COLUMN_PDF_URL)
    public String mPdfUrl;
    @SerializedName("is_purchased") @DatabaseField(columnName = DB_COLUMN_IS_PURCHASED)
    public boolean mIsPurchased;
    @DatabaseField(columnName = DB_COLUMN_IS_NEW_COVER)
    public boolean mIsNew;
    @DatabaseField(columnName = DB_COLUMN_EDITION_REQUEST_URL)
    public String mEditionRequestUrl;
    @DatabaseField(columnName = DB_COLUMN_EDITION_JSON_URL)
    public String mEditionJsonUrl;
    @SerializedName("single_purchase_required")
    @DatabaseField(columnName = DB_COLUMN_IS_SINGLE_PURCHASE_REQUIRED)
    public boolean mIsSinglePurchaseRequired;
    @SerializedName("landscape_single_page")
    @DatabaseField(columnName = DB_COLUMN_IS_LANDSCAPE_SINGLE_PAGE)
    public boolean mIsLandscapeSinglePage;
    /**
     * Defines if book pages or widgets (or both of them) are locally available,
     * so that the book can be consumed without network availability.
     */
    private boolean mIsDownloaded;
    /**
     * Defines if book edition is selected.
     */
    private boolean mIsSelected;
    @SerializedName("language") @DatabaseField(columnName = DB_COLUMN_LANGUAGE)
    public String mLanguage;

    public Cover() {
        //ORMLite needs a no-arg constructor
    }

    /**
     * Initializes urls from json hal links for various cases.
     */
    @Override
    public void initUrlsFromJsonHalLinks() {
        if (mLinks != null) {
            trySetImageUrl();
            trySetSelfUrl();
            trySetEditionRequestUrl();
            trySetPdfUrl();
            trySetPublishedDateAsString();
        }
    }

    /**
     * Tries to initialize the cover image url.
     * Depending on the "Use uncut covers" setting, takes the uncut or the regular
     * cover url from the JSON links.
     */
    private void trySetImageUrl() {
        try {
            mImageUrl = PreferencesHelper.shouldUseUncutCovers() ?
                    mLinks.getCoverUncutUrl() : mLinks.getCoverUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG,":: trySetImageUrl ::", e);
        }
    }

    /**
     * Tries to initialize the self url of the cover.
     * Depends on the existence of the self link in JSON.
     */
    private void trySetSelfUrl() {
        try {
            mSelfUrl = mLinks.getSelfUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG,":: trySetSelfUrl ::", e);
        }
    }

    /**
     * Tries to initialize the cover edition request url.
     * Depends on the existence of the edition request link in JSON.
     */
    private void trySetEditionRequestUrl() {
        try {
            mEditionRequestUrl = mLinks.getEditionRequestUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG,":: trySetEditionRequestUrl ::", e);
        }
    }

    /**
     * Tries to initialize the cover pdf url.
     * Depends on the existence of the pdf link in JSON.
     */
    private void trySetPdfUrl() {
        try {
            mPdfUrl = mLinks.getPdfUrl();
        } catch (LinkNotInJsonException e) {
            Log.w(LOG_TAG,":: trySetPdfUrl ::", e);
        }
    }

    private void trySetPublishedDateAsString(){
        try {
            mPublishedAtAsString = Utils.formatDate(mPublishedAt);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG,":: trySetPublishedDateAsString ::", e);
        }
    }

    /**
     * Exposes the edition ID of the book.
     * @return Edition id of the book
     */
    @Override
    public Long getId() {
        return mEditionId;
    }

    @Override
    public void deleteResources() throws FileNameExtractionException {
        File imageFile = getImageFile();
        imageFile.delete();
    }

    /**
     * Provides the path to the cover image on disk storage.
     * @throws FileNameExtractionException cannot extract the file name for the resource
     */
    public String getImagePath() throws FileNameExtractionException {
        return FileHelper.getPathToCover(mImageUrl);
    }

    /**
     * Provides the {@link File} representation of the path to the cover image.
     * @return {@link File} object related to the cover image
     * @throws FileNameExtractionException cannot extract the file name for the resource
     */
    private File getImageFile() throws FileNameExtractionException {
        String imageFileName = Utils.extractFileName(mImageUrl);
        return PMXApplication.getInstance().getFileStreamPath(imageFileName);
    }

    /**
     * Verifies if a cover image is available in the disk storage.
     * @return -TRUE- if {@link Cover} image is available on disk storage and
     * could be loaded on demand,
     * -FALSE- otherwise.
     */
    @Override
    public boolean hasResourceOnDisk() {
        boolean existing = false;
        try {
            String imagePath = getImageFile().getPath();
            existing = FileHelper.isExisting(imagePath);
        } catch (Exception e) {
            Log.e(LOG_TAG,":: hasResourceOnDisk ::" + e, e);
        }
        return existing;
    }

    /**
     * Updates the download status of the {@link Cover},
     * based on actual status of pages and widgets related to it,
     * identified by {@linkplain com.zaltafen.pmx_client.models.profile.Cover#mEditionId}.
     */
    public void updateDownloadStatus() {
        mIsDownloaded = FileHelper.hasPagesOrWidgetsDownloaded(mEditionId);
    }

    /**
     * Checks the current download status of the book pages or widgets.
     * @return true if the book is downloaded, false otherwise.
     */
    public boolean isDownloaded(){
        return mIsDownloaded;
    }

    @Override
    public String toString() {
        return mTitle;
    }

    public void setPromotionElement(Cover coverWithPromotionElement) {
        this.mPromotionElement = coverWithPromotionElement.mPromotionElement;
    }
    public void setPromotionElement(PromotionElement promotionElement) {
        this.mPromotionElement = promotionElement;
    }

    public boolean isPromoted() {
        return mPromotionElement != null;
    }

    /**
     * Provides access to the search results, part of the response JSON.
     * @return A collection of search results, never null.
     */
    public List<SearchResult> getSearchResults() {
        return (mSearchResults == null) ? new ArrayList<SearchResult>() : mSearchResults;
    }

    /**
     * Provides access to categories the edition is a member of.
     * @return List of category ids
     */
    public List<Long> getCategoryIdsFromJson(){
        if (mCategoryIdsFromJson == null) {
            mCategoryIdsFromJson = new ArrayList<>();
        }
        //Virtual category with id zero, always included
        if (!mCategoryIdsFromJson.contains(0L)) {
            mCategoryIdsFromJson.add(0L);
        }

        return mCategoryIdsFromJson;
    }

    public Shop getShop() throws DataNotInJsonException {
        if (mShop == null) {
            throw new DataNotInJsonException("shop");
        }
        return mShop;
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    @Override
    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    /**
     * Verifies if the PDF of a cover can be shared.
     * @return True if the cover has a pdf url. False otherwise.
     */
    public boolean isPdfSharable() {
        return !TextUtils.isEmpty(mPdfUrl);
    }

    //PARCELABLE IMPLEMENTATION BEGIN

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mEditionId);
        out.writeString(mTitle);
        out.writeString(mToken);
        out.writeString(mVersion);
        out.writeSerializable(mPublishedAt);
        out.writeString(mPrice);
        out.writeString(mCurrency);
        out.writeLong(mFileSize);
        out.writeString(mDescription);
        out.writeString(mAmazonProductId);
        out.writeString(mGoogleProductId);
        out.writeString(mImageUrl);
        out.writeString(mSelfUrl);
        out.writeString(mPdfUrl);
        out.writeInt(mIsPurchased ? 1 : 0);
        out.writeInt(mIsNew ? 1 : 0);
        out.writeString(mEditionRequestUrl);
        out.writeString(mEditionJsonUrl);
        out.writeInt(mIsSinglePurchaseRequired ? 1 : 0);
        out.writeInt(mIsDownloaded ? 1 : 0);
        out.writeTypedList(mSearchResults);
        out.writeString(mLanguage);
        out.writeInt(mIsSelected ? 1 : 0);
        out.writeInt(mIsLandscapeSinglePage ? 1 : 0);
        out.writeLong(mCategoryIdFromJson);
        out.writeString(mPublishedAtAsString);
        out.writeSerializable(mLastOpenedDate);
        out.writeInt(mShop != null ? 1 : 0);
        if (mShop != null) {
            out.writeLong(mShop.mId);
            out.writeString(mShop.mButtonText);
            out.writeString(mShop.mUrl);
        }
    }

    public static final Parcelable.Creator<Cover> CREATOR =
            new Parcelable.Creator<Cover>() {
                @Override
                public Cover createFromParcel(Parcel in) {
                    return new Cover(in);
                }
                @Override
                public Cover[] newArray(int size) {
                    return new Cover[size];
                }
            };

    private Cover(Parcel in) {
        mEditionId = in.readLong();
        mTitle = in.readString();
        mToken = in.readString();
        mVersion = in.readString();
        mPublishedAt = (Date) in.readSerializable();
        mPrice = in.readString();
        mCurrency = in.readString();
        mFileSize = in.readLong();
        mDescription = in.readString();
        mAmazonProductId = in.readString();
        mGoogleProductId = in.readString();
        mImageUrl = in.readString();
        mSelfUrl = in.readString();
        mPdfUrl = in.readString();
        mIsPurchased = (in.readInt() == 1);
        mIsNew = (in.readInt() == 1);
        mEditionRequestUrl = in.readString();
        mEditionJsonUrl = in.readString();
        mIsSinglePurchaseRequired = (in.readInt() == 1);
        mIsDownloaded = (in.readInt() == 1);
        mSearchResults = new ArrayList<>();
        in.readTypedList(mSearchResults, SearchResult.CREATOR);
        mLanguage = in.readString();
        mIsSelected = (in.readInt() == 1);
        mIsLandscapeSinglePage = (in.readInt() == 1);
        mCategoryIdFromJson = in.readLong();
        mPublishedAtAsString = in.readString();
        mLastOpenedDate = (Date) in.readSerializable();
        if (in.readInt() == 1) {
            mShop = new Shop();
            mShop.mId = in.readLong();
            mShop.mButtonText = in.readString();
            mShop.mUrl = in.readString();
            mShop.setCover(this);
        }
    }
    //PARCELABLE IMPLEMENTATION END
}
