/*
 * Pages fragments in a loop: when there are at least two items, a copy of the last item is placed
 * before the first page and a copy of the first item after the last page. A pager can then scroll
 * past either end onto a duplicate page. With zero or one item no extra pages are added.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

public abstract class BaseCircularViewPagerAdapter<Item> extends FixedFragmentStatePagerAdapter {
    private List<Item> mItems;

    public BaseCircularViewPagerAdapter(FragmentManager fragmentManager, List<Item> items) {
        super(fragmentManager);
        mItems = items;
    }

    @Override
    public Fragment getItem(int position) {
        return getFragmentForItem(getInternalItem(position));
    }

    /**
     * With 3 items, positions 0 to 4 map to items 2, 0, 1, 2, 0; with a single item the count is 1
     * and position 0 maps to item 0.
     */
    public Item getInternalItem(int position) {
        int itemsSize = mItems.size();

        return (position == 0) ? mItems.get(itemsSize - 1) : (position == itemsSize + 1 ? mItems.get(0) : mItems.get(position - 1));
    }

    @Override
    public int getCount() {
        int itemsSize = mItems.size();

        // Add "fake" pages for infinite scrolling
        return itemsSize > 1 ? itemsSize + 2 : itemsSize;
    }

    /**
     * The real item count, which is what callers need to map pages back to items.
     */
    public int getCountWithoutFakePages() {
        return mItems.size();
    }

    public void setItems(List<Item> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public List<Item> getItems() {
        return mItems;
    }

    protected abstract Fragment getFragmentForItem(Item item);

}
