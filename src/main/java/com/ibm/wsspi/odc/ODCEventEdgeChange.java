package com.ibm.wsspi.odc;

/**
 * An edge was added to or removed from the tree.
 */
public interface ODCEventEdgeChange extends ODCEvent {

    /** Returns the parent end of the edge. */
    ODCNode getSrcNode();

    /** Returns the child end of the edge. */
    ODCNode getDstNode();

    /** True for an added edge, false for a removed one. */
    boolean isAdd();
}
