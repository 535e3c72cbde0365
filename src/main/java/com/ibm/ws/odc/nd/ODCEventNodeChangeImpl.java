package com.ibm.ws.odc.nd;

import com.ibm.ws.odc.ODCEventImpl;
import com.ibm.wsspi.odc.ODCEventNodeChange;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;

/**
 * A node was added or removed. The node's name, type name and primary parent path travel with
 * the event, so another tree can apply it; the node's path is parentPath/nodeTypeName/nodeName.
 */
public class ODCEventNodeChangeImpl extends ODCEventImpl implements ODCEventNodeChange {

    private static final long serialVersionUID = 1L;

    public final String nodeName;
    public final String nodeTypeName;
    public final String parentPath;
    private boolean add;
    private transient ODCNode node;

    public ODCEventNodeChangeImpl(boolean add, ODCNode node, boolean local, String transactionName) {
        super(local, transactionName);
        this.add = add;
        this.node = node;
        this.nodeName = node.getName();
        this.nodeTypeName = node.getType().getName();
        // A root has no parent, so parentPath is "" and getNodePath gives "/type/name", the same
        // text as ODCNodeImpl.toString for a root.
        this.parentPath = (node.getParent() == null) ? "" : node.getParent().getPath();
    }

    /** Returns the node, or null in another process than the one that made the event. */
    public ODCNode getNode() {
        return this.node;
    }

    public boolean isAdd() {
        return this.add;
    }

    /** The event type of a node change is the node's type. */
    public ODCEventType getEventType() {
        // A received event has no node, so the type is looked up by its name through ODCHelper.
        return (this.node != null) ? this.node.getType() : ODCHelper.getInstance().getNodeType(this.nodeTypeName);
    }

    public String getNodePath() {
        // Built like an ODCNodeImpl path: "/cell/c1" + "/" + "node" + "/" + "n1" gives
        // "/cell/c1/node/n1".
        return this.parentPath + "/" + this.nodeTypeName + "/" + this.nodeName;
    }

    public void reverseEvent() {
        this.add = !this.add;
    }

    /** An add and a removal of the same node undo each other. */
    public boolean isReverse(ODCEventImpl other) {
        if (!(other instanceof ODCEventNodeChangeImpl)) return false;
        ODCEventNodeChangeImpl that = (ODCEventNodeChangeImpl) other;
        // Compared by rebuilt path, so this works on received events whose node is null.
        return (that.add != this.add) && that.getNodePath().equals(getNodePath());
    }

    public String toString() {
        return "ODCEventNodeChange[" + (this.add ? "add " : "remove ") + getNodePath() + ", " + describe() + "]";
    }
}
