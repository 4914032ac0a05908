/*
 * A RelativeLayout for list rows that switches between a selected background, an unselected
 * background and a plain parent-unselected color, all read from XML attributes when the view is
 * built. Selecting a row or unselecting a parent row also notifies an optional SelectionListener,
 * while unselecting a child row only changes the background.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zaltafen.pmx_client.R;

public class ParentChildListItemLayout extends RelativeLayout {
    /**
     * Background drawable resource IDs and a color; any attribute not given in XML leaves its
     * field at 0.
     */
    private int mListItemSelectedBackground;
    private int mListItemUnselectedBackground;
    private int mColorParentItemUnselected;

    private SelectionListener mSelectionListener;

    public ParentChildListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public void setSelectionListener(SelectionListener listener) {
        mSelectionListener = listener;
    }

    private void applyAttributes(AttributeSet attrs) {
        // The TypedArray must be released with recycle once the values are read.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ParentChildListItemLayout);
        // getIndexCount counts only attributes that actually carry a value, so absent attributes
        // are never visited and their fallback defaults below are not used.
        int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            // Attribute indices within R.styleable.ParentChildListItemLayout
            int attribute = typedArray.getIndex(i);
            switch (attribute) {
                case 0:
                    // The second argument is used only if the attribute is present but does not
                    // resolve to a resource ID.
                    mListItemSelectedBackground = typedArray.getResourceId(i, R.drawable.categories_child_list_item_background_selected_selector);
                    break;
                case 1:
                    mListItemUnselectedBackground = typedArray.getResourceId(i, R.drawable.categories_child_list_item_background_unselected_selector);
                    break;
                case 2:
                    // Falls back to the color resource only when the attribute is present but
                    // cannot be read as a color.
                    mColorParentItemUnselected = typedArray.getColor(i, getResources().getColor(R.color.kiosk_left_menu_parent_item_unselected));
                    break;
            }
        }
        typedArray.recycle();
    }

    public void setListItemSelected() {
        setBackgroundResource(mListItemSelectedBackground);
        invokeListItemSelected();
    }

    private void invokeListItemSelected() {
        if (mSelectionListener != null) {
            mSelectionListener.onListItemSelected();
        }
    }

    /**
     * No listener callback here, unlike the other two state changes.
     */
    public void setListItemUnselected() {
        setBackgroundResource(mListItemUnselectedBackground);
    }

    public void setParentItemUnselected() {
        setBackgroundColor(mColorParentItemUnselected);
        invokeParentItemUnselected();
    }

    private void invokeParentItemUnselected() {
        if (mSelectionListener != null) {
            mSelectionListener.onParentItemUnselected();
        }
    }

    public interface SelectionListener {
        public void onListItemSelected();
        public void onParentItemUnselected();
    }

}
