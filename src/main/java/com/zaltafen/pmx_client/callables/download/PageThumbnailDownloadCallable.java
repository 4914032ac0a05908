/*
 * Fills in the page-thumbnail details for the page download logic it extends: where the file goes,
 * which URL to fetch and which download helper to use. The callable is also Parcelable. The page
 * and the URL are written to the parcel in that order, and the private constructor reads them back
 * in the same order.
 */
package com.zaltafen.pmx_client.callables.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class PageThumbnailDownloadCallable extends PageDownloadCallable {

    /**
     * Set by the public constructor or restored from a parcel, and returned unchanged by
     * getDownloadUrl.
     */
    private String mDownloadUrl;

    public PageThumbnailDownloadCallable(Page page, String downloadUrl) {
        super(page);
        mDownloadUrl = downloadUrl;
    }

    @Override
    protected String getPathToFile() {
        return FileHelper.getPathToPageThumbnail(mPage);
    }

    @Override
    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    @Override
    protected DownloadHelper getDownloadHelper() {
        // Builds a new helper on every call rather than reusing one.
        return new DownloadHelper();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mPage, flags);
        // The write order must match the reads in the Parcel constructor, page first and then URL,
        // or the fields will be restored wrongly.
        out.writeString(mDownloadUrl);
    }

    public static final Parcelable.Creator<PageThumbnailDownloadCallable> CREATOR =
            new Parcelable.Creator<PageThumbnailDownloadCallable>() {
                public PageThumbnailDownloadCallable createFromParcel(Parcel in) {
                    return new PageThumbnailDownloadCallable(in);
                }

                public PageThumbnailDownloadCallable[] newArray(int size) {
                    return new PageThumbnailDownloadCallable[size];
                }
            };

    private PageThumbnailDownloadCallable(Parcel in) {
        // Passes the Page class loader so the nested Page parcelable can be rebuilt.
        mPage = in.readParcelable(Page.class.getClassLoader());
        mDownloadUrl = in.readString();
    }
}
