/*
 * Carries the Category to open, in a public mutable field.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.Category;

public class OpenCategoryEvent {

    public Category mCategory;

    public OpenCategoryEvent(Category category){
        mCategory = category;
    }

}
