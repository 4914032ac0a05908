/*
 * Shows bookmarks in a grid with sticky headers, plus a delete icon that appears only while
 * BaseEditableImageAdapter reports edit mode. Item and header binding follow the same pattern:
 * reuse or inflate a view, store its holder in a shared field (mHolder or mHeaderHolder), then
 * fill that holder from the bookmark at the given position. getHeaderId supplies the edition id
 * that the sticky-header library uses to group items, and getHeaderView labels a header with the
 * cover title of the bookmark at that position. Failures while loading images or reading edition
 * data are logged and swallowed, which leaves the affected view as it was rather than stopping the
 * grid.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseEditableImageAdapter;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.views.IconView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.InvalidObjectException;
import java.util.List;

public class BookmarksGridAdapter extends
        BaseEditableImageAdapter<Bookmark> implements
        StickyGridHeadersSimpleAdapter {

    private static final String LOG_TAG = BookmarksGridAdapter.class
            .getSimpleName();

    private LayoutInflater mInflater;

    private HeaderViewHolder mHeaderHolder;
    private ViewHolder mHolder;
    private List<Bookmark> mBookmarks;

    private class ViewHolder {
        private ImageView mImage;
        private TextView mTitle;
        private TextView mPageNumber;
        private IconView mDeleteIcon;
    }

    private class HeaderViewHolder {
        private TextView mEditionTitle;
    }

    public BookmarksGridAdapter(AdapterView adapterView, List<Bookmark> bookmarks) {
        super(adapterView, bookmarks);

        // Replaces the context with the one taken from the grid view, so inflation and string
        // lookups use it.
        this.mContext = adapterView.getContext();
        this.mBookmarks = bookmarks;
        this.mInflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.mBookmarks.size();
    }

    @Override
    public Bookmark getItem(int position) {
        return this.mBookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.mBookmarks.get(position).getInternalId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = bindViewModelToGridItem(position, convertView);
        return convertView;
    }

    private View bindViewModelToGridItem(int position, View convertView) {
        convertView = getViewAndInitHolder(convertView);
        setUpGridItemLayout(position);
        return convertView;
    }

    private View getViewAndInitHolder(View convertView) {
        if (convertView == null) {
            convertView = inflateViewAndInitHolder();
        } else {
            // Recycled views already carry their holder as a tag; the shared field must be reset
            // here because the setUp methods read it, not the view.
            this.mHolder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    private View inflateViewAndInitHolder() {
        View convertView;
        convertView = this.mInflater.inflate(R.layout.bookmarks_grid_item,
                null);

        this.mHolder = new ViewHolder();
        this.mHolder.mImage = (ImageView) convertView
                .findViewById(R.id.bookmarks_grid_item_image);
        this.mHolder.mTitle = (TextView) convertView
                .findViewById(R.id.bookmarks_grid_item_title);
        this.mHolder.mPageNumber = (TextView) convertView
                .findViewById(R.id.bookmarks_grid_item_page_number);
        this.mHolder.mDeleteIcon = (IconView) convertView
                .findViewById(R.id.bookmarks_grid_item_delete_icon);

        convertView.setTag(this.mHolder);
        return convertView;
    }

    private void setUpGridItemLayout(int position) {
        Bookmark bookmark = this.mBookmarks.get(position);
        handleSetUpImage(bookmark);
        trySetUpTexts(bookmark);
        // Runs on every bind because a recycled view may still show the icon state from a previous
        // bookmark or mode.
        checkEditMode();
    }

    private void handleSetUpImage(Bookmark bookmark) {
        // When shouldUpdateImage() returns false, the ImageView keeps whatever bitmap it already
        // had, which on a recycled view may belong to another bookmark.
        if (shouldUpdateImage()) {
            tryLoadBitmapWithAnimation(bookmark);
        }
    }

    private void tryLoadBitmapWithAnimation(Bookmark b) {
        try {
            BitmapLoader.loadBitmapWithAnimation(b.getBookmarkImagePath(),
                    mHolder.mImage, null);
        } catch (Exception ex) {
            // Any failure is only logged, so one bookmark whose image can't be loaded does not
            // stop the rest of the grid from binding.
            Log.e(LOG_TAG, ":: tryLoadBitmapWithAnimation ::", ex);
        }
    }

    private void trySetUpTexts(Bookmark bookmark) {
        try {
            setUpTexts(bookmark);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ":: trySetUpTexts ::", ex);
        }
    }

    private void setUpTexts(Bookmark b) throws EditionNotFoundException {
        this.mHolder.mTitle.setText(b.getCoverTitle());
        // The page string resource is formatted with the page number as its argument.
        this.mHolder.mPageNumber.setText(mContext.getString(R.string.page, b.getPageNumber()));
    }

    private void checkEditMode() {
        if (isInEditMode()) {
            this.mHolder.mDeleteIcon.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the icon takes no space outside edit mode.
            this.mHolder.mDeleteIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps only this adapter's reference and then redraws; getCount, getItem and getHeaderId all
     * read the new list afterwards.
     */
    public void refreshBookmarks(List<Bookmark> editionBookmarks) {
        this.mBookmarks = editionBookmarks;
        notifyDataSetChanged();
    }

    @Override
    public long getHeaderId(int position) {
        // Stays 0 when the edition can't be found, so every such bookmark reports the same header
        // id and they share one header. Only EditionNotFoundException is caught; any other
        // exception, such as one from an out-of-range position, propagates.
        long editionId = 0L;

        try {
            editionId = mBookmarks.get(position).getEditionId();
        } catch (EditionNotFoundException ex) {
            Log.e(LOG_TAG, ":: getHeaderId ::", ex);
        }

        return editionId;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
        convertView = bindHeaderViewModelToListHeaderItem(position, convertView);
        return convertView;
    }

    private View bindHeaderViewModelToListHeaderItem(int position,
            View convertView) {
        convertView = getHeaderViewAndInitHolder(convertView);
        setUpListHeaderItemLayout(position);
        return convertView;
    }

    private View getHeaderViewAndInitHolder(View convertView) {
        if (convertView == null) {
            convertView = inflateHeaderViewAndInitHolder();
        } else {
            this.mHeaderHolder = (HeaderViewHolder) convertView.getTag();
        }
        return convertView;
    }

    private View inflateHeaderViewAndInitHolder() {
        View convertView;
        // With a null root the attachToRoot flag has no effect, so the view is returned
        // unattached.
        convertView = this.mInflater.inflate(
                R.layout.bookmark_list_header_item, null, true);

        this.mHeaderHolder = new HeaderViewHolder();
        this.mHeaderHolder.mEditionTitle = (TextView) convertView
                .findViewById(R.id.bookmark_header_item_edition_title);

        convertView.setTag(this.mHeaderHolder);
        return convertView;
    }

    private void setUpListHeaderItemLayout(int position) {
        Bookmark bookmark = this.mBookmarks.get(position);
        trySetUpHeaderTexts(bookmark);
    }

    private void trySetUpHeaderTexts(Bookmark bookmark) {
        try {
            setUpHeaderTexts(bookmark);
        } catch (Exception ex) {
            // The exception is both appended to the message text and passed as the throwable, so
            // its description appears twice in the log.
            Log.e(LOG_TAG, ":: trySetUpHeaderTexts ::" + ex, ex);
        }
    }

    private void setUpHeaderTexts(Bookmark b) throws InvalidObjectException, EditionNotFoundException {
        // The header shows the same cover title as the item at that position; if the lookup fails,
        // a recycled header keeps its previous text.
        mHeaderHolder.mEditionTitle.setText(
                b.getCoverTitle());
    }

}
