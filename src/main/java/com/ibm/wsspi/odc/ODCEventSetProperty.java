package com.ibm.wsspi.odc;

/**
 * A property of a node was set or cleared.
 */
public interface ODCEventSetProperty extends ODCEvent {

    /**
     * The node whose property changed; compare its type by identity.
     */
    ODCNode getNode();

    ODCPropertyDescriptor getPropertyDescriptor();

    /** Returns the new value, unwrapped; null when the property was cleared. */
    Object getNewValue();
}
