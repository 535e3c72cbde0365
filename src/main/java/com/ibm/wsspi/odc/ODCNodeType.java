package com.ibm.wsspi.odc;

/**
 * The type of an ODC node, for example cell, node or server. A node type knows its property
 * descriptors and the edge types that link it to other node types.
 */
public interface ODCNodeType extends ODCEventType {

    /** Returns the descriptor of the property of this type with the given name, or null. */
    ODCPropertyDescriptor getPropertyDescriptor(String name);

    /**
     * Defines a new property on this type and returns its descriptor. An existing descriptor of
     * that name is returned unchanged.
     */
    ODCPropertyDescriptor createPropertyDescriptor(String name, ODCPropertyType type, Object defaultValue, boolean isCustom);

    /**
     * Returns the edge type between this type and the other one, whichever of the two is the
     * parent, or null when the two types cannot be linked.
     */
    ODCEdgeType getEdgeType(ODCNodeType other);
}
