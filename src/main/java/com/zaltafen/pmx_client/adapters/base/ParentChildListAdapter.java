/*
 * Shows a tree node as one flat list: first its ancestors, then the node itself, then its sorted
 * children. The parent rows and child rows share one position range, and getItem and the layout
 * setup split it at the parent count. Subclasses inflate rows and supply a view holder; for each
 * row, the base class then binds the ParentChildListItemLayout, attaches selection callbacks,
 * optionally hides child rows and sets each row's selected state. refreshDataSet rebuilds both
 * lists and re-enables binding, and setDisabled stops binding recycled rows.
 */
package com.zaltafen.pmx_client.adapters.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zaltafen.pmx_client.exceptions.NodeNotFoundException;
import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.TreeNode;
import com.zaltafen.pmx_client.views.ParentChildListItemLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class ParentChildListAdapter<DataObject extends AbstractNodeData> extends ArrayAdapter<TreeNode<DataObject>>{
	
	private TreeNode<DataObject> mRootNode;
	private List<TreeNode<DataObject>> mChildNodes;
	private List<TreeNode<DataObject>> mParentNodes;
	private boolean mShouldHideChildren = false;
	private boolean mIsEnabled = true;

	/**
	 * Passed to ArrayAdapter as the layout resource and also used as the view id looked up inside
	 * each row to find its ParentChildListItemLayout.
	 */
	private int mItemContainerLayoutId;
	
	/**
	 * Holder of the row bound most recently; every enabled getView call overwrites it.
	 */
	private BaseViewHolder mHolder;

	public ParentChildListAdapter(Context context, int resource, TreeNode<DataObject> dataNode) {
		super(context, resource, dataNode.getSortedChildNodes());
		mRootNode = dataNode;
		mChildNodes = dataNode.getSortedChildNodes();
		mParentNodes = getParentNodes(dataNode);
		mItemContainerLayoutId = resource;
	}

	public TreeNode<DataObject> getRootNode() {
		return mRootNode;
	}

	public void setDisabled(){
		mIsEnabled = false;
	}

	public void refreshDataSet(TreeNode<DataObject> dataNode){
		if(dataNode != null){
			// Only refresh when called on the main thread
			if(Thread.currentThread().getId() == 1){
				mIsEnabled = true;
				// mRootNode is not replaced here, so getRootNode keeps returning the node given to
				// the constructor.
				mChildNodes = dataNode.getSortedChildNodes();
				mParentNodes = getParentNodes(dataNode);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * The ancestor chain followed by dataNode itself, so the current node is always the last
	 * parent row.
	 */
	private List<TreeNode<DataObject>> getParentNodes(TreeNode<DataObject> dataNode) {
		List<TreeNode<DataObject>> parentNodes = new ArrayList<TreeNode<DataObject>>();
		parentNodes.addAll(dataNode.getParentNodes());
		parentNodes.add(dataNode);
		return parentNodes;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// When disabled, a recycled row is returned as it is and a new row is only created if none
		// is given; no listener or layout state is applied to either.
		if(mIsEnabled){
			convertView = getView(position, convertView);
			// Must come first, because the three steps after it work on mHolder.
			initBaseHolder(convertView);		
			setItemSelectionListener(position);
			hideViewIfNeeded(position);
			applyListItemLayout(position);
		} else if(convertView == null){
			convertView = getView(position, convertView);
		}
		return convertView;
	}

	protected abstract View getView(int position, View convertView2);

	private void initBaseHolder(View convertView) {
		mHolder = getViewHolder();
		mHolder.mItemContainerLayout = (ParentChildListItemLayout) convertView.findViewById(mItemContainerLayoutId);
	}

	private void setItemSelectionListener(final int position) {
		// Captured locally because mHolder is reassigned as later rows bind, and the callbacks
		// must act on this row's holder.
		final BaseViewHolder holder = mHolder;
		mHolder.mItemContainerLayout.setSelectionListener(new ParentChildListItemLayout.SelectionListener() {
			@Override
			public void onListItemSelected() {
				handleListItemSelected(holder, position);		
			}
			@Override
			public void onParentItemUnselected() {
				handleParentItemUnselected(holder, position);				
			}
		});
	}

	protected void handleListItemSelected(BaseViewHolder holder, int position) {};

	protected void handleParentItemUnselected(BaseViewHolder holder, int position) {};

	private void hideViewIfNeeded(int position) {
		// Only child rows are hidden; INVISIBLE keeps their space in the list.
		if(mShouldHideChildren && position >= mParentNodes.size()){
			mHolder.mItemContainerLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void applyListItemLayout(int position) {
		int numberOfParentItems = mParentNodes.size();
		// With 3 parent rows and 4 children, positions 0 to 2 are parents and position 5 is child
		// index 2.
		if(position < numberOfParentItems){
			DataObject nodeData = getDataOfParentAtPosition(position);
			setUpParentItemLayout(position, nodeData);
		} else {
			DataObject nodeData = getDataOfChildAtPosition(position);
			setUpChildItemLayout(position, nodeData);			
		}
	}

	protected void setUpChildItemLayout(int position, DataObject data) {
		mHolder.mItemContainerLayout.setListItemUnselected();		
	}

	protected void setUpParentItemLayout(int position, DataObject data) {
		// With 3 parents, rows 0 and 1 are unselected parents and row 2 is selected; with a single
		// parent row at position 0, it stays an unselected parent.
		if(isLastParentItem(position)&&(position > 0)){
			mHolder.mItemContainerLayout.setListItemSelected();
		} else {
			mHolder.mItemContainerLayout.setParentItemUnselected();
		}
	}

	protected boolean isLastParentItem(int position){
		return position == mParentNodes.size() - 1 ? true : false;
	}

	@Override
	public int getCount() {
		return (mChildNodes.size() + mParentNodes.size());
	}	

	@Override
	public TreeNode<DataObject> getItem(int position) {
		int numberOfParentItems = mParentNodes.size();
		return position < numberOfParentItems ? mParentNodes.get(position) : mChildNodes.get(position - numberOfParentItems);
	}

	/**
	 * The search starts from the first child; with no children there is nothing to start from, so
	 * the node counts as not found.
	 */
	public TreeNode<DataObject> getNodeById(long id) throws NodeNotFoundException{
		if(mChildNodes.size() > 0){
			return mChildNodes.get(0).getNodeById(id);
		} else {
			throw new NodeNotFoundException(id);
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	private DataObject getDataOfParentAtPosition(int position){
		return mParentNodes.get(position).getData();
	}
	
	private DataObject getDataOfChildAtPosition(int position){
		return mChildNodes.get(position - mParentNodes.size()).getData();
	}

	public int getChildNodesCount() {
		return mChildNodes.size();
	}

	public int getParentNodesCount() {
		return mParentNodes.size();
	}

	/**
	 * Called on every enabled getView; initBaseHolder fills the container layout of the holder
	 * this returns.
	 */
	protected abstract ParentChildListAdapter<DataObject>.BaseViewHolder getViewHolder();

	public void setShouldHideChildren(boolean shouldHideChildren) {
		mShouldHideChildren = shouldHideChildren;		
	}

	/**
	 * An inner class, so each holder belongs to one adapter instance; only the enclosing adapter
	 * reads its layout field.
	 */
	public class BaseViewHolder {
		private ParentChildListItemLayout mItemContainerLayout;	

		protected BaseViewHolder() {}
	}
}
