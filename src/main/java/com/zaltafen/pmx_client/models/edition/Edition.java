/*
 * Models one edition together with its ordered pages and the reader's position in it, either a
 * real page or a payment slot after the last page. The same object is filled from JSON by Gson,
 * stored in a database table by ORMLite and passed between Android components as a Parcelable. The
 * page list and the downloadable-widget count are not stored in the table, so an edition read from
 * the database has no pages until setPages or addPages fills them. The download progress count is
 * the page count times two plus the widgets that report themselves downloadable.
 */
package com.zaltafen.pmx_client.models.edition;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = Edition.DB_TABLE_NAME)
public class Edition implements Parcelable {

    public static final String LOG_TAG = Edition.class.getSimpleName();

    public static final String DB_TABLE_NAME = "editions";
    public static final String DB_COLUMN_NAME = "name";
    public static final String DB_COLUMN_ID = "id";
    public static final String DB_COLUMN_IS_PREVIEW = "is_preview";
    public static final String DB_COLUMN_NUMBER_OF_PAGES = "number_of_pages";
    public static final String DB_COLUMN_CURRENT_PAGE_ID = "current_page_id";
    public static final String DB_COLUMN_IS_CUR_PAGE_PAYMENT = "is_cur_page_payment";
    public static final String DB_COLUMN_IS_TEXT_MODE_ENABLED = "is_text_mode_enabled";
    public static final String DB_COLUMN_IS_PDF_SUPPORTED = "is_pdf_supported";
    public static final boolean IS_TEXT_MODE_ENABLED_DEFAULT = true;
    public static final int PAYMENT_PAGE_ID = Integer.MAX_VALUE;

    @SerializedName("edition_id")
    @DatabaseField(columnName = DB_COLUMN_ID, id = true)
    public long mId;
    @SerializedName("name")
    @DatabaseField(columnName = DB_COLUMN_NAME)
    public String mName;
    @SerializedName("preview")
    @DatabaseField(columnName = DB_COLUMN_IS_PREVIEW)
    private boolean mIsPreview;
    @SerializedName("number_of_pages")
    @DatabaseField(columnName = DB_COLUMN_NUMBER_OF_PAGES)
    public int mNumberOfPages;

    /**
     * Only the page's id is kept in this column; foreignAutoRefresh reloads the full Page when the
     * edition is read.
     */
    @DatabaseField(columnName = DB_COLUMN_CURRENT_PAGE_ID, foreign = true, foreignAutoRefresh = true)
    private Page mCurrentPage;
    /**
     * Set when the reader is on the payment slot, which has no Page, so mCurrentPage is null at
     * the same time.
     */
    @DatabaseField(columnName = DB_COLUMN_IS_CUR_PAGE_PAYMENT)
    private boolean mIsCurPagePayment;

    @SerializedName("text_mode_enabled")
    @DatabaseField(columnName = DB_COLUMN_IS_TEXT_MODE_ENABLED)
    public boolean mIsTextModeEnabled = IS_TEXT_MODE_ENABLED_DEFAULT;
    @SerializedName("pdf_enabled")
    @DatabaseField(columnName = DB_COLUMN_IS_PDF_SUPPORTED)
    private boolean mIsPdfSupported;

    /**
     * Holds the widget count for copies and parcels that carry no pages; it is not written to the
     * database.
     */
    private int mDownloadableWidgetsCount;

    /**
     * Not a database column, so it stays empty until setPages or addPages fills it.
     */
    @SerializedName("pages")
    private List<Page> mPages = new ArrayList<>();

    public Edition() {
        // needed for ormlite
    }

    public Edition(long id) {
        this();
        mId = id;
    }

    /**
     * The copy gets an empty page list but shares the same current Page object. The widget count
     * is taken from the pages now, so the copy can still report the full download total.
     */
    public Edition createCopyWithoutPages() {
        Edition res = new Edition(mId);
        res.mName = mName;
        res.mIsPreview = mIsPreview;
        res.mNumberOfPages = mNumberOfPages;
        res.mCurrentPage = mCurrentPage;
        res.mIsCurPagePayment = mIsCurPagePayment;
        res.mIsTextModeEnabled = mIsTextModeEnabled;
        res.mIsPdfSupported = mIsPdfSupported;
        res.mDownloadableWidgetsCount = getDownloadableWidgetsCount();

        return res;
    }

    /**
     * When the pages yield no downloadable widgets, this falls back to the stored count. An
     * example is a copy made by createCopyWithoutPages, which has no pages to scan.
     */
    private int getDownloadableWidgetsCount() {
        List<Widget> downloadableWidgets = getDownloadableWidgets();
        return downloadableWidgets.isEmpty() ? mDownloadableWidgetsCount : downloadableWidgets.size();
    }

    /**
     * Widgets are collected page by page, in the order of the page list and then the order of each
     * page's widgets.
     */
    public List<Widget> getDownloadableWidgets() {
        ArrayList<Widget> downloadableWidgets = new ArrayList<>();
        for (Page page : mPages) {
            List<Widget> widgetsOfPage = page.getWidgets();
            for (Widget widgetOfPage : widgetsOfPage) {
                if (widgetOfPage.isDownloadableWidget()) {
                    downloadableWidgets.add(widgetOfPage);
                }
            }
        }

        return downloadableWidgets;
    }

    public List<Page> getPages() {
        return mPages;
    }

    public Page getPage(int index) throws PageNotFoundException {
        if (mPages.size() <= index) {
            throw new PageNotFoundException(index);
        } else {
            return mPages.get(index);
        }
    }

