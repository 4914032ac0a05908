/*
 * Carries one Widget, held as the image widget, in a public field; its kind is not checked here.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.edition.Widget;

public class ReaderNavigationImageItemClickEvent {

    public Widget mImageWidget;

    public ReaderNavigationImageItemClickEvent(Widget imageWidget) {
        mImageWidget = imageWidget;
    }
}
