package com.ibm.wsspi.odc;

/**
 * A link from a parent node (the source) to a child node (the destination).
 */
public interface ODCEdge {

    /**
     * The parent end; getDstNode returns the child.
     */
    ODCNode getSrcNode();

    ODCNode getDstNode();
}
