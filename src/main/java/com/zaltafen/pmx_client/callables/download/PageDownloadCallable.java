/*
 * Downloads a single edition page, taking path, URL, identifiers and the disk check from the
 * wrapped Page, and fetches the file through an EncryptedDownloadHelper. The task is Parcelable,
 * but only the Page is written, so status and retry count start fresh on a restored object.
 */
package com.zaltafen.pmx_client.callables.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.download.EncryptedDownloadHelper;

public class PageDownloadCallable extends DownloadCallable implements Parcelable {

    public static final String LOG_TAG = PageDownloadCallable.class.getSimpleName();

    protected Page mPage;

    /**
     * This leaves mPage null, so every getter throws NullPointerException until a page is assigned
     * to the protected field.
     */
    public PageDownloadCallable() {
    }

    public PageDownloadCallable(Page page) {
        mPage = page;
    }

    @Override
    public long getEditionId() {
        return mPage.getEditionId();
    }

    @Override
    public long getFileId() {
        return mPage.mId;
    }

    @Override
    protected String getPathToFile() {
        return mPage.getPageFilePath();
    }

    @Override
    public String getDownloadUrl() {
        return mPage.getDownloadUrl();
    }

    @Override
    public boolean hasResourceOnDisk() {
        return mPage.hasResourceOnDisk();
    }

    @Override
    protected DownloadHelper getDownloadHelper() {
        // A new helper is created each time, because DownloadCallable.call() fetches it at the
        // start of every run.
        return new EncryptedDownloadHelper();
    }

    public Page getPage() {
        return mPage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mPage, flags);
    }

    public static final Parcelable.Creator<PageDownloadCallable> CREATOR =
            new Parcelable.Creator<PageDownloadCallable>() {
                public PageDownloadCallable createFromParcel(Parcel in) {
                    return new PageDownloadCallable(in);
                }

                public PageDownloadCallable[] newArray(int size) {
                    return new PageDownloadCallable[size];
                }
            };

    /**
     * Reads back the single Page written by writeToParcel, using Page's class loader to recreate
     * it.
     */
    private PageDownloadCallable(Parcel in) {
        mPage = in.readParcelable(Page.class.getClassLoader());
    }
}
