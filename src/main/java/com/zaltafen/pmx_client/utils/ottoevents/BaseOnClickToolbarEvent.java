/*
 * Common payload for toolbar click events: the clicked View and an edition id.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import android.view.View;

public class BaseOnClickToolbarEvent {

    public View mView;
    public long mEditionId;

    public BaseOnClickToolbarEvent(View view, long editionId){
        mView = view;
        mEditionId = editionId;
    }
}
