/*
 * Reacts to taps on a tree-shaped list in which the rows for the selected node's ancestors and the
 * selected node itself sit above that node's children, and animates each change of selection. A
 * tap first picks the new selected node: either the tapped node, or its parent when
 * shouldHandleClick rejects the tap. It then resizes the list view to the ancestor rows, dismisses
 * the rows that no longer belong, and notifies the optional listener. When the dismissal ends, the
 * data set is rebuilt around the new selection and the child rows are animated in, while a second
 * height animation grows the view to fit them. Every step reads mSelectedNode, so it is set before
 * any animation starts.
 */
package com.zaltafen.pmx_client.listener;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.zaltafen.pmx_client.adapters.base.ListItemAnimationAdapter;
import com.zaltafen.pmx_client.adapters.base.ParentChildListAdapter;
import com.zaltafen.pmx_client.interfaces.OnAnimationEndListener;
import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.views.ParentChildListItemLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the item click on a parent-child list.
 * Besides setting the selected node of the list, it also triggers all necessary animations for it.
 */
public class ParentChildItemClickHandler <DataObject extends AbstractNodeData> implements AdapterView.OnItemClickListener, OnAnimationEndListener {

    private AbsListView mAbsListView;
    /**
     * Null means nothing is selected; every height and position calculation below reads this node.
     */
    private TreeNode<DataObject> mSelectedNode;
    private ParentChildListAdapter<DataObject> mParentChildListAdapter;
    private ListItemAnimationAdapter mListItemAnimationAdapter;
    private ParentChildItemClickHandler.OnItemClickListener<DataObject> mOnItemClickListener;

    /**
     * Fixed height of one row; every list height is a row count multiplied by it.
     */
    private double mItemHeight;

    public ParentChildItemClickHandler(ListItemAnimationAdapter listAnimationAdapter, double itemHeight, TreeNode<DataObject> selectedNode) {
        mListItemAnimationAdapter = listAnimationAdapter;
        mAbsListView = listAnimationAdapter.getAbsListView();
        // The wrapped adapter must be a ParentChildListAdapter or this cast throws
        // ClassCastException; the generic part of the cast is unchecked.
        mParentChildListAdapter =  (ParentChildListAdapter<DataObject>) listAnimationAdapter.getDecoratedBaseAdapter();
        mItemHeight = itemHeight;
        mSelectedNode = selectedNode;
    }

    public void setOnItemClickListener(OnItemClickListener<DataObject> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int whichList, long id) {
        // whichList is an adapter position, used both to fetch the node and to pick the rows to
        // animate.
        TreeNode<DataObject> clickedNode = mParentChildListAdapter.getItem(whichList);

        if (shouldHandleClick(clickedNode, whichList)) {
            mSelectedNode = clickedNode;
            handleAnimationsAfterItemClick(parent, view, whichList);
        } else {
            // A rejected tap moves the selection up to the tapped node's parent and passes the
            // position one row up. For example, tapping the already selected row at position 2
            // selects its parent at position 1. If the parent is null,
            // handleAnimationsAfterItemClick does nothing.
            mSelectedNode = clickedNode.getParentNode();
            handleAnimationsAfterItemClick(parent, view, whichList-1);
        }
    }

    /**
     * True in two cases. The first is when nothing is selected and either the tap is not on the
     * first row or more than one parent row is shown. The second is when a node is selected and
     * the tapped node has a different data id.
     */
    private boolean shouldHandleClick(TreeNode<DataObject> clickedNode, int whichList) {
        return (mSelectedNode == null && whichList > 0) ||  (mSelectedNode != null && clickedNode.getDataId() != mSelectedNode.getDataId())
                || (mSelectedNode == null && mParentChildListAdapter.getParentNodesCount() > 1); //selecting any parent nodes
    }

    private void handleAnimationsAfterItemClick(AdapterView<?> parent, View view, int whichNode) {
        // Guards the null parent case from onItemClick, so no animation or callback runs without a
        // selection.
        if (mSelectedNode != null) {
            animateListViewHeight();
            startItemAnimations((ParentChildListItemLayout) view, whichNode);
            invokeMenuItemClick(parent, view, whichNode);
        }
    }

    private void animateListViewHeight() {
        // Shrinks from the current height to the rows of the ancestors plus the selected node
        // before the children are replaced.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(mAbsListView.getHeight(), calcListViewParentItemsHeight());
        valueAnimator.addUpdateListener(createUpdateListener());
        valueAnimator.addListener(createAnimatorListener());
        valueAnimator.setDuration(300);
        valueAnimator.start();

        mParentChildListAdapter.setDisabled();
    }

    private int calcListViewParentItemsHeight() {
        // Counts the ancestors plus the selected row itself. For example, 2 ancestors and a row
        // height of 48.5 give 3 * 48.5 = 145.5, which calcListViewItemsHeight truncates to 145.
        int itemsCount = mSelectedNode.getParentNodes().size() + 1;
        return calcListViewItemsHeight(itemsCount);
    }

    public int calcListViewItemsHeight(final int itemsCount) {
        return (int) (itemsCount * mItemHeight);
    }

