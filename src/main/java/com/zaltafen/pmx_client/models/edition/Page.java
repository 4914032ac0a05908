/*
 * Models one page of an edition, filled from JSON, stored in its own table and passed as a
 * Parcelable along with its widgets. Whether the page is handled as a PDF or a JPG is decided on
 * each call from its PDF support and the user's preference. The download URL, the file path and
 * the on-disk check therefore all follow the same choice. If that preference changes, a page saved
 * in the other format counts as not on disk.
 */
package com.zaltafen.pmx_client.models.edition;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = Page.DB_TABLE_NAME)
public class Page extends DownloadableFile implements HasResource, Parcelable {

    public static final String LOG_TAG = Page.class.getSimpleName();

    public static final String DB_TABLE_NAME = "pages";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_INDEX = "index";
    public static final String DB_COLUMN_POSITION = "position";
    public static final String DB_COLUMN_JPG_URL = "image_url";
    public static final String DB_COLUMN_PDF_URL = "pdf_url";
    public static final String DB_COLUMN_WIDTH = "width";
    public static final String DB_COLUMN_HEIGHT = "height";
    public static final String DB_COLUMN_EDITION_ID = "edition_id";
    public static final String DB_COLUMN_IS_PDF_SUPPORTED = "is_pdf_supported";

    @SerializedName("id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    /**
     * This has no JSON name, so it is set outside deserialisation. Edition uses it as the page's
     * position for the current page and for id lookups.
     */
    @DatabaseField(columnName = DB_COLUMN_INDEX)
    public int mIndex;
    @SerializedName("position")
    @DatabaseField(columnName = DB_COLUMN_POSITION)
    public int mPosition;
    @SerializedName("image")
    @DatabaseField(columnName = DB_COLUMN_JPG_URL)
    public String mJpgUrl;
    @SerializedName("pdf")
    @DatabaseField(columnName = DB_COLUMN_PDF_URL)
    public String mPdfUrl;
    @SerializedName("width")
    @DatabaseField(columnName = DB_COLUMN_WIDTH)
    public int mWidth;
    @SerializedName("height")
    @DatabaseField(columnName = DB_COLUMN_HEIGHT)
    public int mHeight;
    /**
     * Neither this flag nor mEditionId comes from the page JSON; they are set through their
     * setters or constructors.
     */
    @DatabaseField(columnName = DB_COLUMN_IS_PDF_SUPPORTED)
    private boolean mIsPdfSupported;

    @DatabaseField(columnName = DB_COLUMN_EDITION_ID)
    private long mEditionId;

    /**
     * Not a database column, so widgets exist only on pages built from JSON or from a parcel.
     */
    @SerializedName("widgets")
    private List<Widget> mWidgets = new ArrayList<>();

    public Page() {
        // needed for ormlite
    }

    public Page(long id) {
        this();
        mId = id;
    }

    public Page(long id, long editionId) {
        this();
        mId = id;
        mEditionId = editionId;
    }

    /**
     * The copy starts with a new, empty widget list.
     */
    public Page createCopyWithoutWidgets() {
        Page res = new Page(mId, mEditionId);
        res.mIndex = mIndex;
        res.mPosition = mPosition;
        res.mJpgUrl = mJpgUrl;
        res.mPdfUrl = mPdfUrl;
        res.mWidth = mWidth;
        res.mHeight = mHeight;
        res.mIsPdfSupported = mIsPdfSupported;

        return res;
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public long getEditionId() {
        return mEditionId;
    }

    /**
     * All three files are deleted, whichever format is currently in use.
     */
    @Override
    public void deleteResources() {
        FileHelper.deleteFile(getPdfFilePath());
        FileHelper.deleteFile(getJPGPath());
        FileHelper.deleteFile(getThumbnailPath());
    }

    public void setEditionId(long editionId) {
        mEditionId = editionId;
    }

    @Override
    public String getDownloadUrl() {
        // The choice is made at call time, so it can differ from the format that was downloaded
        // earlier.
        return shouldUsePdf() ? mPdfUrl : mJpgUrl;
    }

    public boolean shouldUsePdf() {
        return mIsPdfSupported && PreferencesHelper.isPdfEnabled();
    }

    //region getPaths
    public String getPageFilePath() {
        return shouldUsePdf() ? getPdfFilePath() : getJPGPath();
    }

    private String getPdfFilePath() {
        return FileHelper.getPathToPagePdfFile(this);
    }

    private String getJPGPath() {
        return FileHelper.getPathToPageJPG(this);
    }

    public String getThumbnailPath() {
        return FileHelper.getPathToPageThumbnail(this);
    }
    //endregion

    public List<Widget> getWidgets() {
        return mWidgets;
    }

    public void setWidgets(List<Widget> widgets) {
        mWidgets = widgets;
    }

    @Override
    public boolean hasResourceOnDisk() {
        // This checks the same file that getPageFilePath returns for the current format, and it
        // ignores the thumbnail.
        return shouldUsePdf() ? FileHelper.isExisting(getPdfFilePath()) : FileHelper.isExisting(getJPGPath());
    }

    public boolean hasThumbnailOnDisk() {
        return FileHelper.isExisting(getThumbnailPath());
    }

    public void setIsPdfSupported(boolean isPdfSupported){
        mIsPdfSupported = isPdfSupported;
    }

    // region Parcelable Code
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in Page(Parcel).
        dest.writeLong(mId);
        dest.writeInt(mIndex);
        dest.writeInt(mPosition);
        dest.writeString(mJpgUrl);
        dest.writeString(mPdfUrl);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeLong(mEditionId);
        dest.writeInt(mIsPdfSupported ? 1 : 0);
        dest.writeTypedList(mWidgets);
    }

    public static final Parcelable.Creator<Page> CREATOR
            = new Parcelable.Creator<Page>() {
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

    private Page(Parcel in) {
        this();
        mId = in.readLong();
        mIndex = in.readInt();
        mPosition = in.readInt();
        mJpgUrl = in.readString();
        mPdfUrl = in.readString();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mEditionId = in.readLong();
        mIsPdfSupported = in.readInt() == 1;
        // Fills the list created by the field initialiser, which runs through this() before this
        // line.
        in.readTypedList(mWidgets, Widget.CREATOR);
    }

    //endregion
}
