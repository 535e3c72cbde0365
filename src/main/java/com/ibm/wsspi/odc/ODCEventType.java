package com.ibm.wsspi.odc;

/**
 * The type of an ODC event. Node types, edge types and property descriptors are event types:
 * an event about a node, an edge or a property carries the node type, edge type or descriptor it
 * concerns, and listeners name the ones they want in interestEventTypes(). Types are compared by
 * identity.
 */
public interface ODCEventType {

    /** Returns the name of this type. */
    String getName();
}
