/*
 * Adds an edit-mode flag and an item list to the image adapter; turning the mode on or off rebinds
 * the rows through updateViewsExceptImages, so images are not reloaded for the change.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.widget.AdapterView;

import java.util.List;

public abstract class BaseEditableImageAdapter<Item> extends BaseImageAdapter {
    private boolean mIsInEditMode;
    private List<Item> mItems;

    protected BaseEditableImageAdapter(AdapterView adapterView, List<Item> items) {
        super(adapterView);

        mItems = items;
    }

    public void disableEditMode() {
        mIsInEditMode = false;
        updateViewsExceptImages();
    }

    public boolean isInEditMode() {
        return mIsInEditMode;
    }

    /**
     * Reads the list passed to the constructor; subclasses keeping their own list may override
     * this.
     */
    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    public void enableEditMode() {
        mIsInEditMode = true;
        updateViewsExceptImages();
    }

    public void disableEditModeIfNeeded() {
        if (mIsInEditMode) {
            disableEditMode();
        }
    }

}
