package com.ibm.wsspi.odc;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A node of an ODC tree. A node has a name and a type, and its path is its primary parent's path
 * followed by "/type/name", for example "/cell/c1/node/n1/server/s1". Besides its primary parent
 * a node may have further parents (a server is also a child of its cluster), so the tree is a
 * graph of typed edges. A node keeps its properties, its children, its parents and transient
 * properties that are never sent anywhere.
 */
public interface ODCNode {

    /**
     * Returns the last part of the path, the name that follows the type.
     */
    String getName();

    /** Returns the path of this node; the root's path is empty. */
    String getPath();

    /** Returns the full name of this node, which is its path. */
    String getLongName();

    /**
     * Returns the type, which decides the properties this node may have and the nodes it may be
     * linked to.
     */
    ODCNodeType getType();

    /** Returns true when this node is of the given type. */
    boolean is(ODCNodeType type);

    /** Returns the tree this node is in, or null once it was removed. */
    ODCTree getTree();

    /** Returns true for a node that is known only in this process. */
    boolean isLocal();

    /** Returns true when this node is my cell or lies below it. */
    boolean isOnMyCell();

    /** Returns true when this node is my node or lies below it. */
    boolean isOnMyNode();

    /** Returns true when this node is my server or lies below it. */
    boolean isOnMyServer();

    /** Returns the primary parent, the one whose path starts this node's path. */
    ODCNode getParent();

    /** Returns the first parent of the given type, or null. */
    ODCNode getParent(ODCNodeType type);

    /**
     * Returns all parents of the given type, since a node may have more than one parent. The
     * result may be empty.
     */
    ODCNode[] getParents(ODCNodeType type);

    /**
     * Returns the children of every type.
     */
    ODCNode[] getChildren();

    /**
     * Returns only the children of the given type.
     */
    ODCNode[] getChildren(ODCNodeType type);

    /** Returns the child of the given type and name, or null. */
    ODCNode getChild(ODCNodeType type, String name);

    /**
     * Counts the children of the given type, the same ones that getChildren(type) returns.
     */
    int childCount(ODCNodeType type);

    /** Returns the first child, or else the first parent, of the given type, or null. */
    ODCNode getNode(ODCNodeType type);

    /** Returns the child, or else the parent, of the given type and name, or null. */
    ODCNode getNode(ODCNodeType type, String name);

    /** Returns the children and then the parents of the given type. */
    ODCNode[] getNodes(ODCNodeType type);

    /**
     * Links this node and the other one. Their edge type decides which one is the parent.
     */
    void addNode(ODCNode other) throws ODCException;

    /** Links the given node as a child of this one. */
    void addChild(ODCNode child) throws ODCException;

    /**
     * Unlinks this node and the other one, whichever is the parent. A node that loses its primary
     * parent this way is removed from the tree.
     */
    void removeNode(ODCNode other) throws ODCException;

    /** Unlinks the given child; it is removed from the tree if this was its primary parent. */
    void removeChild(ODCNode child) throws ODCException;

    /** Removes this node, the nodes below it and all their edges from the tree. */
    void remove() throws ODCException;

    /**
     * Returns the value of the property, or its default value when none was set. A null
     * descriptor gives null; a descriptor of another node type throws.
     */
    Object getProperty(ODCPropertyDescriptor descriptor) throws ODCException;

    /** Returns the property as a boolean; no value counts as false. */
    boolean getBooleanProperty(ODCPropertyDescriptor descriptor) throws ODCException;

    /** Returns the property as an int; throws when it has no value. */
    int getIntProperty(ODCPropertyDescriptor descriptor) throws ODCException;

    /**
     * Sets the property; null clears it. A listener sees the change only when the value differs
     * from the current one, unless it comes in an ODCPropertyValueWrapper that forces it.
     */
    void setProperty(ODCPropertyDescriptor descriptor, Object value) throws ODCException;

    /**
     * Sets the property to the boolean value. As with setProperty, listeners see it only when the
     * value changes.
     */
    void setBooleanProperty(ODCPropertyDescriptor descriptor, boolean value) throws ODCException;

    /**
     * Sets the property to the int value. As with setProperty, listeners see it only when the
     * value changes.
     */
    void setIntProperty(ODCPropertyDescriptor descriptor, int value) throws ODCException;

    /**
     * Sets the property of the given name and returns its descriptor. A name starting with "cp."
     * that the type does not know yet is defined as a custom string property.
     */
    ODCPropertyDescriptor setProperty(String name, Object value) throws ODCException;

    /** Returns a copy of the property values set on this node, by property name. */
    Map getProperties();

    /** Returns the descriptors of the properties set on this node. */
    ODCPropertyDescriptor[] getPropertyDescriptors();

    /** Returns properties kept with this node in this process only, without events. */
    Properties getTransientProperties();

    /**
     * Adds to the lists the events that build this node's subtree: the edge events for links to
     * parents other than the primary one, and the node and property events of each node, parents
     * before children. Local nodes are included only for an integrity check.
     */
    void getTreeEvents(boolean isIntegrityCheck, List edges, List nodes);
}