    public void setCurrentPage(Page page) {
        this.mCurrentPage = page;
        this.mIsCurPagePayment = false;
    }

    /**
     * Nothing happens when the current page already has this index. An index past the last page
     * selects the payment slot, but only for previews. For example, with 10 pages, index 10 on a
     * preview edition sets the payment slot, while on a non-preview edition the current page is
     * left unchanged.
     */
    public void setCurrentPage(int currentPageIndex) {
        if (mCurrentPage == null || mCurrentPage.mIndex != currentPageIndex) {
            if (mPages.size() > currentPageIndex) {
                setCurrentPage(mPages.get(currentPageIndex));
            } else {
                setCurrentPageToPaymentIfNeeded();
            }
        }
    }

    public void setCurrentPageToPaymentIfNeeded() {
        if (isPreview()) {
            setCurrentPageToPayment();
        }
    }

    public void setCurrentPageToPayment() {
        mIsCurPagePayment = true;
        mCurrentPage = null;
    }

    /**
     * Throws both when no page was ever chosen and when the payment slot is current.
     */
    public Page getCurrentPage() throws PageNotFoundException {
        if (mCurrentPage == null) {
            throw new PageNotFoundException();
        }

        return mCurrentPage;
    }

    /**
     * The payment slot maps to the position one past the last page, which is 10 for a 10-page
     * edition. When nothing is selected, the caller's default is returned. Otherwise the result is
     * the page's stored index, not its position in the list.
     */
    public int getCurrentPageIndex(int defaultPageIndex) {
        int positionOfPage = 0;
        if (mCurrentPage == null) {
            if (mIsCurPagePayment) {
                positionOfPage = mPages.size();
            } else {
                positionOfPage = defaultPageIndex;
            }
        } else {
            positionOfPage = mCurrentPage.mIndex;
        }

        return positionOfPage;
    }

    public void setPages(List<Page> pages) {
        mPages = pages;
    }

    public void addPages(List<Page> pages) {
        mPages.addAll(pages);
    }

    /**
     * This removes the whole edition folder and then persists the edition with no current page, so
     * reopening it does not point at deleted files.
     */
    public void deleteResources() {
        String pathToEdition = FileHelper.getPathToEdition(mId);

        FileHelper.deleteFile(pathToEdition);

        deleteCurrentPage();
    }

    private void deleteCurrentPage() {
        mCurrentPage = null;
        DatabaseAdapter.getInstance().getEditionsDao().createOrUpdate(this);
    }

    //region Helper Methods
    public boolean isCurPagePayment() {
        return mIsCurPagePayment;
    }

    public int getPagesCount() {
        return mPages.size();
    }

    public void getDownloadableFilesCountAsync(AutomaticInvokerTaskListener<Integer> listener) {
        Utils.executeBackgroundTask(new AutomaticInvokerTask<Integer>(listener) {
            @Override
            protected Integer doInBackground() throws Exception {
                return Edition.this.getDownloadableFilesCount();
            }
        });
    }

    /**
     * For example, 10 pages and 3 downloadable widgets give 10 * 2 + 3 = 23 files.
     */
    public int getDownloadableFilesCount() {
        return mPages.size() * 2   //since each page could have two different downloadable files
                + getDownloadableWidgetsCount();
    }

    public String getFilePath() {
        return FileHelper.getPathToEdition(mId);
    }

    public boolean isPreview() {
        // The server's preview flag only counts when the branding also enables the payment page.
        return mIsPreview && Branding.getBoolean("payment_page_enabled");
    }

    public boolean shouldUsePdf() {
        return mIsPdfSupported && PreferencesHelper.isPdfEnabled();
    }

    public boolean isPdfSupported() {
        return mIsPdfSupported;
    }

    /**
     * This is a linear search by page id that returns the page's stored index and throws when no
     * page matches.
     */
    public int getPageIndex(long id) throws PageNotFoundException {
        for (Page page : mPages) {
            if (page.mId == id) {
                return page.mIndex;
            }
        }

        throw new PageNotFoundException(id);
    }

    // endregion

    // region Parcelable Code
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in Edition(Parcel). The raw stored widget
        // count is written, not the count derived from the pages.
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeInt(mIsPreview ? 1 : 0);
        dest.writeInt(mNumberOfPages);
        dest.writeParcelable(mCurrentPage, flags);
        dest.writeInt(mIsCurPagePayment ? 1 : 0);
        dest.writeInt(mIsTextModeEnabled ? 1 : 0);
        dest.writeInt(mIsPdfSupported ? 1 : 0);
        dest.writeInt(mDownloadableWidgetsCount);
        dest.writeTypedList(mPages);
    }

    public static final Parcelable.Creator<Edition> CREATOR
            = new Parcelable.Creator<Edition>() {
        public Edition createFromParcel(Parcel in) {
            return new Edition(in);
        }

        public Edition[] newArray(int size) {
            return new Edition[size];
        }
    };

    private Edition(Parcel in) {
        this();
        mId = in.readLong();
        mName = in.readString();
        mIsPreview = in.readInt() == 1;
        mNumberOfPages = in.readInt();
        mCurrentPage = in.readParcelable(Page.class.getClassLoader());
        mIsCurPagePayment = in.readInt() == 1;
        mIsTextModeEnabled = in.readInt() == 1;
        mIsPdfSupported = in.readInt() == 1;
        mDownloadableWidgetsCount = in.readInt();
        // Fills the list created by the field initialiser, which runs through this() before this
        // line.
        in.readTypedList(mPages, Page.CREATOR);
    }
    // endregion

}
