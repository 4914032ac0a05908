/*
 * Carries a flag saying whether edit buttons should be enabled.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class EnableEditButtonsEvent {
    public boolean mIsEnabled;

    public EnableEditButtonsEvent(boolean isEnabled){
        mIsEnabled = isEnabled;
    }
}
