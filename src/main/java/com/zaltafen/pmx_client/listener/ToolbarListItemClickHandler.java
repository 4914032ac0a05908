/*
 * Sends item clicks and long clicks from a list to one of three callbacks each, chosen by the
 * ToolbarAdapterType last passed to setAdapterType. A single handler can therefore follow the list
 * as its content switches among search, image and bookmark items. Clicks for any other type are
 * ignored.
 */
package com.zaltafen.pmx_client.listener;

import android.view.View;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.enums.ToolbarAdapterType;

public class ToolbarListItemClickHandler implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private OnToolbarListItemClickListener mOnClickListener;
    private OnToolbarListItemLongClickListener mOnLongClickListener;

    /**
     * Must be set before the first click, because a switch on a null enum throws
     * NullPointerException.
     */
    private ToolbarAdapterType mType;

    public ToolbarListItemClickHandler(OnToolbarListItemClickListener onClickListener,
                                       OnToolbarListItemLongClickListener onLongClickListener) {
        mOnClickListener = onClickListener;
        mOnLongClickListener = onLongClickListener;
    }

    public void setAdapterType(ToolbarAdapterType type) {
        mType = type;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click listener is called without a null check, so it must be non-null whenever a
        // handled type is set.
        switch(mType) {
            case SEARCH:
                mOnClickListener.onClickSearchItem(parent, view, position, id);
                break;
            case IMAGE:
                mOnClickListener.onClickImageItem(parent, view, position, id);
                break;
            case BOOKMARK:
                mOnClickListener.onClickBookmarkItem(parent, view, position, id);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true tells the AdapterView that the long click was consumed, so no ordinary
        // click follows. Other types return false and leave the event unhandled.
        switch(mType) {
            case SEARCH:
                mOnLongClickListener.onLongClickSearchItem(parent, view, position, id);
                return true;
            case IMAGE:
                mOnLongClickListener.onLongClickImageItem(parent, view, position, id);
                return true;
            case BOOKMARK:
                mOnLongClickListener.onLongClickBookmarkItem(parent, view, position, id);
                return true;
            default:
                return false;
        }
    }

    /**
     * Has one method per handled adapter type, and each receives the unchanged arguments of the
     * original click.
     */
    public interface OnToolbarListItemClickListener {
        void onClickSearchItem(AdapterView<?> adapterView, View view, int position, long id);
        void onClickImageItem(AdapterView<?> adapterView, View view, int position, long id);
        void onClickBookmarkItem(AdapterView<?> adapterView, View view, int position, long id);
    }

    /**
     * This is the long-click counterpart; the handler fixes the return value, so implementations
     * cannot decline the event.
     */
    public interface OnToolbarListItemLongClickListener {
        void onLongClickSearchItem(AdapterView<?> adapterView, View view, int position, long id);
        void onLongClickImageItem(AdapterView<?> adapterView, View view, int position, long id);
        void onLongClickBookmarkItem(AdapterView<?> adapterView, View view, int position, long id);
    }
}
