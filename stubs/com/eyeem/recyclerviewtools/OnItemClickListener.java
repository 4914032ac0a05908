/*
 * Replacement for com.eyeem.recyclerviewtools.OnItemClickListener (eyeem's RecyclerViewTools, which no
 * registry serves), written from this app's calls: told about a click on an item of a RecyclerView.
 */
package com.eyeem.recyclerviewtools;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface OnItemClickListener {

    /**
     * @param position the item's position in the wrapped adapter
     */
    void onItemClick(RecyclerView parent, View view, int position, long id, RecyclerView.ViewHolder viewHolder);
}
