/*
 * Checked exception for a missing node, optionally naming the data id that was searched.
 */
package com.zaltafen.pmx_client.exceptions;

public class NodeNotFoundException extends Exception {

    public NodeNotFoundException() {
        super("No node was found");
    }

    public NodeNotFoundException(long dataId) {
        super("No node was found with data id: " + dataId);
    }
}
