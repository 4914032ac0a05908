/*
 * Shows each Section as an IconButton built in code with the section's name, and gives a
 * check-mark icon to the one whose id matches the current section id kept in PreferencesHelper.
 * setItems swaps in a new list and redraws every row; getItem lets a click handler map a row
 * position back to its Section.
 */
package com.zaltafen.pmx_client.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.Section;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.IconButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sections of the stories as menu buttons; the current section carries a check mark.
 */
public class SectionsRecyclerAdapter extends RecyclerView.Adapter<SectionsRecyclerAdapter.ViewHolder> {

    private List<Section> mSections = new ArrayList<>();

    public void setItems(List<Section> sections) {
        // The list is kept by reference, and every row is rebound because no change to a single
        // item is reported.
        mSections = sections;
        notifyDataSetChanged();
    }

    public Section getItem(int position) {
        return mSections.get(position);
    }

    @Override
    public int getItemCount() {
        return mSections.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Built in code rather than inflated; the MATCH_PARENT width makes each button span the
        // whole list.
        IconButton button = new IconButton(parent.getContext(), null);
        int padding = (int) parent.getResources().getDimension(R.dimen.icon_button_padding);
        button.setPadding(padding, padding, padding, padding);
        button.setBackgroundResource(R.drawable.list_item_primary_selector);
        button.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(button);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Section section = mSections.get(position);
        // TextUtils.equals also treats two null ids as equal, so a section without an id is
        // checked when no current section id is set.
        boolean isCurrentSection = TextUtils.equals(section.mId, PreferencesHelper.getCurrentSectionId());
        holder.mButton.setText(section.mName);
        // The empty string is set rather than skipped, so a recycled holder that showed the check
        // mark loses it.
        holder.mButton.setRightIcon(isCurrentSection ? holder.mButton.getContext().getString(R.string.icon_checkmark) : "");
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private IconButton mButton;

        public ViewHolder(IconButton button) {
            super(button);
            mButton = button;
        }
    }
}
