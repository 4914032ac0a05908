/*
 * A generic tree in which each node holds one data object, a link to its parent and a list of its
 * children. addChildNode builds the tree by setting the child's parent link and appending it.
 * getParentNodes walks the parent links to rebuild a root-first ancestor list in the shared
 * mParentNodes field on every call. getRootNode uses that list, and getNodeById searches
 * depth-first from the root. Sorting children by the data object's position reorders the child
 * list itself.
 */
package com.zaltafen.pmx_client.models;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.NodeNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class TreeNode<DataObject extends AbstractNodeData> {

	private static final String LOG_TAG = TreeNode.class.getSimpleName();

	private DataObject mData;

	private TreeNode<DataObject> mParentNode;

	/**
	 * Ancestor list rebuilt by each getParentNodes call, root first.
	 */
	private List<TreeNode<DataObject>> mParentNodes;

	private List<TreeNode<DataObject>> mChildNodes;

	public TreeNode(DataObject data) {
		this.mData = data;
		mChildNodes = new LinkedList<TreeNode<DataObject>>();
	}

	public void addChildNode(TreeNode<DataObject> child) {
		// Sets the back-link that getParentNodes and getRootNode follow upward.
		child.mParentNode = this;
		this.mChildNodes.add(child);
	}

	public DataObject getData() {
		return this.mData;
	}

	public long getDataId() {
		// A node with null data reports id 0, so a search for id 0 can match it.
		return (mData == null) ? 0 : mData.getId();
	}

	public long getParentDataId() {
		return mParentNode == null ? 0 : mParentNode.getDataId();
	}

	public boolean hasChildNodes() {
		return !this.mChildNodes.isEmpty();
	}

	public List<TreeNode<DataObject>> getSortedChildNodes() {
		// Sorts mChildNodes in place, so later getChildNodes calls also see the sorted order.
		return sortNodes(this.mChildNodes);
	}

	public List<TreeNode<DataObject>> getChildNodes() {
		return mChildNodes;
	}

	public List<DataObject> getChildDataObjects() {
		List<DataObject> childDataObjects = new ArrayList<>();

		final List<TreeNode<DataObject>> sortedChildren = sortNodes(this.mChildNodes);

		for (final TreeNode<DataObject> child : sortedChildren) {
			childDataObjects.add(child.mData);
		}

		return childDataObjects;
	}

	private List<TreeNode<DataObject>> sortNodes(List<TreeNode<DataObject>> nodes) {
		if (nodes != null) {
			// Sorts ascending by position; a child with null data would make getData() fail here.
			Collections.sort(nodes, new Comparator<TreeNode<DataObject>>() {
				@Override
				public int compare(TreeNode<DataObject> item1, TreeNode<DataObject> item2) {
					return (Integer.valueOf(item1.getData().getPosition()))
									.compareTo(Integer.valueOf(item2.getData().getPosition()));
				}
			});
		}

		return nodes;
	}

	public TreeNode<DataObject> getParentNode() {
		return mParentNode;
	}

	public List<TreeNode<DataObject>> getParentNodes() {
		// Replaced on each call, so a list returned earlier is not changed by later calls.
		mParentNodes = new ArrayList<TreeNode<DataObject>>();

		if (null != mParentNode) {
			addParentNodes(mParentNode);
		}

		return mParentNodes;
	}

	private boolean addParentNodes(TreeNode<DataObject> parentNode) {
		boolean areAllParentsInList = true;

		final TreeNode<DataObject> parentsParent = parentNode.getParentNode();

		// Recursion reaches the root first, so for R to A to this, the list becomes [R, A].
		if (null == parentsParent) {
			// add self
			mParentNodes.add(parentNode);
		} else {
			if (addParentNodes(parentsParent)) {
				// add parent's parent nodes
				// add parent
				mParentNodes.add(parentNode);
			} else {
				areAllParentsInList = false;
			}
		}

		return areAllParentsInList;
	}

	/**
	 * Returns a node with dataId value equal to parameter in current tree or throw not found
	 * exception.
	 * 
	 * @param nodeId
	 *            filter parameter
	 * @return First children node that has a dataId property equal to the tree parameter.
	 * @throws NodeNotFoundException
	 */
	public TreeNode<DataObject> getNodeById(long nodeId) throws NodeNotFoundException {
		final TreeNode<DataObject> rootNode = getRootNode();
		return rootNode.findChildNodeWithId(nodeId);
	}

	public long getRootNodeId() {
		return getRootNode().getDataId();
	}

	/**
	 * Returns the root node in current tree. May be "this" node itself.
	 */
	private TreeNode<DataObject> getRootNode() {
		final List<TreeNode<DataObject>> parentNodes = getParentNodes();
		if (parentNodes.size() > 0) {
			// Index 0 holds the root, which has no parents and so returns itself.
			return parentNodes.get(0).getRootNode();
		}
		return this;
	}
	
	/**
	 * Returns this node or the first node below it whose id value matches the parameter.
	 */
	private TreeNode<DataObject> findChildNodeWithId(long theId) throws NodeNotFoundException {
		TreeNode<DataObject> foundNode = this;

		if (getDataId() == theId) {
			// do nothing, we already have our node
		} else {
			// iterate down tree until match found
			for (final TreeNode<DataObject> currentNode : mChildNodes) {
				// Checks children in list order and searches each child's subtree before moving to
				// the next sibling.
				if (currentNode.getDataId() == theId) {
					return currentNode;
				} else {
					try {
						return currentNode.findChildNodeWithId(theId);
					} catch (NodeNotFoundException anException) {
						Log.i(LOG_TAG, ":: findChildNodeWithId :: childNode not found, trying next");
						continue;
					}
				}
			}

			// Reached only when neither this node nor any descendant has the id.
			throw new NodeNotFoundException(theId);
		}

		return foundNode;
	}

	public int getCurrentItemsCount() {
		// Counts children, ancestors and the node itself; 2 children and 3 ancestors give 6.
		return this.mChildNodes.size() + this.getParentNodes().size() + 1;
	}

	public int getChildNodesSize() {
		return this.mChildNodes.size();
	}

	public int getParentNodesSize() {
		return this.getParentNodes().size();
	}

	public boolean hasParent() {
		return this.mParentNode != null;
	}

}
