/*
 * Shows bookmarks as toolbar items, each with the bookmark image, a page label and a delete icon
 * whose visibility follows a delete-mode flag. getView takes the parent's context, reuses or
 * inflates the item view and its holder, then fills that holder from the bookmark at the position.
 * Any exception while filling is logged and not thrown, so getView still returns the view. The
 * mHolder field is reassigned on every getView call, so the binding step always writes into the
 * view being built in that call.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.views.IconView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter responsible for the toolbar bookmark viewpager.
 */
@SuppressWarnings("unused")
public class ToolbarBookmarkAdapter extends BaseToolbarAdapter<Bookmark> {

    private static final String LOG_TAG = ToolbarBookmarkAdapter.class.getSimpleName();

    /**
     * Reset from the parent on each getView call and used for inflation and for formatting the
     * page string.
     */
    private Context mContext;

    private List<Bookmark> mBookmarks = new ArrayList<Bookmark>();

    private boolean mIsDeleteMode;

    /**
     * Set by getViewAndInitHolder before setUpListItemLayout reads it, so these two steps must run
     * in that order.
     */
    private ViewHolder mHolder;

    /**
     * Caches the three child views so a recycled item view needs no findViewById lookups.
     */
    private class ViewHolder {
        public ImageView mImageView;
        public TextView mPageNumber;
        public IconView mDeleteIcon;
    }

    public ToolbarBookmarkAdapter() {
        this(new ArrayList<Bookmark>());
    }

    public ToolbarBookmarkAdapter(List<Bookmark> bookmarks) {
        // The given list is kept by reference, so addItems appends into the caller's list.
        mBookmarks = bookmarks;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Must run first because inflateViewAndInitHolder uses mContext.
        initContext(parent);

        convertView = getViewAndInitHolder(convertView);

        trySetUpListItemLayout(position);

        return convertView;
    }

    private void initContext(ViewGroup parent) {
        mContext = parent.getContext();
    }

    private View getViewAndInitHolder(View convertView) {
        // A null convertView means there is no recycled view, so a new one is inflated with a
        // fresh holder; otherwise the holder stored in its tag is reused.
        if (convertView == null) {
            convertView = inflateViewAndInitHolder();
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    private View inflateViewAndInitHolder() {
        View convertView;
        convertView = LayoutInflater.from(mContext)
                .inflate(R.layout.toolbar_adapter_item_bookmark, null);
        mHolder = new ViewHolder();
        mHolder.mImageView = (ImageView)convertView.findViewById(R.id.toolbar_adapter_bookmark_item_image);
        mHolder.mPageNumber = (TextView)convertView.findViewById(R.id.toolbar_adapter_bookmark_item_page_number);
        mHolder.mDeleteIcon = (IconView)convertView.findViewById(R.id.toolbar_adapter_bookmark_delete_icon);
        // Storing the holder as the tag lets getViewAndInitHolder recover it when this view is
        // recycled.
        convertView.setTag(mHolder);
        return convertView;
    }

    private void trySetUpListItemLayout(int position) {
        try {
            setUpListItemLayout(position);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: trySetUpListItemLayout ::", e);
        }
    }

    private void setUpListItemLayout(int position)
            throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException {
        final Bookmark bookmark = mBookmarks.get(position);
        BitmapLoader
                .loadBitmapWithAnimation(bookmark.getBookmarkImagePath(), mHolder.mImageView, null);
        // The page number is passed as the format argument of the page string resource.
        mHolder.mPageNumber.setText(mContext
                .getString(R.string.page, bookmark.getPageNumber()));
        showDeleteIconIfNecessary();
    }

    private void showDeleteIconIfNecessary() {
        // Visibility is set in both branches because a recycled view may still carry the state
        // from its previous bookmark.
        if (mIsDeleteMode) {
            mHolder.mDeleteIcon.setVisibility(View.VISIBLE);
        } else {
            mHolder.mDeleteIcon.setVisibility(View.GONE);
        }
    }

    public void setDeleteMode(boolean isDeleteMode) {
        // Only stores the flag; shown items change their icon the next time they are bound.
        mIsDeleteMode = isDeleteMode;
    }

    public boolean isInDeleteMode() {
        return mIsDeleteMode;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the bookmark's internal id, not from its position.
        return mBookmarks.get(position).getInternalId();
    }

    @Override
    public Bookmark getItem(int position) {
        return mBookmarks.get(position);
    }

    @Override
    public int getCount() {
        return mBookmarks.size();
    }

    @Override
    public boolean isEmpty() {
        return mBookmarks == null || mBookmarks.isEmpty();
    }

    @Override
    public String getTitle() {
        return PMXApplication.getInstance().getString(R.string.toolbar_title_bookmarks);
    }

    @Override
    public void setItems(List<Bookmark> items) {
        // Replaces the list reference, then notifies so the bound views are rebuilt.
        mBookmarks = items;
        notifyDataSetChanged();
    }

    @Override
    public void addItems(List<Bookmark> items) {
        mBookmarks.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public Class<Bookmark> getItemClass() {
        return Bookmark.class;
    }


}
