package com.ibm.wsspi.odc;

/**
 * The ODC service of this process: it knows the node types and holds the ODC trees.
 */
public interface ODCManager {

    /** Returns the node type of the given name, or null when there is none. */
    ODCNodeType getNodeType(String name);
}
