/*
 * Replacement for SlidingMenu's SlidingActivity (com.jeremyfeinstein.slidingmenu.lib.app), which no
 * registry serves. Written from this app's calls: an activity whose content sits in a SlidingMenu, with
 * the menu set by setBehindContentView. It extends the support FragmentActivity because its subclasses
 * use getSupportFragmentManager and find the fragments that the menu layouts declare.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
        }
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        SlidingMenu slidingMenu = getSlidingMenu();
        slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, null));
        if (slidingMenu.getParent() == null) {
            super.setContentView(slidingMenu);
        }
    }

    public void setBehindContentView(int layoutResID) {
        getSlidingMenu().setMenu(layoutResID);
    }
}
