/*
 * Stacks one ListView per added ParentChildListAdapter into a vertical column, separated by thin
 * dividers, and records the currently selected tree node of each list. Once the column is laid
 * out, it adds a sticky header and a sticky footer to an outer RelativeLayout. These show the
 * title of the selected node of a list scrolled past the top or bottom, and a scroll listener
 * keeps their visibility, title and slide offset in step. The header needs the outer layout set
 * first, and scrolling to it when tapped needs the outer scroll view, so both setters must run
 * before the first adapter is laid out. open() and close() animate the column's height and report
 * their end through OnOpenedClosedListener.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.ListItemAnimationAdapter;
import com.zaltafen.pmx_client.adapters.base.ParentChildListAdapter;
import com.zaltafen.pmx_client.listener.AnimatorListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.ParentChildItemClickHandler;
import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * mListViews and mSelectedNodes are parallel lists: entry i of each belongs to the same list, and
 * each ListView carries i as its tag, which is how a click is mapped back to its slot.
 */
public class MultipleParentChildListView<DataObject extends AbstractNodeData> extends LinearLayout {

    /**
     * Called once the height animation started by open() or close() has finished.
     */
    public interface OnOpenedClosedListener {
        void onOpened();
        void onClosed();
    }

    /**
     * Milliseconds for both the open and the close height animation.
     */
    public static final int TOGGLE_HEIGHT_ANIMATION_DURATION = 500;
    /**
     * Subtracted from the bottom threshold in isListViewOutOfScreenAtBottom; at 0 it leaves that
     * threshold unchanged.
     */
    public static final int STICKY_FOOTER_OFFSET = 0;

    private OnOpenedClosedListener mOnOpenedClosedListener;

    private List<ListView> mListViews;
    private List<TreeNode<DataObject>> mSelectedNodes;

    private View mStickyHeader;
    private View mStickyFooter;

    /**
     * Screen y of the outer layout's top, read once that layout is prepared; it stays 0 until
     * then. All header thresholds are measured from it.
     */
    private int mOuterLayoutTopY;
    /**
     * Filled by close() with the height before collapsing and reused by open() as the target, so
     * open() before any close() animates to 0.
     */
    private int mExpandedHeight;

    private float mDensity;

    /**
     * Index of the list whose selected node the header stands for; the footer index starts at 1
     * because a footer is only created once there are at least two lists.
     */
    private int mOffTopScreenListIndex = 0;
    private int mOffBottomScreenListIndex = 1;

    /**
     * Screen y and height seen at the end of the previous scroll callback; isScrollingDown
     * compares the current values against them.
     */
    private int mY;
    private int mCurrentHeight;

    private int mScreenHeight;
    /**
     * Item height plus padding on both sides, rounded up, and the unit for every sticky threshold
     * below. For example, a 48 px item with 8 px padding gives 64.
     */
    private double mListItemHeight;

    private RelativeLayout mOuterLayout;
    private ScrollView mOuterScrollView;

    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    private Context mContext;

    public MultipleParentChildListView(Context context) {
        super(context);
        init(context);
    }

    public MultipleParentChildListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Shared by both constructors; reads screen height and density once, so later rotation or
     * resize is not reflected.
     */
    private void init(Context context) {
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        this.mContext = context;
        this.mDensity = metrics.density;

        this.mListViews = new ArrayList<>();
        this.mSelectedNodes = new ArrayList<>();

        this.mScreenHeight = metrics.heightPixels;
        this.mListItemHeight = Math.ceil(resources.getDimension(R.dimen.category_list_item_height)
                + resources.getDimension(R.dimen.icon_button_padding) * 2);
        this.setOrientation(LinearLayout.VERTICAL);
    }

    public void setOnOpenedClosedListener(OnOpenedClosedListener onOpenedClosedListener) {
        this.mOnOpenedClosedListener = onOpenedClosedListener;
    }

