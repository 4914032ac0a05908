/*
 * Supplies reader page fragments for a pager. In portrait, or when the cover asks for single
 * landscape pages, each page is its own item; otherwise pages are paired into spreads, with the
 * first page alone and the last page alone when the page count is even. A preview edition adds one
 * payment page after all others. Orientation is checked on each call, so the count and the mapping
 * from position to pages change when the device rotates.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.fragments.payment.ReaderPaymentPageFragment;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.mvpviews.basepage.BasePageFragment;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseReaderViewPagerAdapter extends FixedFragmentStatePagerAdapter {
    protected Context mContext;
    private List<Page> mPages;
    private boolean mIsPreviewEdition;
    private Cover mCover;

    public BaseReaderViewPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        mContext = context;
        mPages = new ArrayList<Page>();
    }

    @Override
    public int getCount() {
        // The preview flag adds one trailing item for the payment page.
        return (shouldUseSinglePages() ? getSinglePageCount() : getDoublePageCount()) + (mIsPreviewEdition ? 1 : 0);
    }

    private boolean shouldUseSinglePages() {
        return (mCover != null && mCover.mIsLandscapeSinglePage) || Utils.isDeviceInPortrait();
    }

    private int getSinglePageCount() {
        return mPages.size();
    }

    /**
     * Pages pair as [0], [1,2], [3,4] and so on: 5 pages give 5 / 2 + 1 = 3 spreads, and 6 pages
     * give 4, ending with page 5 alone.
     */
    private int getDoublePageCount() {
        int pagesSize = mPages.size();

        return pagesSize == 0 ? 0 : (pagesSize / 2) + 1;
    }

    @Override
    public Fragment getItem(int position) {
        return isPaymentPage(position) ? getPaymentPageFragment() : getBasePageFragment(position);
    }

    /**
     * Only the last position in a preview edition is the payment page, so content positions stay
     * the same with or without it.
     */
    private boolean isPaymentPage(int position) {
        return mIsPreviewEdition && position == getCount() - 1;
    }

    private Fragment getPaymentPageFragment() {
        return ReaderPaymentPageFragment.instantiateWithArgs(mContext, mCover);
    }

    /**
     * In spread mode the position is doubled to the index of the right-hand page, for example
     * position 2 becomes index 4 and shows pages 3 and 4.
     */
    private BasePageFragment getBasePageFragment(int position) {
        return shouldUseSinglePages() ? getSinglePageFragment(mPages.get(position)) : getPageFragmentForDoublePageMode(position * 2);
    }

    /**
     * For the last spread of an even page count the index is one past the end, so position - 1
     * selects the final page shown alone; with 6 pages, index 6 shows page 5.
     */
    private BasePageFragment getPageFragmentForDoublePageMode(int position) {
        return isSinglePage(position) ?
                getSinglePageFragment(mPages.get(isFirstPage(position) ? 0 : position - 1)) :
                getDoublePageFragment(mPages.get(position - 1), mPages.get(position));
    }

    private boolean isSinglePage(int position) {
        return isFirstPage(position) || (isLastPage(position) && hasEvenPagesAmount());
    }

    private boolean isFirstPage(int position) {
        return position == 0;
    }

    private boolean isLastPage(int position) {
        // True for the last page index and for any index beyond it, which the doubled spread
        // positions can reach.
        return position >= mPages.size() -1;
    }

    private boolean hasEvenPagesAmount() {
        return mPages.size() % 2 == 0;
    }


    protected abstract BasePageFragment getSinglePageFragment(Page page);
    protected abstract BasePageFragment getDoublePageFragment(Page leftPage, Page rightPage);


    public void setPages(List<Page> pages) {
        mPages = pages;
        notifyDataSetChanged();
    }

    /**
     * Neither this nor setCover notifies, so a change in count appears only after the next
     * setPages or notifyDataSetChanged.
     */
    public void setIsPreviewEdition(boolean isPreviewEdition) {
        mIsPreviewEdition = isPreviewEdition;
    }

    public void setCover(Cover cover) {
        mCover = cover;
    }

    /**
     * Throws PageNotFoundException when position is not below the page count; in spread mode a
     * paired position reports twice the page width, so a 600-wide page at position 1 gives 1200.
     */
    public Dimension getPageDimension(int position) throws PageNotFoundException {
        if (position >= mPages.size()) {
            throw new PageNotFoundException();
        }

        Page page = mPages.get(position);

        int width = shouldUseSinglePages() || isSinglePage(position * 2) ? page.mWidth : page.mWidth * 2;
        int height = page.mHeight;

        return new Dimension(width, height);
    }

}
