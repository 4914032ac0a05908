/*
 * Adapts a list of SpecialInterest entries for a toolbar list, with each row showing the entry's
 * name and an icon fetched from its icon URI through the application's shared Volley ImageLoader.
 * getView binds the new or recycled row's holder into mHolder, and the setup helpers then write
 * through that field, so binding must come first. Items can be replaced or appended, and each
 * change is followed by a full refresh.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;

import java.util.ArrayList;
import java.util.List;

public class ToolbarSpecialInterestsAdapter extends BaseToolbarAdapter<SpecialInterest> {

    protected Context mContext;
    /**
     * Shared loader that NetworkImageView uses to fetch icons.
     */
    protected ImageLoader mImageLoader;

    /**
     * The caller's list is held by reference, so later addItems calls append to that same object.
     */
    private List<SpecialInterest> mSpecialInterests;

    /**
     * Holder of the row being bound by the current getView call; the setup helpers read it.
     */
    private ViewHolder mHolder;

    private class ViewHolder {
        private LinearLayout mContainer;
        private NetworkImageView mImage;
        private TextView mLabel;
    }

    public ToolbarSpecialInterestsAdapter(Context context) {
        this(context, new ArrayList<SpecialInterest>());
    }

    public ToolbarSpecialInterestsAdapter(Context context, List<SpecialInterest> specialInterests) {
        mContext = context;
        mSpecialInterests = specialInterests;
        mImageLoader = PMXApplication.getImageLoader();
    }

    @Override
    public int getCount() {
        return mSpecialInterests.size();
    }

    @Override
    public SpecialInterest getItem(int position) {
        return mSpecialInterests.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the model's mId, so they follow the entry rather than its position.
        return mSpecialInterests.get(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = getViewAndInitHolder(convertView);
        setUpListItemLayout(position);
        return view;
    }

    /**
     * A recycled view gives back the holder tagged at inflation; a new view gets a fresh holder
     * and tag.
     */
    private View getViewAndInitHolder(View convertView) {
        View view;
        if (convertView == null) {
            view = inflateViewAndInitHolder();
        } else {
            view = convertView;
            mHolder = (ViewHolder) view.getTag();
        }
        return view;
    }

    private View inflateViewAndInitHolder() {
        View view;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.special_interest_list_item, null);
        mHolder = new ViewHolder();
        mHolder.mContainer = (LinearLayout) view.findViewById(R.id.special_interest_container);
        mHolder.mImage = (NetworkImageView) view.findViewById(R.id.special_interest_image);
        mHolder.mLabel = (TextView) view.findViewById(R.id.special_interest_label);
        view.setTag(mHolder);
        return view;
    }

    private void setUpListItemLayout(int position) {
        SpecialInterest specialInterest = mSpecialInterests.get(position);
        setUpContent(specialInterest);
        setUpBackground(position);
    }

    private void setUpContent(SpecialInterest type) {
        mHolder.mLabel.setText(type.mName);
        // Set on every bind so that a recycled row shows this entry's icon rather than the
        // previous entry's.
        mHolder.mImage.setImageUrl(type.mIconUri, mImageLoader);
    }

    private void setUpBackground(int position) {
        // Alternating stripes: even positions (0, 2, ...) get the secondary selector and odd
        // positions get the primary one.
        final boolean isPrimaryListItem = position % 2 == 0;
        if (isPrimaryListItem) {
            mHolder.mContainer.setBackgroundResource(R.drawable.list_item_secondary_selector);
        } else {
            mHolder.mContainer.setBackgroundResource(R.drawable.list_item_primary_selector);
        }
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.button_text_social_media);
    }

    @Override
    public void setItems(List<SpecialInterest> items) {
        // Keeps the given list reference itself instead of copying it.
        mSpecialInterests = items;
        notifyDataSetChanged();
    }

    @Override
    public void addItems(List<SpecialInterest> items) {
        // Appends to the current list object, which is the one last passed to the constructor or
        // to setItems.
        mSpecialInterests.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public Class<SpecialInterest> getItemClass() {
        return SpecialInterest.class;
    }
}
