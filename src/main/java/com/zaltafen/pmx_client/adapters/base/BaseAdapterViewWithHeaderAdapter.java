/*
 * Base adapter for a list or grid with a header view sitting above its rows that scrolls away.
 * Each bound row gets top padding equal to a fixed offset, plus the header height on the first
 * row, so content starts below the header. On every view-tree scroll event it derives a scroll
 * value, passes it to the registered callbacks and moves the header, and a background overlay
 * added to the header's parent, by translationY. Subclasses bind rows through getView(int, View)
 * and must leave that row's holder available from getViewHolder, which is read right afterwards.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.zaltafen.pmx_client.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapterViewWithHeaderAdapter<Item> extends BaseEditableImageAdapter<Item> implements ViewTreeObserver.OnScrollChangedListener {
    private List<ScrollCallback> mScrollCallbacks;
    /**
     * The list or grid this adapter drives; scroll values, child positions and grid columns are
     * read from it.
     */
    private AdapterView<ListAdapter> mAdapterView;
    private int mAdapterItemContainerResId;
    /**
     * Holder of the row being bound, refreshed on every getView and used for its padding.
     */
    private BaseViewHolder mHolder;
    private View mHeaderContainer;
    /**
     * Created lazily on the first bind that has a header, and cleared by removeHeaderViews.
     */
    private ImageView mBackgroundOverlay;
    /**
     * Tracks registration so the listener is added to the view tree observer at most once and
     * removed only when added.
     */
    private boolean mIsOnScrollListenerAdded;
    private int mTopOffset;

    /**
     * The header may be null; then rows get only the top offset, no overlay is created and
     * scrolling moves nothing.
     */
    public BaseAdapterViewWithHeaderAdapter(AdapterView<ListAdapter> adapterView, View headerContainer, int adapterItemContainerResId, List<Item> items) {
        super(adapterView, items);

        mAdapterView = adapterView;
        mAdapterItemContainerResId = adapterItemContainerResId;
        mScrollCallbacks = new ArrayList<>();

        setHeaderContainer(headerContainer);
    }

    public void setHeaderContainer(View headerContainer) {
        mHeaderContainer = headerContainer;
    }

    /**
     * Registers the view-tree listener before adding; a callback already in the list, by equals,
     * is not added again.
     */
    public void addScrollCallback(ScrollCallback scrollCallback) {
        addOnScrollChangedListenerIfNeeded();

        if (!mScrollCallbacks.contains(scrollCallback)) {
            mScrollCallbacks.add(scrollCallback);
        }
    }

    public void addOnScrollChangedListenerIfNeeded() {
        if (!mIsOnScrollListenerAdded) {
            addOnScrollChangedListener();
        }
    }

    private void addOnScrollChangedListener() {
        mAdapterView.getViewTreeObserver().addOnScrollChangedListener(this);
        mIsOnScrollListenerAdded = true;
    }

    public void removeOnScrollChangedListenerIfNeeded() {
        if (mIsOnScrollListenerAdded) {
            removeOnScrollChangedListener();
        }
    }

    private void removeOnScrollChangedListener() {
        mAdapterView.getViewTreeObserver().removeOnScrollChangedListener(this);
        mIsOnScrollListenerAdded = false;
    }

    public void setTopOffset(int topOffset) {
        mTopOffset = topOffset;
    }

    /**
     * Order matters: the subclass binds the row and sets its holder first, then the container is
     * read from that holder, then padding is applied to it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = getView(position, convertView);

        initBaseViewHolder(view);

        initBackgroundOverLayIfNeeded();

        applyFirstRowPadding(position);

        return view;
    }

    private void initBaseViewHolder(View view) {
        mHolder = getViewHolder();
        // The row layout needs a RelativeLayout with the given id; otherwise the cast throws, or
        // the container is null and padding fails.
        mHolder.mAdapterItemContainer = (RelativeLayout) view.findViewById(mAdapterItemContainerResId);
    }

    private void initBackgroundOverLayIfNeeded() {
        if (mBackgroundOverlay == null && mHeaderContainer != null) {
            initBackgroundOverLay();
        }
    }

    /**
     * The header's parent must be a RelativeLayout or the cast throws; the overlay is added as its
     * last child and fills it with the subclass color and a center-cropped background drawable.
     */
    private void initBackgroundOverLay() {
        RelativeLayout headerContainerParent = (RelativeLayout) mHeaderContainer.getParent();

        mBackgroundOverlay = new ImageView(mContext);
        mBackgroundOverlay.setBackgroundColor(mContext.getResources().getColor(getBackgroundOverlayColorId()));
        mBackgroundOverlay.setImageResource(R.drawable.kiosk_background);
        mBackgroundOverlay.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        headerContainerParent.addView(mBackgroundOverlay, params);
    }

    /**
     * Padding is reset on every bind, so a recycled view moving from the first row to a later one
     * loses the header space; with offset 10 and a header of 200, first-row items get 210 and all
     * others 10.
     */
    private void applyFirstRowPadding(int position) {
        int topPadding = mTopOffset + ((isFirstRow(position) && mHeaderContainer != null) ? mHeaderContainer.getHeight() : 0);
        mHolder.mAdapterItemContainer.setPadding(0, topPadding, 0, 0);
    }

    /**
     * In a grid every position in the first row counts, so with 3 columns positions 0, 1 and 2 are
     * first-row items.
     */
    private boolean isFirstRow(int position) {
        return mAdapterView instanceof GridView ? position < ((GridView) mAdapterView).getNumColumns() : (position == 0);
    }

    @Override
    public void onScrollChanged() {
        // This is the adapter's item count, not the number of visible child views.
        int childCount = getCount();

        int scrollY = calcScrollY(childCount);

        invokeOnScrollChanged(scrollY);

        applyTranslationYToViewsIfNeeded(scrollY);
    }

    /**
     * When a child is found, the result is the negated top of that child if it is at or above the
     * view's top edge, else the adapter view's height; with no child it is 0 for an empty adapter
     * and the view height otherwise. A child at top -150 gives 150; a child at top 20 gives the
     * view height.
     */
    public int calcScrollY(int childCount) {
        int scrollY = 0;
        int childHeight;

        View firstChild = mAdapterView.getChildAt(mAdapterView.getFirstVisiblePosition());

        if (firstChild != null) {
            int firstChildTop = firstChild.getTop();
            scrollY -= firstChildTop;

            childHeight = scrollY >= 0 ? scrollY : mAdapterView.getHeight();
        } else {
            childHeight = childCount == 0 ? 0 : mAdapterView.getHeight();
        }

        return childHeight;
    }

    private void invokeOnScrollChanged(int scrollY) {
        for (ScrollCallback scrollCallback : mScrollCallbacks) {
            scrollCallback.onScrollChanged(scrollY);
        }
    }

    private void applyTranslationYToViewsIfNeeded(int scrollY) {
        if (mHeaderContainer != null) {
            applyTranslationYToViews(scrollY);
        }
    }

    /**
     * Once scrollY reaches the header height the header is moved fully out of view; before that it
     * moves by -scrollY, halved with integer division for parallax. With a header of 300 and
     * scrollY 100 the header moves to -50 and the overlay to 200.
     */
    private void applyTranslationYToViews(int scrollY) {
        int headerHeight = mHeaderContainer.getHeight();
        boolean isHeaderContainerHidden = isHeaderContainerHidden(scrollY);

        mHeaderContainer.setTranslationY(isHeaderContainerHidden ? -headerHeight : -scrollY / (isParallaxScroll() ? 2 : 1));

        // The overlay moves only while the header is visible, so it keeps its last position once
        // the header is hidden.
        if (mBackgroundOverlay != null && !isHeaderContainerHidden) {
            mBackgroundOverlay.setTranslationY(headerHeight - scrollY);
        }
    }

    private boolean isHeaderContainerHidden(int scrollY) {
        return scrollY >= mHeaderContainer.getHeight();
    }

    /**
     * Both references are nulled after hiding, so later binds pad rows by the top offset only and
     * scrolling no longer translates anything; the notify rebinds the rows with the new padding.
     */
    public void removeHeaderViews() {
        hideBackgroundOverlay();
        hideHeaderContainer();

        notifyDataSetChanged();
    }

    private void hideBackgroundOverlay() {
        if (mBackgroundOverlay != null) {
            mBackgroundOverlay.setVisibility(View.GONE);
            mBackgroundOverlay = null;
        }
    }

    private void hideHeaderContainer() {
        if (mHeaderContainer != null) {
            mHeaderContainer.setVisibility(View.GONE);
            mHeaderContainer = null;
        }
    }

    public AdapterView getAdapterView() {
        return mAdapterView;
    }

    /**
     * Must return the holder of the view just returned by getView(int, View).
     */
    public abstract BaseViewHolder getViewHolder();
    public abstract View getView(int position, View convertView);
    public abstract boolean isParallaxScroll();
    /**
     * A color resource id, resolved when the overlay is created.
     */
    public abstract int getBackgroundOverlayColorId();

    public abstract class BaseViewHolder {
        public RelativeLayout mAdapterItemContainer;
    }

    /**
     * Receives the value computed by calcScrollY on each scroll event.
     */
    public interface ScrollCallback {
        public void onScrollChanged(int scrollY);
    }
}