    /**
     * The top y is recorded asynchronously once the outer layout is prepared, so header math
     * before that uses 0.
     */
    public void setOuterLayout(RelativeLayout outerLayout) {
        this.mOuterLayout = outerLayout;

        UiUtils.waitForLayoutPrepared(this.mOuterLayout, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View view) {
                mOuterLayoutTopY = UiUtils.getLocationOnScreen(view)[1];
            }
        });
    }

    public void setOuterScrollView(ScrollView outerScrollView) {
        this.mOuterScrollView = outerScrollView;
    }

    /**
     * The adapter's root node is the initial selection. The new list is sized to fit its current
     * items through the click handler's calculation. The divider goes in before the list so that
     * it sits between the previous list and this one, and the list is appended at the end.
     */
    public void addAdapter(ParentChildListAdapter<DataObject> listAdapter, final ParentChildItemClickHandler.OnItemClickListener<DataObject> onItemClickListener) {
        final TreeNode<DataObject> lastSelectedNode = listAdapter.getRootNode();
        final ListView listView = new ListView(this.mContext);
        final ListItemAnimationAdapter listItemAnimationAdapter = new ListItemAnimationAdapter(listAdapter, listView);
        final ParentChildItemClickHandler<DataObject> itemClickHandler = new ParentChildItemClickHandler<>(listItemAnimationAdapter, this.mListItemHeight, lastSelectedNode);

        listView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.kiosk_grid_background)));
        listView.setDividerHeight((int) (1 * this.mDensity));
        // The tag equals the index the list gets when it is added to mListViews a few lines below.
        listView.setTag(this.mListViews.size());
        listView.setLayoutParams(new ViewGroup.LayoutParams(-1, itemClickHandler.calcListViewItemsHeight(lastSelectedNode.getCurrentItemsCount())));

        listItemAnimationAdapter.setOnItemClickListener(itemClickHandler);

        this.mListViews.add(listView);
        this.mSelectedNodes.add(lastSelectedNode);

        // Runs after the add above, so a size above 1 means a previous list exists and needs
        // separating.
        this.addDividerIfNeeded();
        this.setOnItemClickListener(itemClickHandler, onItemClickListener);
        // Registered before addView so the sticky items are created only after the new list has
        // been laid out.
        this.handleAddStickyItemsAfterLayoutPrepared();
        this.addView(listView);
    }

    private void addDividerIfNeeded() {
        if(this.mListViews.size() > 1) {
            this.addView(createDividerView());
        }
    }

    private View createDividerView() {
        View dividerView = new View(this.mContext);
        dividerView.setLayoutParams(new ViewGroup.LayoutParams(-1, (int) (1 * this.mDensity)));
        dividerView.setBackgroundColor(this.getResources().getColor(R.color.kiosk_grid_background));

        return dividerView;
    }

    /**
     * Wraps the caller's listener: the selection and sticky titles update at once, while the
     * caller is told 300 ms later.
     */
    private void setOnItemClickListener(ParentChildItemClickHandler<DataObject> itemClickHandler, final ParentChildItemClickHandler.OnItemClickListener<DataObject> onItemClickListener) {
        itemClickHandler.setOnItemClickListener(new ParentChildItemClickHandler.OnItemClickListener<DataObject>() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, TreeNode<DataObject> clickedNode) {
                handleItemClicked(adapterView, clickedNode);
                invokeOnItemClickListenerWithDelay(onItemClickListener, adapterView, view, position, clickedNode);
            }
        });
    }

    private void invokeOnItemClickListenerWithDelay(final ParentChildItemClickHandler.OnItemClickListener<DataObject> onItemClickListener, final AdapterView<?> adapterView, final View view, final int position, final TreeNode<DataObject> clickedNode) {
        // The Handler binds to the looper of the calling thread, which for a list click is the UI
        // thread, so the delayed call runs there too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                invokeOnItemClickListener(onItemClickListener, adapterView, view, position, clickedNode);
            }
        }, 300);
    }

    private void invokeOnItemClickListener(ParentChildItemClickHandler.OnItemClickListener<DataObject> onItemClickListener, AdapterView<?> adapterView, View view, int position, TreeNode<DataObject> clickedNode) {
        if(onItemClickListener != null) {
            onItemClickListener.onItemClick(adapterView, view, position, clickedNode);
        }
    }

    /**
     * The tag set in addAdapter gives the slot to replace. The footer is retitled only when the
     * last list was clicked, and the header only when the clicked list is the one it currently
     * stands for.
     */
    private void handleItemClicked(AdapterView<?> adapterView, TreeNode<DataObject> clickedNode) {
        final int clickedListIndex = (Integer) adapterView.getTag();

        // Removing and reinserting at the same index keeps mSelectedNodes aligned with mListViews.
        this.mSelectedNodes.remove(clickedListIndex);
        this.mSelectedNodes.add(clickedListIndex, clickedNode);

        if(clickedListIndex == (this.mListViews.size() - 1)) {
            this.updateStickyItemLayoutIfAllowed(this.mStickyFooter, clickedNode);
        }

        if(clickedListIndex == this.mOffTopScreenListIndex) {
            this.updateStickyItemLayoutIfAllowed(this.mStickyHeader, clickedNode);
        }
    }

    private void updateStickyItemLayoutIfAllowed(View stickyItem, TreeNode<DataObject> stickyNode) {
        if(stickyItem != null) {
            this.updateStickyItemLayout(stickyItem, stickyNode);
        }
    }

    private void updateStickyItemLayout(View stickyItem, TreeNode<DataObject> stickyNode) {
        // The sticky item is an inflated categories_list_item, so the title lives in its text
        // view.
        TextView textView = (TextView) stickyItem.findViewById(R.id.list_item_categories_text_view);
        textView.setText(stickyNode.getData().getTitle());
    }

    /**
     * Both sticky items are created at most once; later calls find them non-null and do nothing.
     */
    private void handleAddStickyItemsAfterLayoutPrepared() {
        UiUtils.waitForLayoutPrepared(this, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View view) {
                handleAddStickyHeaderIfNeeded();
                handleAddStickyFooterIfNeeded();
            }
        });
    }

    private void handleAddStickyHeaderIfNeeded() {
        // Skipped when no list exists yet, because the header's title comes from a selected node.
        if(this.mStickyHeader == null && !this.mSelectedNodes.isEmpty()) {
            this.handleAddStickyHeader();
        }
    }

    private void handleAddStickyHeader() {
        this.initOffTopScreenListIndex();
        this.addStickyHeader();
    }

    private void addStickyHeader() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // initOffTopScreenListIndex has just run, so this index is either the first off-top list
        // with a parent or the earlier value.
        this.mStickyHeader = this.createStickyItem(this.mSelectedNodes.get(this.mOffTopScreenListIndex).getData().getTitle());

        this.mStickyHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView listView = mListViews.get(mOffTopScreenListIndex);
                int y = UiUtils.getLocationOnScreen(listView)[1];

                // Scrolls by the gap between the list's top and the outer layout's top, bringing
                // that list's top up to the top edge.
                mOuterScrollView.smoothScrollBy(0, y - mOuterLayoutTopY);
            }
        });
        this.mOuterLayout.addView(this.mStickyHeader, layoutParams);
    }

    private View createStickyItem(String text) {
        // Inflated without a parent; the caller adds it to the outer layout with RelativeLayout
        // params, and it starts hidden.
        View stickyItem = LayoutInflater.from(this.mContext).inflate(R.layout.categories_list_item, null);
        ParentChildListItemLayout container = (ParentChildListItemLayout) stickyItem.findViewById(R.id.category_menu_item_container_layout);
        TextView textView = (TextView) stickyItem.findViewById(R.id.list_item_categories_text_view);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        stickyItem.setLayoutParams(layoutParams);

        container.setListItemSelected();
        textView.setText(text);

        stickyItem.setVisibility(GONE);

        return stickyItem;
    }

    /**
     * Picks the first list whose top is past the threshold and whose selected node has a parent;
     * if none qualifies the index keeps its value.
     */
    private void initOffTopScreenListIndex() {
        for(int i = 0; i < this.mListViews.size(); i++) {
            boolean isListViewTopOutOfScreenAtTop = this.isListViewTopOutOfScreenAtTop(i);

            if(isListViewTopOutOfScreenAtTop && this.mSelectedNodes.get(i).hasParent()) {
                mOffTopScreenListIndex = i;
                break;
            }
        }
    }

    private boolean isListViewTopOutOfScreenAtTop(int listIndex) {
        // The threshold moves up by one item height per parent. For example, with the outer top at
        // 100, items of 64 and a node with 2 parents, the list top must be above 100 - 128 = -28.
        return this.mListViews.size() > 0 && (UiUtils.getLocationOnScreen(this.mListViews.get(listIndex))[1] < this.mOuterLayoutTopY - this.mListItemHeight * this.mSelectedNodes.get(listIndex).getParentNodesSize());
    }

    private void handleAddStickyFooterIfNeeded() {
        // A single list never gets a footer, and since the scroll listener is registered together
        // with the footer, the header is then also never updated by scrolling.
        if(this.mListViews.size() > 1 && this.mStickyFooter == null) {
            this.handleAddStickyFooter();
        }
    }

    private void handleAddStickyFooter() {
        this.initOffBottomScreenListIndex();
        this.addStickyFooter();
        // The scroll listener is registered only here, after the footer exists, because its
        // handlers use the footer without null checks.
        this.addOnScrollChangedListener();
    }

    private void initOffBottomScreenListIndex() {
        for(int i = 0; i < this.mListViews.size(); i++) {
            boolean isListViewOutOfScreenAtBottom = this.isListViewOutOfScreenAtBottom(i);

            if(isListViewOutOfScreenAtBottom && this.mSelectedNodes.get(i).hasParent()) {
                mOffBottomScreenListIndex = i;
                break;
            }
        }
    }

    /**
     * An index past the end is clamped to the last list; a negative index or no lists gives false.
     * For example, with a 1920 px screen, list top at 1800, items of 64 and 1 parent, 120 <= 128,
     * so the list counts as off the bottom.
     */
    private boolean isListViewOutOfScreenAtBottom(int listIndex) {
        int listViewCount = this.mListViews.size();

        if(listIndex > (listViewCount - 1)) {
            listIndex = listViewCount - 1;
        }

        return listIndex >= 0 && listViewCount > 0 && (this.mScreenHeight - UiUtils.getLocationOnScreen(this.mListViews.get(listIndex))[1] <= this.mListItemHeight * (this.mSelectedNodes.get(listIndex).getParentNodesSize() + 1) - STICKY_FOOTER_OFFSET);
    }

    private void addStickyFooter() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        this.mStickyFooter = this.createStickyItem(this.mSelectedNodes.get(this.mOffBottomScreenListIndex).getData().getTitle());
        this.mStickyFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView listView = mListViews.get(mOffBottomScreenListIndex);

                // Scrolls so that the list's bottom plus one item height lands at the screen's
                // bottom edge: top - screenHeight + height + itemHeight.
                mOuterScrollView.smoothScrollBy(0, (int) (UiUtils.getLocationOnScreen(listView)[1] - mScreenHeight + listView.getHeight() + mListItemHeight));
            }
        });
        this.mOuterLayout.addView(this.mStickyFooter, layoutParams);
    }

    private void addOnScrollChangedListener() {
        this.mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The four handlers read mY and mCurrentHeight from the previous callback, so
                // those two must only be refreshed after them.
                handleStickyHeaderAppearance();
                handleStickyFooterAppearance();
                handlePushStickyHeaderOut();
                handlePushStickyFooterOut();

                mY = UiUtils.getLocationOnScreen(MultipleParentChildListView.this)[1];
                mCurrentHeight = MultipleParentChildListView.this.getHeight();
            }
        };
        this.getViewTreeObserver().addOnScrollChangedListener(this.mOnScrollChangedListener);
    }

    private void handleStickyHeaderAppearance() {
        if(this.isScrollingDown()) {
            this.handleStickyHeaderAppearnceAtScrollDown();
        } else {
            this.handleStickyHeaderAppearnceAtScrollUp();
        }
    }

    /**
     * Counts as scrolling down when the view moved up on screen or got shorter. On the first
     * callback both stored values are 0, so it counts as scrolling up unless the view's top is
     * already above the screen.
     */
    private boolean isScrollingDown() {
        int y = UiUtils.getLocationOnScreen(this)[1];
        int currentHeight = this.getHeight();

        return y < mY || mCurrentHeight > currentHeight;
    }

    /**
     * The outer test looks at list 0, not the current list, so the header hides once the first
     * list is back in view. Otherwise the index advances by at most one list per callback.
     */
    private void handleStickyHeaderAppearnceAtScrollDown() {
        if(this.isListViewTopOutOfScreenAtTop(0)) {
            if(this.hasThisOrOneOfSelectedNodesAboveAParent(this.mOffTopScreenListIndex)) {
                this.mStickyHeader.setVisibility(VISIBLE);
            }

            if(this.mOffTopScreenListIndex + 1 < this.mListViews.size() && this.isListViewTopOutOfScreenAtTop(this.mOffTopScreenListIndex + 1)) {
                this.mOffTopScreenListIndex = this.mOffTopScreenListIndex + 1;

                this.updateStickyHeaderWithNextNodeAboveWithParents(this.mOffTopScreenListIndex);
            }
        } else {
            this.mStickyHeader.setVisibility(GONE);
        }
    }

    private boolean isCurrentListViewTopOutOfScreenAtTop() {
        return this.isListViewTopOutOfScreenAtTop(this.mOffTopScreenListIndex);
    }

    /**
     * True when any selected node from list 0 up to the given index has a parent.
     */
    private boolean hasThisOrOneOfSelectedNodesAboveAParent(int thisOrNextListIndex) {
        boolean hasParent = false;

        for(int i = 0; i <= thisOrNextListIndex; i++) {
            if(this.mSelectedNodes.get(i).hasParent()) {
                hasParent = true;
                break;
            }
        }

        return hasParent;
    }

    /**
     * Walks back from the given index to the nearest selected node with a parent and shows its
     * title; if none has one, the title is left as it is.
     */
    private void updateStickyHeaderWithNextNodeAboveWithParents(int thisOrNextListIndex) {
        for(int i = thisOrNextListIndex; i >= 0; i--) {
            TreeNode<DataObject> nextStickyNodeToPin = this.mSelectedNodes.get(i);

            if(nextStickyNodeToPin.hasParent()) {
                this.updateStickyItemLayoutIfAllowed(this.mStickyHeader, nextStickyNodeToPin);
                break;
            }
        }
    }

    /**
     * While the current list is still off the top, visibility follows the parent check. Otherwise
     * the index steps back one list and the header is retitled, and at index 0 the header hides.
     */
    private void handleStickyHeaderAppearnceAtScrollUp() {
        if(this.isCurrentListViewTopOutOfScreenAtTop()) {
            if(this.hasThisOrOneOfSelectedNodesAboveAParent(this.mOffTopScreenListIndex)) {
                this.mStickyHeader.setVisibility(VISIBLE);
            } else {
                this.mStickyHeader.setVisibility(GONE);
            }
        } else {
            if(this.mOffTopScreenListIndex - 1 >= 0) {
                this.mOffTopScreenListIndex = this.mOffTopScreenListIndex - 1;

                this.updateStickyHeaderWithNextNodeAboveWithParents(this.mOffTopScreenListIndex);
            } else {
                this.mStickyHeader.setVisibility(GONE);
            }
        }
    }

    private void handleStickyFooterAppearance() {
        if(this.isScrollingDown()) {
            this.handleStickyFooterAppearnceAtScrollDown();
        } else {
            this.handleStickyFooterAppearnceAtScrollUp();
        }
    }

    /**
     * Mirror of the header case: while the current list is off the bottom, visibility follows the
     * parent check. Otherwise the index moves forward one list, or the footer hides when it is
     * already at the last list.
     */
    private void handleStickyFooterAppearnceAtScrollDown() {
        if(this.isCurrentListViewOutOfScreenAtBottom()) {
            if(this.hasThisOrOneOfSelectedNodesBelowAParent(this.mOffBottomScreenListIndex)) {
                this.mStickyFooter.setVisibility(VISIBLE);
            } else {
                this.mStickyFooter.setVisibility(GONE);
            }
        } else {
            if(this.mOffBottomScreenListIndex + 1 < this.mListViews.size()) {
                this.mOffBottomScreenListIndex = this.mOffBottomScreenListIndex + 1;

                this.updateStickyFooterWithNextNodeBelowWithParents(this.mOffBottomScreenListIndex);
            } else {
                this.mStickyFooter.setVisibility(GONE);
            }
        }
    }

    /**
     * Walks forward from the given index to the first selected node with a parent and shows its
     * title in the footer.
     */
    private void updateStickyFooterWithNextNodeBelowWithParents(int thisOrNextListIndex) {
        int listViewCount = this.mSelectedNodes.size();

        for(int i = thisOrNextListIndex; i < listViewCount; i++) {
            TreeNode<DataObject> nextStickyNodeToPin = this.mSelectedNodes.get(i);

            if(nextStickyNodeToPin.hasParent()) {
                this.updateStickyItemLayoutIfAllowed(this.mStickyFooter, nextStickyNodeToPin);
                break;
            }
        }
    }

    private boolean isCurrentListViewOutOfScreenAtBottom() {
        return this.isListViewOutOfScreenAtBottom(this.mOffBottomScreenListIndex);
    }

    /**
     * True when any selected node from the given index to the last has a parent.
     */
    private boolean hasThisOrOneOfSelectedNodesBelowAParent(int thisOrNextListIndex) {
        boolean hasParent = false;
        int listViewCount = this.mSelectedNodes.size();

        for(int i = thisOrNextListIndex; i < listViewCount; i++) {
            if(this.mSelectedNodes.get(i).hasParent()) {
                hasParent = true;
                break;
            }
        }

        return hasParent;
    }

    /**
     * Steps back one list only when both the second-to-last list and the previous list are off the
     * bottom; at index 0 the previous index is -1, which tests false, so the index never goes
     * negative.
     */
    private void handleStickyFooterAppearnceAtScrollUp() {
        if(this.isCurrentListViewOutOfScreenAtBottom()) {
            if(this.hasThisOrOneOfSelectedNodesBelowAParent(this.mOffBottomScreenListIndex)) {
                this.mStickyFooter.setVisibility(VISIBLE);
            }

            if(this.isListViewOutOfScreenAtBottom(this.mListViews.size() - 2) && this.isListViewOutOfScreenAtBottom(this.mOffBottomScreenListIndex - 1)) {
                this.mOffBottomScreenListIndex = this.mOffBottomScreenListIndex - 1;

                this.updateStickyFooterWithNextNodeBelowWithParents(this.mOffBottomScreenListIndex);
            }
        }
    }

    /**
     * Uses the list after the header's list, or the header's own list when it is the last. The
     * header is shifted up by diff only while diff lies between -itemHeight and 0. For example,
     * with items of 64, 1 parent and the outer top at 100, y = 60 gives diff -40, while y = 120
     * gives 20 and y = 30 gives -70, and both of those reset the shift to 0.
     */
    private void handlePushStickyHeaderOut() {
        if(this.mListViews.size() > 0) {
            int index;

            if(this.mOffTopScreenListIndex + 1 < this.mListViews.size()) {
                index = this.mOffTopScreenListIndex + 1;
            } else {
                index = this.mOffTopScreenListIndex;
            }

            int y = UiUtils.getLocationOnScreen(this.mListViews.get(index))[1];
            TreeNode<DataObject> headerBelowListNode = this.mSelectedNodes.get(index);
            int diff = (int) (y - this.mListItemHeight + this.mListItemHeight * headerBelowListNode.getParentNodesSize() - this.mOuterLayoutTopY);

            this.mStickyHeader.setTranslationY(headerBelowListNode.hasParent() && diff < 0 && diff > -this.mListItemHeight ? diff : 0);
        }
    }

    /**
     * Uses the list before the footer's list, or the last list when the footer index is 0. A
     * positive diff pushes the footer down. For example, with items of 64, no parents, a 1920 px
     * screen and y = 1850, diff = 128 - 70 = 58.
     */
    private void handlePushStickyFooterOut() {
        if(this.mListViews.size() > 0) {
            int index;

            if(this.mOffBottomScreenListIndex - 1 < this.mListViews.size() && this.mOffBottomScreenListIndex > 0) {
                index = this.mOffBottomScreenListIndex - 1;
            } else {
                index = this.mListViews.size() - 1;
            }

            int y = UiUtils.getLocationOnScreen(this.mListViews.get(index))[1];
            int diff = (int) (this.mListItemHeight * (this.mSelectedNodes.get(index).getParentNodesSize() + 2) - (this.mScreenHeight - y));
            TreeNode<DataObject> headerBelowListNode = this.mSelectedNodes.get(index);

            this.mStickyFooter.setTranslationY(headerBelowListNode.hasParent() && diff > 0 ? diff : 0);
        }
    }

    public void open() {
        // Animates from 0 to the height saved by the last close(); at the end the height switches
        // to wrap_content so later content changes can resize the column.
        ValueAnimator animator = ValueAnimator.ofInt(0, this.mExpandedHeight);

        animator.addUpdateListener(createUpdateListener());
        animator.setDuration(TOGGLE_HEIGHT_ANIMATION_DURATION);
        animator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                MultipleParentChildListView.this.setLayoutParams(new LayoutParams(-1, -2));

                invokeOnOpened();
            }
        });
        animator.start();
    }

    private void invokeOnOpened() {
        if(this.mOnOpenedClosedListener != null) {
            this.mOnOpenedClosedListener.onOpened();
        }
    }

    public void close() {
        // Saves the laid-out height so a following open() can animate back to it.
        this.mExpandedHeight = this.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(this.mExpandedHeight, 0);

        animator.addUpdateListener(createUpdateListener());
        animator.setDuration(TOGGLE_HEIGHT_ANIMATION_DURATION);
        animator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                invokeOnClosed();
            }
        });
        animator.start();
    }

    private void invokeOnClosed() {
        if(this.mOnOpenedClosedListener != null) {
            this.mOnOpenedClosedListener.onClosed();
        }
    }

    /**
     * Both parameter objects are captured once per animation and changed in place on every frame;
     * the footer params are null when no footer exists, and then the footer is left alone.
     */
    private ValueAnimator.AnimatorUpdateListener createUpdateListener() {
        final ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        final RelativeLayout.LayoutParams stickyFooterParams = this.mStickyFooter == null ? null : (RelativeLayout.LayoutParams) this.mStickyFooter.getLayoutParams();

        return new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                MultipleParentChildListView.this.setLayoutParams(layoutParams);

                MultipleParentChildListView.this.handleSetStickyFooterHeight(stickyFooterParams, layoutParams.height);
            }
        };
    }

    private void handleSetStickyFooterHeight(RelativeLayout.LayoutParams stickyFooterParams, int height) {
        if(stickyFooterParams != null && this.mStickyFooter != null) {
            this.setStickyFooterHeight(height, stickyFooterParams);
        }
    }

    private void setStickyFooterHeight(int height, RelativeLayout.LayoutParams stickyFooterParams) {
        // Sizes the footer to the part of one item band that the column's bottom still covers. For
        // example, with items of 64, a 1920 px screen, mY 400 and height 1500, the gap is 20, so
        // the footer gets height 44 and bottomMargin 20.
        int footerHeight = (int) (this.mListItemHeight - (this.mScreenHeight - height - this.mY));
        // Clamped to 0..itemHeight; the bottom margin then keeps height plus margin equal to one
        // item.
        stickyFooterParams.height = footerHeight < 0 ? 0 : (int) (footerHeight > this.mListItemHeight ? this.mListItemHeight : footerHeight);
        stickyFooterParams.bottomMargin = (int) (this.mListItemHeight - stickyFooterParams.height);

        this.mStickyFooter.setLayoutParams(stickyFooterParams);
    }

    /**
     * Waits for layout so that close() reads a measured height instead of 0.
     */
    public void closeAfterLayoutPrepared() {
        UiUtils.waitForLayoutPrepared(this, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View view) {
                close();
            }
        });
    }

    /**
     * Resets the view to its state before any addAdapter. The scroll listener is removed before
     * the sticky views are nulled, because its handlers use them without null checks. The indices
     * return to their initial values.
     */
    public void clear() {
        this.removeAllViews();
        this.mListViews.clear();
        this.mSelectedNodes.clear();

        if(this.mOnScrollChangedListener != null) {
            ViewTreeObserver observer = this.getViewTreeObserver();
            if(observer.isAlive()) {
                observer.removeOnScrollChangedListener(this.mOnScrollChangedListener);
            }
            this.mOnScrollChangedListener = null;
        }
        if(this.mStickyHeader != null) {
            this.mOuterLayout.removeView(this.mStickyHeader);
            this.mStickyHeader = null;
        }
        if(this.mStickyFooter != null) {
            this.mOuterLayout.removeView(this.mStickyFooter);
            this.mStickyFooter = null;
        }
        this.mOffTopScreenListIndex = 0;
        this.mOffBottomScreenListIndex = 1;
    }

    /**
     * Skips every selected node whose data id equals its root node id, so a list whose selection
     * is still at that root contributes nothing; the order follows the lists.
     */
    public List<DataObject> getDataOjectsOfSelectedNodes() {
        List<DataObject> dataObjects = new ArrayList<>();

        for(TreeNode<DataObject> node : this.mSelectedNodes) {
            if(node.getDataId() != node.getRootNodeId()) {
                dataObjects.add(node.getData());
            }
        }

        return dataObjects;
    }

    /**
     * Same filtering and order as getDataOjectsOfSelectedNodes, reduced to each data object's id.
     */
    public List<Long> getSelectedNodeIds() {
        ArrayList<Long> selectedNodeIds = new ArrayList<Long>();
        List<DataObject> dataObjects = this.getDataOjectsOfSelectedNodes();

        for(DataObject dataObject : dataObjects) {
            selectedNodeIds.add(dataObject.getId());
        }

        return selectedNodeIds;
    }

    /**
     * True before the first addAdapter and after clear().
     */
    public boolean isEmpty() {
        return this.mListViews.isEmpty();
    }

}
