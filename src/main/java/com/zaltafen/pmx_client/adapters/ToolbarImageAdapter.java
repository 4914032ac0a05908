/*
 * Shows image widgets as toolbar items, each a single ImageView filled by loading the widget's
 * file through the decrypting bitmap loader. getView takes the parent's context, reuses or
 * inflates the item view with its holder, then binds the widget at the position, logging any
 * failure instead of throwing it. The mHolder field is reassigned on each getView call, so binding
 * writes into the view of that call. refreshVisibleImages lets a caller report a downloaded widget
 * and redraws the list only when that widget lies in the visible range.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which represents the toolbar image viewpager.
 */
@SuppressWarnings("unused")
public class ToolbarImageAdapter extends BaseToolbarAdapter<Widget> {

    private static final String LOG_TAG = ToolbarImageAdapter.class.getSimpleName();

    private Context mContext;

    private List<Widget> mImageWidgets = new ArrayList<Widget>();

    /**
     * Set by getViewAndInitHolder before setUpListItemLayout reads it.
     */
    private ViewHolder mHolder;

    private class ViewHolder {
        ImageView mImageView;
    }

    public ToolbarImageAdapter() {
        this(new ArrayList<Widget>());
    }

    public ToolbarImageAdapter(List<Widget> imageWidgets) {
        mImageWidgets = imageWidgets;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Must come before inflation, which uses mContext.
        initContext(parent);

        convertView = getViewAndInitHolder(convertView);

        trySetUpListItemLayout(position);

        return convertView;
    }

    private void initContext(ViewGroup parent) {
        mContext = parent.getContext();
    }

    private View getViewAndInitHolder(View convertView) {
        // Without a recycled view a new one is inflated with its holder; otherwise the holder kept
        // in the view's tag is reused.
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
                .inflate(R.layout.toolbar_adapter_item_image_gallery, null);
        mHolder = new ViewHolder();
        mHolder.mImageView = (ImageView)convertView.findViewById(R.id.toolbar_adapter_image_item_image);

        // The tag holds the holder so a recycled view can skip the findViewById lookup.
        convertView.setTag(mHolder);
        return convertView;
    }

    private void trySetUpListItemLayout(int position) {
        try {
            setUpListItemLayout(position);
        } catch (Exception e) {
            // The exception text is added to the message as well as passed for the stack trace;
            // the view is still returned.
            Log.e(LOG_TAG, ":: trySetUpListItemLayout ::" + e, e);
        }
    }

    private void setUpListItemLayout(int position)
            throws EditionNotFoundException, PageNotFoundException {
        Widget widget = mImageWidgets.get(position);
        // The widget's file path goes to the decrypting loader variant, which fills the holder's
        // ImageView.
        BitmapLoader
                .loadDecryptedBitmapWithAnimation(widget.getFilePath(), mHolder.mImageView, null);
    }

    @Override
    public long getItemId(int position) {
        // The id is the widget's mId field, the same value refreshVisibleImages compares against.
        return mImageWidgets.get(position).mId;
    }

    @Override
    public Object getItem(int position) {
        return mImageWidgets.get(position);
    }

    @Override
    public int getCount() {
        return mImageWidgets.size();
    }

    @Override
    public boolean isEmpty() {
        return mImageWidgets == null || mImageWidgets.isEmpty();
    }

    @Override
    public String getTitle() {
        return PMXApplication.getInstance().getString(R.string.toolbar_title_images);
    }

    @Override
    public void setItems(List<Widget> items) {
        mImageWidgets = items;
        notifyDataSetChanged();
    }

    @Override
    public void addItems(List<Widget> items) {
        // Appends into the current list, which is whichever list the constructor or setItems last
        // supplied.
        mImageWidgets.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public Class<Widget> getItemClass() {
        return Widget.class;
    }

    /**
     * Refreshes all visible images.
     *
     * @param widgetId the widget id of the downloaded image widget
     * @param startIndex the first visible element of the image viewpager
     * @param count the count of visible elements in the image viewPager
     */
    public void refreshVisibleImages(long widgetId, int startIndex, int count) {

        // Checks the positions startIndex to startIndex plus count minus one; for example
        // startIndex 4 and count 3 check 4, 5 and 6. The first match causes one
        // notifyDataSetChanged and returns, and with no match nothing is refreshed.
        for (int i = 0; i < count; i++) {
            int imageItemIndex = startIndex + i;
            // refresh the visible image item
            if (widgetId == mImageWidgets.get(imageItemIndex).mId) {
                notifyDataSetChanged();
                return;
            }
        }

    }

}