    private ValueAnimator.AnimatorUpdateListener createUpdateListener() {
        // The same layout params object is changed on every frame, and setLayoutParams reapplies
        // it so the list is measured again at the new height.
        final ViewGroup.LayoutParams layoutParams = mAbsListView.getLayoutParams();

        return new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                mAbsListView.setLayoutParams(layoutParams);
            }
        };
    }

    /**
     * After the animation finishes, it starts a new animation which changes the
     * height of the listview to fit all its child items.
     */
    private AnimatorListener createAnimatorListener() {
        return new AnimatorListener() {
            @Override
            public void onAnimationEnd(final Animator animator) {
                // Starts where the first animation ended and reads mSelectedNode when the
                // animation ends, not at click time. This animation has no end listener, so the
                // chain stops here.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(calcListViewParentItemsHeight(), calcAllListViewItemsHeight());
                valueAnimator.addUpdateListener(createUpdateListener());
                valueAnimator.setDuration(300);
                valueAnimator.start();
            }
        };
    }

    public int calcAllListViewItemsHeight() {
        int itemsCount = mSelectedNode.getCurrentItemsCount();
        return calcListViewItemsHeight(itemsCount);
    }

    private void startItemAnimations(ParentChildListItemLayout itemLayout, int whichList) {
        // Positions below the parent count are ancestor rows and the rest are children. With 2
        // parent rows and children at 2..5, tapping 3 dismisses 2, 4 and 5, while tapping 0
        // dismisses 1 through 5.
        int chosenItemsCount = mParentChildListAdapter.getParentNodesCount();
        if (whichList >= chosenItemsCount) { //a child got selected
            handleChildSelection(itemLayout, chosenItemsCount);
            startAnimationForChildSelection(whichList, chosenItemsCount);
        } else { //a parent got selected
            startAnimationForParentSelection(whichList, mParentChildListAdapter.getCount());
        }
    }

    private void handleChildSelection(ParentChildListItemLayout selectedItemLayout, int chosenItemsCount) {
        // Treats the last parent row as the previously selected item; getChildAt indexes the child
        // views currently attached to the list.
        ParentChildListItemLayout previousSelectedItemLayout = (ParentChildListItemLayout) mAbsListView.getChildAt(chosenItemsCount-1);
        previousSelectedItemLayout.setParentItemUnselected();
        selectedItemLayout.setListItemSelected();
    }

    private void startAnimationForChildSelection(int whichList, int chosenItemsCount) {
        // The child path counts items through the list view, while the parent path uses the
        // adapter count.
        int itemsCount = mAbsListView.getCount();

        ArrayList<Integer> dismissPositions = new ArrayList<Integer>();
        for (int i=chosenItemsCount; i<itemsCount; i++) { //mark all the other child items for dismissal
            if (i != whichList) {
                dismissPositions.add(i);
            }
        }

        mListItemAnimationAdapter.animateDismiss(dismissPositions);
    }

    private void startAnimationForParentSelection(int whichList, int itemsCount) {
        ArrayList<Integer> dismissPositions = new ArrayList<Integer>();
        // Every row after the tapped parent goes, including deeper ancestors and all children.
        for (int i=whichList+1; i<itemsCount; i++) {
            dismissPositions.add(i);
        }

        mListItemAnimationAdapter.animateDismiss(dismissPositions);
    }

    private void invokeMenuItemClick(AdapterView<?> parent, View view, int whichNode) {
        if (mOnItemClickListener != null) {
            // Receives the possibly adjusted position and the new selection.
            mOnItemClickListener.onItemClick(parent, view, whichNode, mSelectedNode);
        }
    }

    /**
     * After the items were animated away, use the animation adapter to animate the
     * new items in so the children of the selected node get displayed.
     */
    @Override
    public void onDismissAnimationEnd() {
        // Rebuilds the rows with the children hidden, then posts the reveal to the UI thread
        // queue. The addition animation therefore starts after this callback returns, once the
        // list has the new rows.
        mParentChildListAdapter.refreshDataSet(mSelectedNode);
        mParentChildListAdapter.setShouldHideChildren(true);

        mAbsListView.post(new Runnable() {
            @Override
            public void run() {
                mParentChildListAdapter.setShouldHideChildren(false);
                mListItemAnimationAdapter.animateAddition(calcAdditionPositions());
            }
        });
    }

    /**
     * Since now only the child items of the current selected item should be
     * displayed, mark all of them to be animated in.
     */
    private ArrayList<Integer> calcAdditionPositions() {
        ArrayList<Integer> additionPositions = new ArrayList<Integer>();
        // The children follow the ancestor rows and the selected row. For example, 2 ancestors and
        // 4 children give positions 3, 4, 5 and 6.
        int startIndex = mSelectedNode.getParentNodes().size() + 1;
        List<TreeNode<DataObject>> childNodes = mSelectedNode.getSortedChildNodes();
        for (int i=startIndex; i < childNodes.size()+startIndex; i++) {
            additionPositions.add(i);
        }
        return additionPositions;
    }

    /**
     * Required by OnAnimationEndListener; nothing remains to do once the children are shown.
     */
    @Override
    public void onAdditionAnimationEnd() {
        //does nothing
    }

    /**
     * selectedNode is never null here, because invokeMenuItemClick runs only after the null check
     * in handleAnimationsAfterItemClick.
     */
    public interface OnItemClickListener<DataObject extends AbstractNodeData> {
        void onItemClick(AdapterView<?> parent, View view, int whichList, TreeNode<DataObject> selectedNode);
    }

}
