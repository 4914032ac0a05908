/*
 * Supplies the rows of a stacked home-screen widget from covers whose images are on disk. The
 * cover list is loaded from the database on creation and reloaded on each data-set change. Each
 * row shows the cover bitmap, title, publication date and a free label, with a fill-in intent
 * carrying the cover id for clicks. A failure loading a bitmap or formatting a date is logged and
 * leaves that part of the row empty.
 */
package com.zaltafen.pmx_client.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String LOG_TAG = StackWidgetService.class.getSimpleName();

    private Context mContext;
    private List<Cover> mCovers = new ArrayList<>();

    /**
     * The intent is not used; only the context is kept, for the package name and string lookups.
     */
    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
    }

    @Override
    public void onCreate() {
        setupAllEmags();
    }

    private void setupAllEmags() {
        mCovers = DatabaseHelper.getCoversWithImageOnDisk();
    }

    @Override
    public void onDestroy() {
        mCovers.clear();
    }

    @Override
    public int getCount() {
        return mCovers.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item_layout);
        Cover cover = mCovers.get(position);
        // A missing or unreadable image makes tryGetBitmap return null, so the row shows no cover
        // instead of failing.
        rv.setImageViewBitmap(R.id.cover_image, tryGetBitmap(cover.mImageUrl));
        rv.setTextViewText(R.id.title, cover.mTitle);
        trySetPublishedAtDate(position, rv);
        // An empty or null price shows the free label; any price leaves the label blank.
        if (TextUtils.isEmpty(cover.mPrice)) {
            rv.setTextViewText(R.id.free_view, mContext.getString(R.string.free));
        } else {
            rv.setTextViewText(R.id.free_view, "");
        }

        Bundle extras = new Bundle();
        extras.putLong("com.zaltafen.client.stackwidget.EXTRA_EDITION_ID", cover.getId());
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // The platform merges this fill-in intent into the collection's pending intent template,
        // so a click delivers the edition id extra.
        rv.setOnClickFillInIntent(R.id.cover_image, fillInIntent);
        return rv;
    }

    private void trySetPublishedAtDate(int position, RemoteViews rv) {
        try {
            setPublishedAtDate(position, rv);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: trySetPublishedAtDate ::" + e.getMessage());
        }
    }

    private void setPublishedAtDate(int position, RemoteViews rv) throws InvalidObjectException {
        if (mCovers.size() > position) {
            rv.setTextViewText(R.id.date, Utils.formatDate(mCovers.get(position).mPublishedAt));
        }
    }

    private Bitmap tryGetBitmap(String url) {
        Bitmap bitmap = null;
        try {
            bitmap = getBitmap(url);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryGetBitmap ::", e);
        }
        return bitmap;
    }

    private Bitmap getBitmap(String url) throws Exception {
        String pathToImage = FileHelper.getPathToCover(url);
        if (!FileHelper.isExisting(pathToImage)) {
            // A missing file is turned into an exception so that tryGetBitmap logs it and returns
            // null.
            throw new Exception();
        }
        return FileHelper.getBitmap(pathToImage, 2);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null makes the platform use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return mCovers.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the cover ids in getItemId, which the platform can use to keep rows
        // matched across reloads.
        return true;
    }

    @Override
    public void onDataSetChanged() {
        setupAllEmags();
    }
}
