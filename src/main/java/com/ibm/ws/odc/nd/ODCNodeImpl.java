package com.ibm.ws.odc.nd;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.ODCUtil;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.wsspi.odc.ODCEdgeType;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCNodeType;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCPropertyType;
import com.ibm.wsspi.odc.ODCPropertyValueWrapper;
import com.ibm.wsspi.odc.ODCTree;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * A node of an ODC tree. It keeps its properties (by name; a property without a value has its
 * descriptor's default), its children, its parents and its transient properties. Links are made
 * and broken through the tree, which records the events; the lists here are only changed by
 * addEdge and removeEdge.
 * <p>
 * print writes the node as XML: an element named after the node type with a name attribute, one
 * &lt;property name="..." value="..."/&gt; element per value, one &lt;edge parent="path"/&gt;
 * element per parent other than the primary one, then the children whose primary parent this is.
 * For example:
 * <pre>
 *   &lt;cell name="c1"&gt;
 *     &lt;node name="n1"&gt;
 *       &lt;server name="s1"&gt;
 *         &lt;property name="serverState" value="STARTED"/&gt;
 *         &lt;edge parent="/cell/c1/cluster/cl1"/&gt;
 *       &lt;/server&gt;
 *     &lt;/node&gt;
 *   &lt;/cell&gt;
 * </pre>
 * An edge may name a node written further on.
 */
public class ODCNodeImpl implements ODCNode {

    private static final TraceComponent tc = TrUtil.register(ODCNodeImpl.class);
    /**
     * Zero-length arrays for toArray, which makes a new array of the right size; being empty, they
     * can be shared.
     */
    private static final ODCNode[] nullNodeArray = new ODCNode[0];
    private static final ODCPropertyDescriptor[] nullDescriptorArray = new ODCPropertyDescriptor[0];

    private final String name;
    private final ODCNodeType type;
    private final String path;
    /** The primary parent. It is kept after removal, so a rollback can put the node back. */
    private final ODCNode parent;
    /**
     * Local nodes stay in this process: getTreeEvents skips them unless it is an integrity check,
     * and print writes them only when verbose.
     */
    private final boolean local;
    private ODCTreeImpl tree;
    private boolean registered = false;
    /**
     * Guarded by this node's lock; select, addEdge, removeEdge and removeNode take it.
     */
    private final List children = new ArrayList();
    /**
     * Guarded by the lock of the node that owns the list; a parent's addEdge and removeEdge take
     * the child's lock to change it.
     */
    private final List parents = new ArrayList();
    /** Values by property name; properties without a value are absent. */
    private final Map properties = new LinkedHashMap();
    /**
     * Properties synchronizes its own methods; getTransientProperties hands out this object, not a
     * copy.
     */
    private final Properties transientProperties = new Properties();

    /**
     * Creates the root of a tree. Its path is empty, so its children's paths start with "/".
     */
    public ODCNodeImpl(String name, ODCNodeType type, ODCTreeImpl tree) {
        this.name = name;
        this.type = type;
        this.tree = tree;
        this.parent = null;
        // A root is never local.
        this.local = false;
        this.path = "";
    }

    /**
     * Creates a node below the given primary parent; the tree adds it and its parent edge.
     */
    public ODCNodeImpl(String name, ODCNodeType type, ODCNode parent, boolean local) {
        this.name = name;
        this.type = type;
        this.parent = parent;
        this.local = local;
        // With a null parent the path starts at "/type/name", like a child of the root.
        String parentPath = (parent == null) ? "" : parent.getPath();
        // Interned, so all equal paths are the same String object.
        this.path = (parentPath + "/" + type.getName() + "/" + name).intern();
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public String getLongName() {
        return this.path;
    }

    public ODCNodeType getType() {
        return this.type;
    }

    public boolean is(ODCNodeType type) {
        // Types are compared by identity here, as in select and checkOwnProperty.
        return this.type == type;
    }

    public ODCTree getTree() {
        return this.tree;
    }

    /** Sets the tree when the node is added; null marks the node removed. */
    public void setTree(ODCTreeImpl tree) {
        this.tree = tree;
    }

    public boolean isLocal() {
        return this.local;
    }

    public boolean isRegistered() {
        return this.registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isOnMyCell() {
        return isAtOrBelow(ODCUtil.getMyCellPath());
    }

    public boolean isOnMyNode() {
        return isAtOrBelow(ODCUtil.getMyNodePath());
    }

    public boolean isOnMyServer() {
        return isAtOrBelow(ODCUtil.getMyServerPath());
    }

    private boolean isAtOrBelow(String otherPath) {
        // The "/" keeps "/cell/c1" from matching "/cell/c10"; "/cell/c1/node/n1" matches.
        return this.path.equals(otherPath) || this.path.startsWith(otherPath + "/");
    }

    //------------------------------------------------------------------------------
    // Links
    //------------------------------------------------------------------------------

    public ODCNode getParent() {
        return this.parent;
    }

    public ODCNode getParent(ODCNodeType type) {
        ODCNode[] nodes = getParents(type);
        // The first match in the parents list, which keeps the order in which edges were added.
        return (nodes.length == 0) ? null : nodes[0];
    }

    public ODCNode[] getParents(ODCNodeType type) {
        return select(this.parents, type, null);
    }

    public ODCNode[] getChildren() {
        return select(this.children, null, null);
    }

    public ODCNode[] getChildren(ODCNodeType type) {
        return select(this.children, type, null);
    }

    public ODCNode getChild(ODCNodeType type, String name) {
        ODCNode[] nodes = select(this.children, type, name);
        return (nodes.length == 0) ? null : nodes[0];
    }

    public int childCount(ODCNodeType type) {
        return getChildren(type).length;
    }

    public int parentCount(ODCNodeType type) {
        return getParents(type).length;
    }

    public ODCNode getNode(ODCNodeType type) {
        ODCNode[] nodes = getNodes(type);
        return (nodes.length == 0) ? null : nodes[0];
    }

    public ODCNode getNode(ODCNodeType type, String name) {
        ODCNode node = getChild(type, name);
        if (node == null) {
            // Children are searched first, so a child wins over a parent with the same type and
            // name.
            ODCNode[] nodes = select(this.parents, type, name);
            if (nodes.length > 0) node = nodes[0];
        }
        return node;
    }

    public ODCNode[] getNodes(ODCNodeType type) {
        ODCNode[] children = getChildren(type);
        ODCNode[] parents = getParents(type);
        // With no parents the children array is returned as it is, without a copy.
        if (parents.length == 0) return children;
        ODCNode[] nodes = new ODCNode[children.length + parents.length];
        System.arraycopy(children, 0, nodes, 0, children.length);
        System.arraycopy(parents, 0, nodes, children.length, parents.length);
        return nodes;
    }

    /** Returns the nodes of the list with the given type and name; null matches any. */
    private synchronized ODCNode[] select(List nodes, ODCNodeType type, String name) {
        List result = new ArrayList(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            ODCNode node = (ODCNode) nodes.get(i);
            if ((type == null || node.getType() == type) && (name == null || name.equals(node.getName()))) result.add(node);
        }
        return (ODCNode[]) result.toArray(nullNodeArray);
    }

    /** Links the child below this node; false when it already was. Called by the tree. */
    public boolean addEdge(ODCNodeImpl child) {
        // The two locks are taken one after the other, never together, so no lock order between
        // parent and child is needed. Between the blocks a reader can see the child here before
        // this node shows in its parents.
        synchronized (this) {
            // The duplicate check is made on children only; the parents list follows it.
            if (this.children.contains(child)) return false;
            this.children.add(child);
        }
        synchronized (child) {
            child.parents.add(this);
        }
        return true;
    }

    /** Unlinks the child; false when it was not linked. Called by the tree. */
    public boolean removeEdge(ODCNodeImpl child) {
        synchronized (this) {
            // Whether the edge existed is decided by the children list; the parents list follows
            // it.
            if (!this.children.remove(child)) return false;
        }
        synchronized (child) {
            child.parents.remove(this);
        }
        return true;
    }

    private boolean isPrimaryParentOf(ODCNode child) {
        // Compared by path, not by reference: a node re-made by a rollback is another object with
        // the same path.
        return (child.getParent() != null) && child.getParent().getPath().equals(this.path);
    }

    /** Returns the tree, or throws when this node was removed. */
    private ODCTreeImpl liveTree() throws ODCException {
        ODCTreeImpl tree = this.tree;
        if (tree == null) throw new ODCException("node was removed from its tree: " + this);
        return tree;
    }

    public void addNode(ODCNode other) throws ODCException {
        ODCTreeImpl tree = liveTree();
        ODCEdgeType edgeType = this.type.getEdgeType(other.getType());
        // When the edge type's parent type is not this node's type, the other node is taken as the
        // parent. For a cluster-to-server edge, calling this on a server with a cluster links the
        // cluster above the server.
        if ((edgeType != null) && (edgeType.getParentType() != this.type)) {
            tree.obtainEdge(other, this);
        } else {
            // also the case without an edge type, which the tree traces and ignores
            tree.obtainEdge(this, other);
        }
    }

    public void addChild(ODCNode child) throws ODCException {
        liveTree().obtainEdge(this, child);
    }

    public void removeNode(ODCNode other) throws ODCException {
        boolean isChild;
        boolean isParent;
        // Both looked up under one lock; the removal itself runs outside it, because it takes
        // other locks.
        synchronized (this) {
            isChild = this.children.contains(other);
            isParent = this.parents.contains(other);
        }
        if (isChild) {
            removeChild(other);
        } else if (isParent) {
            // The parent applies its own removeChild rule: if it is this node's primary parent,
            // this whole node is removed, not just the edge.
            other.removeChild(this);
        } else if (tc.isDebugEnabled()) {
            Tr.debug(tc, "removeNode: " + other + " is not linked to " + this);
        }
    }

    public void removeChild(ODCNode child) throws ODCException {
        ODCTreeImpl tree = liveTree();
        // Unlinking a child from its primary parent removes the child and its subtree; from any
        // other parent only the edge goes.
        if (isPrimaryParentOf(child)) {
            child.remove();
        } else {
            tree.releaseEdge(this, child);
        }
    }

    public void remove() throws ODCException {
        remove(null);
    }

    /**
     * Removes this node with the events carrying the attachment: first the children (those whose
     * primary parent this is are removed, the others only unlinked), then the links to the
     * parents, then the node itself. A rollback undoes this in reverse order.
     */
    public void remove(Object attachment) throws ODCException {
        ODCTreeImpl tree = this.tree;
        // A removed node has a null tree (see setTree), so a second remove does nothing.
        if (tree == null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "remove: already removed " + this);
            return;
        }
        if (tc.isEntryEnabled()) Tr.entry(tc, "remove", this);
        // The whole removal holds the tree's lock, so its events do not interleave with other work
        // that takes the same lock.
        synchronized (tree) {
            // getChildren returns a copy, so releasing edges and removing children can change the
            // list during the loop.
            ODCNode[] children = getChildren();
            for (int i = 0; i < children.length; i++) {
                if (isPrimaryParentOf(children[i])) {
                    ((ODCNodeImpl) children[i]).remove(attachment);
                } else {
                    tree.releaseEdge(this, children[i], attachment);
                }
            }
            // Taken after the children are gone; this includes the primary parent, whose edge is
            // released too.
            ODCNode[] parents = select(this.parents, null, null);
            for (int i = 0; i < parents.length; i++) {
                tree.releaseEdge(parents[i], this, attachment);
            }
            // The node itself goes last, once none of its links are left.
            tree.releaseNode(this, attachment);
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "remove");
    }

    //------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------

    /**
     * Throws unless the descriptor is one of this node's type: a property of another node type
     * is not a property of this node.
     */
    private void checkOwnProperty(ODCPropertyDescriptor descriptor) throws ODCException {
        // Compared by identity: a descriptor of another node type is refused even if the name
        // matches.
        if (descriptor.getNodeType() != this.type) {
            throw new ODCException("property " + descriptor + " is not a property of " + this.type.getName() + " node " + this);
        }
    }

    public Object getProperty(ODCPropertyDescriptor descriptor) throws ODCException {
        // A null descriptor gives null rather than an exception.
        if (descriptor == null) return null;
        checkOwnProperty(descriptor);
        Object value;
        synchronized (this) {
            value = this.properties.get(descriptor.getName());
        }
        // Absent means never set or set to null; the descriptor's default, which may itself be
        // null, stands in.
        return (value != null) ? value : descriptor.getDefaultValue();
    }

    public boolean getBooleanProperty(ODCPropertyDescriptor descriptor) throws ODCException {
        Object value = getProperty(descriptor);
        if (value instanceof Boolean) return ((Boolean) value).booleanValue();
        // Other values are read as text, so " TRUE " gives true; null or any other text gives
        // false.
        return (value != null) && Boolean.valueOf(value.toString().trim()).booleanValue();
    }

    public int getIntProperty(ODCPropertyDescriptor descriptor) throws ODCException {
        Object value = getProperty(descriptor);
        // intValue truncates, so 3.9 gives 3; a long outside the int range wraps.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value == null) throw new ODCException("property " + descriptor + " has no value on " + this);
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new ODCException("property " + descriptor + " of " + this + " is not a number: " + value, e);
        }
    }

    public void setProperty(ODCPropertyDescriptor descriptor, Object value) throws ODCException {
        ODCTreeImpl tree = this.tree;
        // A removed node has no tree, so its events are named "unknown".
        String transactionName = (tree == null) ? "unknown" : tree.getCurrentTransactionName();
        setProperty(new ODCEventSetPropertyImpl(this, descriptor, value, this.local, transactionName));
    }

    public void setBooleanProperty(ODCPropertyDescriptor descriptor, boolean value) throws ODCException {
        setProperty(descriptor, Boolean.valueOf(value));
    }

    public void setIntProperty(ODCPropertyDescriptor descriptor, int value) throws ODCException {
        setProperty(descriptor, Integer.valueOf(value));
    }

    public ODCPropertyDescriptor setProperty(String name, Object value) throws ODCException {
        ODCPropertyDescriptor descriptor = this.type.getPropertyDescriptor(name);
        // Only unknown names starting with "cp." get a string descriptor made on the spot; any
        // other unknown name throws below.
        if ((descriptor == null) && name.startsWith("cp.")) {
            descriptor = this.type.createPropertyDescriptor(name, ODCPropertyType.STRING, null, true);
        }
        if (descriptor == null) {
            throw new ODCException("node type " + this.type.getName() + " has no property " + name);
        }
        setProperty(descriptor, value);
        return descriptor;
    }

    /**
     * Applies a property event to this node and reports it to the tree. Plain text given for a
     * property of another type is converted; a wrapped value is taken as it is. Nothing happens
     * when the value equals the current one, unless the wrapper forces it.
     */
    public void setProperty(ODCEventSetPropertyImpl event) throws ODCException {
        ODCPropertyDescriptor descriptor = event.getPropertyDescriptor();
        checkOwnProperty(descriptor);
        Object raw = event.getRawNewValue();
        boolean forced = event.isForced();
        Object value = event.getNewValue();
        // Only plain strings are parsed; a string inside a wrapper is stored as a string.
        if ((value instanceof String) && !(raw instanceof ODCPropertyValueWrapper)) {
            try {
                value = descriptor.getType().parse((String) value);
            } catch (RuntimeException e) {
                throw new ODCException("bad value for " + descriptor + " on " + this + ": " + value, e);
            }
        }
        Object oldValue;
        synchronized (this) {
            oldValue = this.properties.get(descriptor.getName());
            // A forced set skips this check, so it is stored and announced even when the value is
            // unchanged.
            if (!forced && Objects.equals(oldValue, value)) {
                if (tc.isDebugEnabled()) Tr.debug(tc, "setProperty: unchanged " + descriptor + " on " + this);
                return;
            }
            // A null value removes the entry, so getProperty shows the descriptor's default again.
            if (value == null) {
                this.properties.remove(descriptor.getName());
            } else {
                this.properties.put(descriptor.getName(), value);
            }
        }
        // The old value is the stored one, null when absent, never the default.
        event.setOldValue(oldValue);
        ODCTreeImpl tree = this.tree;
        // A removed node still takes the value but announces nothing.
        if (tree != null) tree.notifyListeners(event);
    }

    public synchronized Map getProperties() {
        // A copy, so callers can iterate while other threads set properties.
        return new LinkedHashMap(this.properties);
    }

    public synchronized ODCPropertyDescriptor[] getPropertyDescriptors() {
        List descriptors = new ArrayList(this.properties.size());
        for (Iterator it = this.properties.keySet().iterator(); it.hasNext();) {
            ODCPropertyDescriptor descriptor = this.type.getPropertyDescriptor((String) it.next());
            // Names without a descriptor in the node type are left out.
            if (descriptor != null) descriptors.add(descriptor);
        }
        return (ODCPropertyDescriptor[]) descriptors.toArray(nullDescriptorArray);
    }

    public Properties getTransientProperties() {
        return this.transientProperties;
    }

    //------------------------------------------------------------------------------
    // Whole subtree
    //------------------------------------------------------------------------------

    public void getTreeEvents(boolean isIntegrityCheck, List edges, List nodes) {
        ODCTreeImpl tree = this.tree;
        if (tree == null) return;
        synchronized (tree) {
            String transactionName = tree.getCurrentTransactionName();
            ODCNode[] children = getChildren();
            for (int i = 0; i < children.length; i++) {
                ODCNodeImpl child = (ODCNodeImpl) children[i];
                // A local child and everything below it are skipped unless this is an integrity
                // check.
                if (child.isLocal() && !isIntegrityCheck) continue;
                // A child gets node and property events only from its primary parent; any other
                // parent adds just an edge event, so each node is sent once.
                if (isPrimaryParentOf(child)) {
                    nodes.add(new ODCEventNodeChangeImpl(true, child, child.isLocal(), transactionName));
                    // Only stored values are sent; defaults are not.
                    Map values = child.getProperties();
                    for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
                        Map.Entry entry = (Map.Entry) it.next();
                        ODCPropertyDescriptor descriptor = child.type.getPropertyDescriptor((String) entry.getKey());
                        // Properties that are not global are sent only for an integrity check.
                        if ((descriptor != null) && (isIntegrityCheck || descriptor.isGlobal())) {
                            nodes.add(new ODCEventSetPropertyImpl(child, descriptor, entry.getValue(), child.isLocal(), transactionName));
                        }
                    }
                    // The walk goes down after the child's own events, so a node's add always
                    // comes before its children's. Edge events go to a separate list and may name
                    // nodes added further on.
                    child.getTreeEvents(isIntegrityCheck, edges, nodes);
                } else {
                    ODCEdgeImpl edge = new ODCEdgeImpl(this, child, this.type.getEdgeType(child.getType()));
                    // The edge is local when either end is.
                    edges.add(new ODCEventEdgeChangeImpl(true, edge, this.local || child.isLocal(), transactionName));
                }
            }
        }
    }

    /**
     * Writes this node and the nodes below it as XML (see the class comment). Local nodes and
     * properties that are not global stay in this process, so they are written only in the
     * verbose form, which is meant for reading.
     */
    public void print(PrintStream out, boolean verbose) {
        print(out, verbose, "");
    }

    private void print(PrintStream out, boolean verbose, String indent) {
        out.print(indent);
        out.print("<" + this.type.getName() + " name=\"" + escape(this.name) + "\"");
        if (this.local) out.print(" local=\"true\"");
        out.println(">");
        String inner = indent + "  ";
        Map values = getProperties();
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            ODCPropertyDescriptor descriptor = this.type.getPropertyDescriptor((String) entry.getKey());
            // Outside verbose mode, values whose name has no descriptor are left out as well.
            if (!verbose && (descriptor == null || !descriptor.isGlobal())) continue;
            out.println(inner + "<property name=\"" + escape((String) entry.getKey()) + "\" value=\"" + escape(String.valueOf(entry.getValue())) + "\"/>");
        }
        ODCNode[] parents = select(this.parents, null, null);
        for (int i = 0; i < parents.length; i++) {
            // The primary parent is shown by nesting, so it gets no edge element.
            if (parents[i] == this.parent || (!verbose && parents[i].isLocal())) continue;
            out.println(inner + "<edge parent=\"" + escape(parents[i].getPath()) + "\"/>");
        }
        ODCNode[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            // Each node is written once, under its primary parent; its other parents get an edge
            // element instead.
            if (!isPrimaryParentOf(children[i]) || (!verbose && children[i].isLocal())) continue;
            ((ODCNodeImpl) children[i]).print(out, verbose, inner);
        }
        out.print(indent);
        out.println("</" + this.type.getName() + ">");
    }

    /** Escapes text for an XML attribute value. */
    private static String escape(String text) {
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buffer.append("&amp;"); break;
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '"': buffer.append("&quot;"); break;
                case '\'': buffer.append("&apos;"); break;
                // Written as character references, because XML attribute-value normalization turns
                // literal newlines, returns and tabs into spaces.
                case '\n': buffer.append("&#10;"); break;
                case '\r': buffer.append("&#13;"); break;
                case '\t': buffer.append("&#9;"); break;
                default: buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /** The path, or for the root "/type/name". */
    public String toString() {
        // A root's path is empty, so it is shown as "/type/name".
        return (this.path.length() == 0) ? "/" + this.type.getName() + "/" + this.name : this.path;
    }
}
