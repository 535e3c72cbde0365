package com.ibm.wsspi.odc;

/**
 * A node was added to or removed from the tree.
 */
public interface ODCEventNodeChange extends ODCEvent {

    /**
     * The node added or removed; isAdd tells which.
     */
    ODCNode getNode();

    /** True for an added node, false for a removed one. */
    boolean isAdd();
}
