/*
 * Downloads the resource of one edition widget, taking URL, identifiers and the disk check from
 * the wrapped Widget. Image widgets go through an EncryptedDownloadHelper and every other type
 * through a plain DownloadHelper. A widget that is not a file widget is saved as a zip archive
 * built from the widget's path. Like the page task it is Parcelable, and only the Widget is
 * written.
 */
package com.zaltafen.pmx_client.callables.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.download.EncryptedDownloadHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class WidgetDownloadCallable extends DownloadCallable implements Parcelable {

    private Widget mWidget;

    public WidgetDownloadCallable(Widget widget) {
        mWidget = widget;
    }

    @Override
    public long getEditionId() {
        return mWidget.getEditionId();
    }

    @Override
    public long getFileId() {
        return mWidget.mId;
    }

    @Override
    protected String getPathToFile() throws PageNotFoundException {
        String path = FileHelper.getPathToWidget(mWidget);
        // For a widget that is not a file widget, the last character of the path is dropped and
        // ".zip" is appended; for example, a path "abc/" becomes "abc.zip". An empty path would
        // make substring throw StringIndexOutOfBoundsException.
        if (!mWidget.isFileWidget()) {
            path = path.substring(0, path.length() - 1);
            path = path + ".zip";
        }

        return path;
    }

    @Override
    public String getDownloadUrl() {
        return mWidget.getDownloadUrl();
    }

    @Override
    public boolean hasResourceOnDisk() {
        return mWidget.hasResourceOnDisk();
    }

    @Override
    protected DownloadHelper getDownloadHelper() {
        // Only IMAGE widgets use the encrypted helper, and the choice is made again each time
        // call() runs.
        return mWidget.getType() == WidgetType.IMAGE ? new EncryptedDownloadHelper() : new DownloadHelper();
    }

    public Widget getWidget() {
        return mWidget;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mWidget, flags);
    }

    public static final Parcelable.Creator<WidgetDownloadCallable> CREATOR = new Parcelable.Creator<WidgetDownloadCallable>() {
        public WidgetDownloadCallable createFromParcel(Parcel in) {
            return new WidgetDownloadCallable(in);
        }

        public WidgetDownloadCallable[] newArray(int size) {
            return new WidgetDownloadCallable[size];
        }
    };

    /**
     * Reads back the single Widget written by writeToParcel; status and retry count are not
     * restored.
     */
    private WidgetDownloadCallable(Parcel in) {
        mWidget = in.readParcelable(Widget.class.getClassLoader());
    }
}
