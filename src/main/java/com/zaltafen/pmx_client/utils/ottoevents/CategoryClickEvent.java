/*
 * Event carrying one category selection, fixed at construction in a public final field.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.CategorySelection;

public class CategoryClickEvent {

    public final CategorySelection mCategorySelection;

    public CategoryClickEvent(CategorySelection categorySelection) {
        mCategorySelection = categorySelection;
    }
}
