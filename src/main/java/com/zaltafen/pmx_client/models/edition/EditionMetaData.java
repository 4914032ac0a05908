/*
 * Carries edition metadata from the server, plus a flag that marks the placeholder created when
 * the response had none.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;

public class EditionMetaData {

    @SerializedName("text_mode_enabled")
    public boolean mIsTextModeEnabled;

    /**
     * Only createEmptyMetaData sets this to true.
     */
    private boolean mIsEmpty;

    public static EditionMetaData createEmptyMetaData() {
        EditionMetaData editionMetaData = new EditionMetaData();
        editionMetaData.mIsEmpty = true;
        return editionMetaData;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }
}
