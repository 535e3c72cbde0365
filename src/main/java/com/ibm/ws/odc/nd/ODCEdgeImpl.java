package com.ibm.ws.odc.nd;

import com.ibm.ws.odc.nd.util.Util;
import com.ibm.wsspi.odc.ODCEdge;
import com.ibm.wsspi.odc.ODCEdgeType;
import com.ibm.wsspi.odc.ODCNode;

/**
 * An edge from a parent node (source) to a child node (destination). The nodes themselves hold
 * their links; an edge object describes one link in an event.
 */
public class ODCEdgeImpl implements ODCEdge {

    /**
     * The ends are held as node objects; the event classes copy their paths, because the nodes
     * stay in this process.
     */
    private final ODCNode srcNode;
    private final ODCNode dstNode;
    /**
     * May be null when the two node types have no edge type; ODCNodeImpl.getTreeEvents passes
     * whatever getEdgeType returns.
     */
    private final ODCEdgeType type;

    public ODCEdgeImpl(ODCNode srcNode, ODCNode dstNode, ODCEdgeType type) {
        this.srcNode = srcNode;
        this.dstNode = dstNode;
        this.type = type;
    }

    public ODCNode getSrcNode() {
        return this.srcNode;
    }

    public ODCNode getDstNode() {
        return this.dstNode;
    }

    public ODCEdgeType getType() {
        return this.type;
    }

    /** For example "/cell/c1/cluster/cl1::/cell/c1/node/n1/server/s1". */
    public String toString() {
        return Util.makeEdgeLongName(this.srcNode, this.dstNode);
    }
}
