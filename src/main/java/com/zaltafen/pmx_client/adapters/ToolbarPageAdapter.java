/*
 * Feeds a toolbar list of page thumbnails in which each row shows a double-page spread. Row 0
 * holds the cover alone in its right slot, row r pairs pages 2r-1 and 2r, and a lone trailing page
 * fills only the left slot. getView binds the row's holder into the shared mHolder field, then
 * runs setup steps that all write through that field, so binding must come first. The selection is
 * kept as a page index and mapped to a row by getPositionOfPageIndex. A click updates that index,
 * moves the highlight between holders and posts a ReaderNavigationPageItemClickEvent;
 * handleSetSelectedPageIndex lets the reader push the current page in from outside.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Dimension;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationPageItemClickEvent;

import java.util.ArrayList;
import java.util.List;

public class ToolbarPageAdapter extends BaseToolbarAdapter<Page> {

    private static final String LOG_TAG = ToolbarPageAdapter.class.getSimpleName();

    /**
     * Pages in reading order, with index 0 the cover; setItems replaces this reference and
     * addItems appends to it.
     */
    private List<Page> mPages = new ArrayList<>();

    /**
     * Page index, compared against Page.mIndex, of the highlighted page; it starts at 0, the
     * cover.
     */
    private int mSelectedPageIndex;

    private Context mContext;
    /**
     * Size applied to every thumbnail ImageView; it stays 0x0 until a non-empty page list arrives.
     */
    private Dimension mPageImageDimension;
    /**
     * Holder of the row being bound by the current getView call; every setup helper writes through
     * it.
     */
    private ViewHolder mHolder;
    /**
     * Holder last marked selected, kept so that a click can clear its highlight before
     * highlighting the new one.
     */
    private ViewHolder mCurrentSelectedItem;

    public ToolbarPageAdapter(Context context) {
        this(context, new ArrayList());
    }

    public ToolbarPageAdapter(Context context, List<Page> pages) {
        mContext = context;
        mPages = pages;
        mPageImageDimension = new Dimension(0,0);
        // A null list skips the dimension step, which would otherwise dereference it; isEmpty also
        // tolerates null.
        if (mPages != null) {
            initPageImageDimensionIfNeeded();
        }
    }

    @Override
    public long getItemId(int position) {
        return 0l;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getCount() {
        // One row per spread: 5 pages give 5/2+1 = 3 rows (cover, 1-2, 3-4), and 6 pages give 4
        // rows, the last showing page 5 alone.
        return mPages.size() == 0 ? 0 : mPages.size() / 2 + 1; // +1 because of the cover page
    }

    @Override
    public boolean isEmpty() {
        return mPages == null || mPages.isEmpty();
    }

    @Override
    public String getTitle() {
        return PMXApplication.getInstance().getString(R.string.toolbar_title_pages);
    }

    @Override
    public void setItems(List<Page> pages) {
        mPages = pages;
        // Recomputed because the cover, which sets the aspect ratio, may have changed.
        initPageImageDimensionIfNeeded();
        notifyDataSetChanged();
    }

    @Override
    public void addItems(List<Page> pages) {
        mPages.addAll(pages);
        initPageImageDimensionIfNeeded();
        notifyDataSetChanged();
    }

    private void initPageImageDimensionIfNeeded() {
        if(!mPages.isEmpty()) {
            initPageDimension();
        }
    }

    private void initPageDimension() {
        final int THUMBNAIL_WIDTH = (int)mContext.getResources().getDimension(R.dimen.page_thumbnail_width);
        Page coverPage = mPages.get(0);
        // Scales the cover to the fixed thumbnail width while keeping its aspect ratio. A 100px
        // width and an 800x1000 cover give a factor of 0.125 and a height of 125; every page
        // reuses this size.
        float scaleFactor = THUMBNAIL_WIDTH / (float)coverPage.mWidth;
        final int THUMBNAIL_HEIGHT = (int)(coverPage.mHeight * scaleFactor);
        mPageImageDimension = new Dimension(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
    }

    @Override
    public Class<Page> getItemClass() {
        return Page.class;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The holder must be bound before setUpListItemLayout, because it and all its helpers use
        // mHolder.
        final View view = getViewAndInitHolder(convertView);
        setUpListItemLayout(position);
        return view;
    }

    private View getViewAndInitHolder(View convertView) {
        View view;
        if (convertView == null) {
            view = inflateViewAndInitHolder();
        } else {
            view = convertView;
            mHolder = (ViewHolder) view.getTag();
        }
        return view;
    }

    private View inflateViewAndInitHolder() {
        View view;
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        view = layoutInflater.inflate(R.layout.toolbar_adapter_item_page, null);
        mHolder = new ViewHolder();
        mHolder.mLayoutLeft = view.findViewById(R.id.toolbar_adapter_page_item_layout_left);
        mHolder.mLayoutRight = view.findViewById(R.id.toolbar_adapter_page_item_layout_right);
        mHolder.mImageLeft = (ImageView) view.findViewById(R.id.toolbar_adapter_page_item_image_left);
        mHolder.mImageRight = (ImageView) view.findViewById(R.id.toolbar_adapter_page_item_image_right);
        mHolder.mPageNumberLeft = (TextView) view.findViewById(R.id.toolbar_adapter_page_item_left_number);
        mHolder.mPageNumberRight = (TextView) view.findViewById(R.id.toolbar_adapter_page_item_right_number);
        applyBrandingSettings();
        view.setTag(mHolder);
        return view;
    }

    private void applyBrandingSettings() {
        // Page number labels follow the branding flag; displayPageAtImageView applies it again on
        // each bind.
        mHolder.mPageNumberLeft.setVisibility(Branding.getVisibilityForBoolean("reader_page_numbers_enabled"));
        mHolder.mPageNumberRight.setVisibility(Branding.getVisibilityForBoolean("reader_page_numbers_enabled"));
    }

    private void setUpListItemLayout(int position) {
        // Clears the bitmaps so a recycled row shows no stale thumbnail. Then it records the row's
        // page indexes, which the selection compares against, applies the highlight, and fills and
        // shows the slots.
        setHolderDefaultBitmap();
        setHolderPageIndex(position);
        handleSelection(position);
        setUpPage(position);
    }

    private void setHolderDefaultBitmap() {
        mHolder.mImageLeft.setImageBitmap(null);
        mHolder.mImageRight.setImageBitmap(null);
    }

    private void setHolderPageIndex(int position) {
        mHolder.mLeftPageIndex = getLeftPage(position).mIndex;
        mHolder.mRightPageIndex = getRightPage(position).mIndex;
    }

    private void handleSelection(int position) {
        // Highlights this row if it holds the selected page; otherwise it clears both slots, since
        // a recycled view may carry an old highlight.
        if(getPositionOfPageIndex(mSelectedPageIndex) == position) {
            mHolder.setSelected(mSelectedPageIndex);
            mCurrentSelectedItem = mHolder;
        } else {
            mHolder.setLeftUnselected();
            mHolder.setRightUnselected();
        }
    }

    private void setUpPage(int position) {
        // The cover row uses only the right slot. With an even page count, the last row
        // (position*2 == size) has only a left page.
        if (isFirstItem(position)) {
            setUpRightPage(position);
            hideLeftPage();
        } else if (isLastItem(position)) {
            setUpLeftPage(position);
            hideRightPage();
        } else {
            setUpLeftPage(position);
            setUpRightPage(position);
        }
    }

    private void hideLeftPage() {
        mHolder.mLayoutLeft.setVisibility(View.GONE);
    }

    private void hideRightPage() {
        mHolder.mLayoutRight.setVisibility(View.GONE);
    }

    /**
     * Get the page data model in the middle of the display of a double page at given list position
     */
    private Page getLeftPage(int position) {
        // Row r > 0 starts with page 2r-1, so row 2 gives pages 3 and 4; row 0 maps both slots to
        // the cover.
        return isFirstItem(position) ? getCoverPage() : mPages.get(position*2 - 1);
    }

    private Page getCoverPage() {
        return mPages.get(0);
    }

    private boolean isFirstItem(int position) {
        return position == 0;
    }

    private void setUpLeftPage(int position) {
        Page page = getLeftPage(position);
        int pageIndex = page.mIndex;
        setLeftOnClickListener(pageIndex, mHolder);
        setPageNumber(mHolder.mPageNumberLeft, page);
        displayPageAtImageView(page, mHolder.mLayoutLeft, mHolder.mImageLeft,
                mHolder.mPageNumberLeft);
    }

    private void setUpRightPage(int position) {
        Page page = getRightPage(position);
        int pageIndex = page.mIndex;
        setRightOnClickListener(pageIndex, mHolder);
        setPageNumber(mHolder.mPageNumberRight, page);
        displayPageAtImageView(page, mHolder.mLayoutRight, mHolder.mImageRight,
                mHolder.mPageNumberRight);
    }

    private boolean isLastItem(int position) {
        // True only for an even page count at the last row, e.g. 6 pages and row 3; with an odd
        // count the last row holds two pages.
        return position*2 == mPages.size();
    }

    /**
     * Get the page data model in the middle of the display of a double page at given list position
     */
    private Page getRightPage(int position) {
        final int numberOfPages = mPages.size();
        // For the lone last-row page, both slots resolve to the final page. Its left and right
        // indexes and ids then coincide, as they do for the cover row.
        return isFirstItem(position) ? getCoverPage()
                : position*2 >= numberOfPages ? mPages.get(numberOfPages - 1)
                : mPages.get(position*2);
    }

    private void setRightOnClickListener(int pageIndex, ViewHolder holder) {
        setOnClickListener(pageIndex, holder.mLayoutRight, holder);
    }

    private void setLeftOnClickListener(int pageIndex, ViewHolder holder) {
        setOnClickListener(pageIndex, holder.mLayoutLeft, holder);
    }

    private void setOnClickListener(final int index, View layout, final ViewHolder holder) {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pageIndex = index;
                // The listener captures the page index and holder at bind time. A click stores the
                // index, clears the previous holder's highlight, highlights this holder and tells
                // subscribers which page was picked.
                mSelectedPageIndex = pageIndex;
                setOldItemUnselected();
                handleSetClickedItemSelected();
                EventBusProvider.getInstance()
                        .post(new ReaderNavigationPageItemClickEvent(pageIndex));
            }

            private void setOldItemUnselected() {
                if(mCurrentSelectedItem != null) {
                    mCurrentSelectedItem.setLeftUnselected();
                    mCurrentSelectedItem.setRightUnselected();
                }
            }

            private void handleSetClickedItemSelected() {
                // On Lollipop and above, the highlight is applied 300 ms later through a Handler
                // on the current thread's looper; older versions apply it at once. The event is
                // posted without waiting for it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setClickedItemSelectedWithDelay();
                } else {
                    setClickedItemSelected();
                }
            }

            private void setClickedItemSelectedWithDelay() {
                // delay the selection effect by 300ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setClickedItemSelected();
                    }
                }, 300);
            }

            private void setClickedItemSelected() {
                // Remembered so that the next click can clear this holder's highlight.
                mCurrentSelectedItem = holder;
                mCurrentSelectedItem.setSelected(index);
            }
        });
    }

    private void setPageNumber(TextView pageNumber, Page page) {
        // Shows mPosition, the page's display number, whereas selection and click events use
        // mIndex.
        pageNumber.setText(String.valueOf(page.mPosition));
    }

    private void displayPageAtImageView(Page page, View layout, ImageView imageView, TextView pageNumber) {
        // Re-shows the slot in case a recycled view had it hidden as a cover or last-row slot.
        layout.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = mPageImageDimension.mWidth;
        layoutParams.height = mPageImageDimension.mHeight;
        imageView.setLayoutParams(layoutParams);
        pageNumber.setVisibility(Branding.getVisibilityForBoolean("reader_page_numbers_enabled"));
        BitmapLoader.loadBitmapWithAnimation(page.getThumbnailPath(), imageView, null);
    }

    private class ViewHolder {
        private ImageView mImageLeft;
        private ImageView mImageRight;
        private TextView mPageNumberLeft;
        private TextView mPageNumberRight;
        private View mLayoutLeft;
        private View mLayoutRight;
        /**
         * Page indexes shown in this row; they are equal for the cover row and for a lone last
         * page.
         */
        private int mLeftPageIndex;
        private int mRightPageIndex;

        public void setLeftUnselected() {
            mLayoutLeft.setSelected(false);
        }

        public void setRightUnselected() {
            mLayoutRight.setSelected(false);
        }

        public void setSelected(int pageIndex) {
            // Landscape highlights the whole spread. In portrait, only the slot holding pageIndex
            // is highlighted; if both slots hold the same page, or neither matches, both are
            // highlighted.
            if(Utils.isDeviceInPortrait()) {
                setSelectedForPortrait(pageIndex);
            } else {
                setLeftPageSelected();
                setRightPageSelected();
            }
        }

        private void setSelectedForPortrait(int pageIndex) {
            if(pageIndex == mLeftPageIndex && pageIndex != mRightPageIndex) {
                setLeftPageSelected();
                setRightUnselected();
            } else if(pageIndex == mRightPageIndex && pageIndex != mLeftPageIndex) {
                setRightPageSelected();
                setLeftUnselected();
            } else {
                setLeftPageSelected();
                setRightPageSelected();
            }
        }

        public void setLeftPageSelected() {
            mLayoutLeft.setSelected(true);
        }

        public void setRightPageSelected() {
            mLayoutRight.setSelected(true);
        }
    }

    private long getLeftPageId(int position) {
        Page page = getLeftPage(position);
        return page.mId;
    }

    private long getRightPageId(int position) {
        Page page = getRightPage(position);
        return page.mId;
    }

    /**
     * This is the one and only possibility to set from outside.
     * Makes sure, the internal page index is set in the adapter for all relevant view objects
     *
     * On portrait, it only counts if it is the real page index (i.e. either the left or right page
     * indexes are the same for the selected and the current)
     *
     * On landscape, it counts if the page is either a single (cover/backcover etc) or the
     * double page index is on a different double page of the selected page
     */
    public void handleSetSelectedPageIndex(int pageIndex) {
        // In landscape with page 1 selected, passing 2 changes nothing because both map to row 1,
        // while passing 3 moves to row 2. This only stores the index and does not call
        // notifyDataSetChanged.
        if(Utils.isDeviceInLandscape()) {
            setSelectedPageIndexLandscape(pageIndex);
        } else {
            setSelectedPortraitPageIndex(pageIndex);
        }
    }

    private void setSelectedPortraitPageIndex(int pageIndex) {
        if(mSelectedPageIndex != pageIndex) {
            setSelectedPageIndex(pageIndex);
        }
    }

    private void setSelectedPageIndexLandscape(int pageIndex) {
        if(getPositionOfPageIndex(mSelectedPageIndex) != getPositionOfPageIndex(pageIndex)) {
            setSelectedPageIndex(pageIndex);
        }
    }

    private void setSelectedPageIndex(int pageIndex) {
        mSelectedPageIndex = pageIndex;
    }

    public int getSelectedPageIndex() {
        return mSelectedPageIndex;
    }

    public int getSelectedPagePosition() {
        return getPositionOfPageIndex(mSelectedPageIndex);
    }

    private int getPositionOfPageIndex(int index) {
        // zeroth page
        if (index == 0) {
            return index;
        }

        // Maps a page index to its row: odd index i goes to i/2+1 and even index i to i/2. So 1
        // and 2 map to row 1, 3 and 4 to row 2, and 0 to the cover row, matching the row layout
        // when each page's mIndex equals its place in mPages.
        return (index % 2 == 0) ? index / 2 : (index / 2) + 1;
    }

    public void refreshVisiblePageThumbnails(long pageId, int firstVisiblePosition, int visibleItemCount) {
        // Checks the left and right page ids of each visible row and redraws the list once at the
        // first match. An update for a page that is off screen causes no redraw.
        for (int i=0; i<visibleItemCount; i++) {
            int listPosition = firstVisiblePosition + i;
            long leftPageId = getLeftPageId(listPosition);
            long rightPageId = getRightPageId(listPosition);
            if(leftPageId == pageId || rightPageId == pageId) {
                notifyDataSetChanged();
                break;
            }
        }
    }
}
