/*
 * Gives the reader pager base its page fragments from the JPG page fragment classes. Each override
 * passes mContext, a field of the base class, and the page or pages to that class's static
 * factory.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.zaltafen.pmx_client.adapters.base.BaseReaderViewPagerAdapter;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePageFragment;
import com.zaltafen.pmx_client.mvpviews.jgpdoublepage.JPGDoublePageFragment;
import com.zaltafen.pmx_client.mvpviews.jpgsinglepage.JPGSinglePageFragment;

public class JPGReaderViewPagerAdapter extends BaseReaderViewPagerAdapter {

    public JPGReaderViewPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(context, fragmentManager);
    }

    @Override
    protected BasePageFragment getSinglePageFragment(Page page) {
        // One page fills the slot on its own.
        return JPGSinglePageFragment.instantiateWithArgs(mContext, page);
    }

    @Override
    protected BasePageFragment getDoublePageFragment(Page pageLeft, Page pageRight) {
        // The left page must come before the right page, in the order the factory expects.
        return JPGDoublePageFragment.instantiateWithArgs(mContext, pageLeft, pageRight);
    }
}
