/*
 * Carries one SpecialInterest reference in a public field; null is accepted because the
 * constructor checks nothing.
 */
package com.zaltafen.pmx_client.utils.ottoevents;

import com.zaltafen.pmx_client.models.profile.SpecialInterest;

public class ReaderNavigationSpecialInterestItemClickEvent {

    public SpecialInterest mSpecialInterest;

    public ReaderNavigationSpecialInterestItemClickEvent(SpecialInterest specialInterest) {
        mSpecialInterest = specialInterest;
    }
}
