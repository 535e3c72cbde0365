package com.ibm.wsspi.odc;

/**
 * A change to an ODC tree, delivered to the tree's listeners.
 */
public interface ODCEvent {

    /**
     * Returns the node type of a node change, the edge type of an edge change or the property
     * descriptor of a property change.
     */
    ODCEventType getEventType();
}
