package com.ibm.ws.odc.nd;

import com.ibm.ws.odc.ODCEventImpl;
import com.ibm.wsspi.odc.ODCEventEdgeChange;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCNode;

/**
 * An edge was added or removed. The paths of its two ends travel with the event, so another
 * tree can apply it.
 */
public class ODCEventEdgeChangeImpl extends ODCEventImpl implements ODCEventEdgeChange {

    private static final long serialVersionUID = 1L;

    public final String parentPath;
    public final String childPath;
    private boolean add;
    /**
     * Transient: after deserialization this is null, so getSrcNode, getDstNode and getEventType
     * return null and only the two paths remain.
     */
    private transient ODCEdgeImpl edge;

    public ODCEventEdgeChangeImpl(boolean add, ODCEdgeImpl edge, boolean local, String transactionName) {
        super(local, transactionName);
        this.add = add;
        this.edge = edge;
        // The paths are copied at construction, so they stay readable after the nodes have left
        // the tree.
        this.parentPath = edge.getSrcNode().getPath();
        this.childPath = edge.getDstNode().getPath();
    }

    /** Returns the edge, or null in another process than the one that made the event. */
    public ODCEdgeImpl getEdge() {
        return this.edge;
    }

    public ODCNode getSrcNode() {
        return (this.edge == null) ? null : this.edge.getSrcNode();
    }

    public ODCNode getDstNode() {
        return (this.edge == null) ? null : this.edge.getDstNode();
    }

    public boolean isAdd() {
        return this.add;
    }

    /** The event type of an edge change is the edge's type. */
    public ODCEventType getEventType() {
        return (this.edge == null) ? null : this.edge.getType();
    }

    public void reverseEvent() {
        // Only the direction flips; paths and edge stay, so reversing twice gives the original
        // event.
        this.add = !this.add;
    }

    /** An add and a removal of the same edge undo each other. */
    public boolean isReverse(ODCEventImpl other) {
        if (!(other instanceof ODCEventEdgeChangeImpl)) return false;
        ODCEventEdgeChangeImpl that = (ODCEventEdgeChangeImpl) other;
        // Matched by path, not by node object, so events from another process or for a re-made
        // node still pair up.
        return (that.add != this.add) && that.parentPath.equals(this.parentPath) && that.childPath.equals(this.childPath);
    }

    public String toString() {
        return "ODCEventEdgeChange[" + (this.add ? "add " : "remove ") + this.parentPath + " -> " + this.childPath + ", " + describe() + "]";
    }
}
