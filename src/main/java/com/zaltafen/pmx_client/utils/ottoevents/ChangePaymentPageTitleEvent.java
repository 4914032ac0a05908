/*
 * Carries the int id of a new payment page title.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

public class ChangePaymentPageTitleEvent {

    public int mPageTitleId;

    public ChangePaymentPageTitleEvent(int pageTitleId){
        mPageTitleId = pageTitleId;
    }
}
