/*
 * Grid fragment that sends each item tap to one of two abstract handlers, chosen by whether the
 * subclass's adapter is in edit mode, and toggles that mode on a long press. Each entry point
 * fetches the adapter again from getGridAdapter() into mGridAdapter before using it. Switching
 * mode updates the adapter and also posts an enable or disable event on the shared event bus.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.view.View;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.adapters.base.BaseEditableImageAdapter;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.DisableEditModeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EnableEditModeEvent;

public abstract class BaseEditableGridFragment<Item> extends BaseGridFragment {
    private BaseEditableImageAdapter<Item> mGridAdapter;

    public abstract void onItemClick(View v, Item item);

    public abstract void onItemClickInEditMode(View v, Item item);

    public abstract BaseEditableImageAdapter<Item> getGridAdapter();

    public BaseEditableGridFragment(int layoutResId, int gridViewResId) {
        super(layoutResId, gridViewResId);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter is fetched here because handleClickOnItem and handleClickRegardingDeleteMode
        // only read mGridAdapter and never fetch it themselves.
        mGridAdapter = getGridAdapter();
        handleClickOnItem(view, position);
    }

    private void handleClickOnItem(View v, int position) {
        Item item = mGridAdapter.getItem(position);
        handleClickRegardingDeleteMode(v, item);
    }

    private void handleClickRegardingDeleteMode(View v, Item item) {
        if (mGridAdapter.isInEditMode()) {
            onItemClickInEditMode(v, item);
        } else {
            onItemClick(v, item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        toggleEditMode();
        // Returning true marks the long press as consumed, so the grid does not also deliver it as
        // a normal item click.
        return true;
    }

    public void toggleEditMode() {
        mGridAdapter = getGridAdapter();
        if (mGridAdapter.isInEditMode()) {
            disableEditMode();
        } else {
            enableEditMode();
        }
    }

    public void disableEditMode() {
        mGridAdapter = getGridAdapter();
        // With no adapter available this does nothing: neither the adapter nor the event bus is
        // touched.
        if (mGridAdapter != null) {
            mGridAdapter.disableEditMode();
            EventBusProvider.getInstance().post(new DisableEditModeEvent());
        }
    }

    public void enableEditMode() {
        mGridAdapter = getGridAdapter();
        if (mGridAdapter != null) {
            mGridAdapter.enableEditMode();
            EventBusProvider.getInstance().post(new EnableEditModeEvent());
        }
    }
}
