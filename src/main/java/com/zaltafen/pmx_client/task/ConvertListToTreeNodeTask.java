/*
 * Builds a forest of TreeNodes from a flat list of node data using each item's id and parent id,
 * then returns the root nodes sorted by position. Failure is signalled through BaseTask's
 * mException, so the listener gets onTaskFailed.
 */
package com.zaltafen.pmx_client.task;

import com.zaltafen.pmx_client.models.AbstractNodeData;
import com.zaltafen.pmx_client.models.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertListToTreeNodeTask<DataObject extends AbstractNodeData>
        extends BaseTask<List<DataObject>, Void, List<TreeNode<DataObject>>> {

    /**
     * Only the list given to the constructor is converted; parameters passed to execute are
     * ignored.
     */
    private List<DataObject> mDataObjects;

    public ConvertListToTreeNodeTask(List<DataObject> dataObjects,
                                     TaskListener<List<TreeNode<DataObject>>> listener) {
        super(listener);
        mDataObjects = dataObjects;
    }

    @Override
    protected List<TreeNode<DataObject>> doInBackground(List<DataObject>... params) {
        // An empty list sets mException and returns null, which BaseTask reports through
        // onTaskFailed.
        return (mDataObjects.size() > 0) ?
                sortTreeNodesByPosition(convertToTreeNodeList()) : invokeTaskFailed("There was no list given to the converter task.");
    }

    private List<TreeNode<DataObject>> convertToTreeNodeList() {
        Map<Long, TreeNode<DataObject>> nodesMap = convertListToHashMap();
        List<TreeNode<DataObject>> rootNodes = new ArrayList<>();

        // HashMap iteration order is unspecified, so the order in which children are added does
        // not follow the input list.
        for (Map.Entry<Long, TreeNode<DataObject>> nodesMapEntry : nodesMap.entrySet()) {
            TreeNode<DataObject> node = nodesMapEntry.getValue();
            DataObject dataObject = node.getData();

            Long parentId = dataObject.getParentId();
            // A node whose parent id is missing from the list is neither a root nor a child, so it
            // is dropped from the result.
            if (parentId == null) {
                rootNodes.add(node);
            } else {
                TreeNode<DataObject> parentNode = nodesMap.get(parentId);
                if (parentNode != null) {
                    parentNode.addChildNode(node);
                }
            }
        }
        return rootNodes;
    }

    private Map<Long, TreeNode<DataObject>> convertListToHashMap() {
        Map<Long, TreeNode<DataObject>> nodesMap = new HashMap<>();
        for (DataObject dataObject : mDataObjects) {
            // If two items share an id, the later one replaces the earlier, and the earlier one is
            // lost.
            nodesMap.put(dataObject.getId(), new TreeNode<>(dataObject));
        }
        return nodesMap;
    }

    /**
     * Only the root list is sorted; child order is left as built.
     */
    private List<TreeNode<DataObject>> sortTreeNodesByPosition(List<TreeNode<DataObject>> treeNodes) {
        Collections.sort(treeNodes, new Comparator<TreeNode<DataObject>>() {
            @Override
            public int compare(TreeNode<DataObject> node1, TreeNode<DataObject> node2) {
                // Sorts by ascending position. For positions 3 and 1 the difference is 2, so the
                // node at position 1 comes first.
                return node1.getData().getPosition() - node2.getData().getPosition();
            }
        });
        return treeNodes;
    }

    private List<TreeNode<DataObject>> invokeTaskFailed(String errorMessage) {
        mException = new Exception(errorMessage);
        return null;
    }

}
