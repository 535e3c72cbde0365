package com.ibm.wsspi.odc;

/**
 * The type of an edge: it links a parent node type to a child node type.
 */
public interface ODCEdgeType extends ODCEventType {

    /**
     * The type of the edge's source node; getChildType gives the destination's type.
     */
    ODCNodeType getParentType();

    ODCNodeType getChildType();
}
