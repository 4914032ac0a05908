/*
 * Gives the reader pager base its page fragments from the PDF page fragment classes. Each override
 * passes mContext, a field of the base class, and the page or pages to that class's static
 * factory.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.zaltafen.pmx_client.adapters.base.BaseReaderViewPagerAdapter;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePageFragment;
import com.zaltafen.pmx_client.mvpviews.pdfdoublepage.PDFDoublePageFragment;
import com.zaltafen.pmx_client.mvpviews.pdfsinglepage.PDFSinglePageFragment;

public class PDFReaderViewPagerAdapter extends BaseReaderViewPagerAdapter {

    public PDFReaderViewPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(context, fragmentManager);
    }

    @Override
    protected BasePageFragment getSinglePageFragment(Page page) {
        // One page fills the slot on its own.
        return PDFSinglePageFragment.instantiateWithArgs(mContext, page);
    }

    @Override
    protected BasePageFragment getDoublePageFragment(Page pageLeft, Page pageRight) {
        // The left page must come before the right page, in the order the factory expects.
        return PDFDoublePageFragment.instantiateWithArgs(mContext, pageLeft, pageRight);
    }
}
