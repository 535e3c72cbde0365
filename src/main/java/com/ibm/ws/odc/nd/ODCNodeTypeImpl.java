package com.ibm.ws.odc.nd;

import com.ibm.ws.odc.nd.util.Util;
import com.ibm.wsspi.odc.ODCEdgeType;
import com.ibm.wsspi.odc.ODCNodeType;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCPropertyType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node type: its name, its property descriptors, the edge types that link it to other node
 * types, and what a node of this type requires (parents, children and properties) for the tree to
 * pass its integrity check at commit.
 */
public class ODCNodeTypeImpl implements ODCNodeType {

    /**
     * An empty list returns this same zero-length array, which no caller can change; a non-empty
     * list gets a new array each call.
     */
    private static final ODCNodeType[] nullTypeArray = new ODCNodeType[0];
    private static final ODCPropertyDescriptor[] nullDescriptorArray = new ODCPropertyDescriptor[0];

    private final String name;
    /** Property descriptors by name, in definition order. */
    private final Map descriptors = new LinkedHashMap();
    /** Edge types in which this type is the parent or the child. */
    private final List edgeTypes = new ArrayList();
    private final List requiredParents = new ArrayList();
    private final List requiredChildren = new ArrayList();
    private final List requiredProperties = new ArrayList();

    public ODCNodeTypeImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public synchronized ODCPropertyDescriptor getPropertyDescriptor(String name) {
        return (ODCPropertyDescriptor) this.descriptors.get(name);
    }

    /**
     * Defines a global property. Custom properties learned at run time (names starting with "cp.")
     * come this way.
     */
    public ODCPropertyDescriptor createPropertyDescriptor(String name, ODCPropertyType type, Object defaultValue, boolean isCustom) {
        return createPropertyDescriptor(name, type, defaultValue, isCustom, true);
    }

    /**
     * Defines a property; a property that is not global is never sent to other processes. An
     * existing descriptor of that name is returned unchanged.
     */
    public synchronized ODCPropertyDescriptor createPropertyDescriptor(String name, ODCPropertyType type, Object defaultValue, boolean isCustom, boolean isGlobal) {
        // An existing descriptor keeps the type, default and flags it was first made with; the
        // arguments of a later call for the same name are ignored.
        ODCPropertyDescriptor descriptor = (ODCPropertyDescriptor) this.descriptors.get(name);
        if (descriptor == null) {
            descriptor = new ODCPropertyDescriptorImpl(name, type, this, defaultValue, isCustom, isGlobal);
            this.descriptors.put(name, descriptor);
        }
        return descriptor;
    }

    /**
     * Returns the edge type linking the two types, whichever is the parent. When each type may be
     * the parent of the other, the one with this type as parent is returned.
     */
    public synchronized ODCEdgeType getEdgeType(ODCNodeType other) {
        ODCEdgeType reverse = null;
        for (int i = 0; i < this.edgeTypes.size(); i++) {
            ODCEdgeType edgeType = (ODCEdgeType) this.edgeTypes.get(i);
            // The edge with this type as parent returns at once, so it wins over a reverse edge
            // met earlier or later. With other == this, this check matches first.
            if (edgeType.getParentType() == this && edgeType.getChildType() == other) return edgeType;
            if (edgeType.getParentType() == other && edgeType.getChildType() == this) reverse = edgeType;
        }
        return reverse;
    }

    /**
     * Lets nodes of the child type be children of nodes of this type. With required set, every
     * node of the child type needs a parent of this type.
     */
    public void addChildType(ODCNodeTypeImpl child, boolean required) {
        // One EdgeType object goes into both types' lists. Calling twice for the same pair lists
        // it twice, and getEdgeType returns the first.
        ODCEdgeType edgeType = new EdgeType(this, child);
        // The two locks are taken one after the other, never nested, so calls on the same pair in
        // opposite directions cannot deadlock.
        synchronized (this) {
            this.edgeTypes.add(edgeType);
        }
        synchronized (child) {
            // A type that is its own child lists the edge once.
            if (child != this) child.edgeTypes.add(edgeType);
            // The rule is kept on the child type: getRequiredParents of the child reports this
            // type.
            if (required) child.requiredParents.add(this);
        }
    }

    /** Makes every node of this type need a value for the property. */
    public synchronized void addRequiredProperty(ODCPropertyDescriptor descriptor) {
        this.requiredProperties.add(descriptor);
    }

    public synchronized ODCNodeType[] getRequiredParents() {
        return (ODCNodeType[]) this.requiredParents.toArray(nullTypeArray);
    }

    public synchronized ODCNodeType[] getRequiredChildren() {
        return (ODCNodeType[]) this.requiredChildren.toArray(nullTypeArray);
    }

    public synchronized ODCPropertyDescriptor[] getRequiredProperties() {
        return (ODCPropertyDescriptor[]) this.requiredProperties.toArray(nullDescriptorArray);
    }

    public String toString() {
        return this.name;
    }

    /**
     * An edge type, named after its two node types, for example "cell::node".
     */
    private static class EdgeType implements ODCEdgeType {
        private final ODCNodeType parentType;
        private final ODCNodeType childType;
        private final String name;

        EdgeType(ODCNodeType parentType, ODCNodeType childType) {
            this.parentType = parentType;
            this.childType = childType;
            this.name = Util.makeEdgeLongName(parentType.getName(), childType.getName());
        }

        public String getName() {
            return this.name;
        }

        public ODCNodeType getParentType() {
            return this.parentType;
        }

        public ODCNodeType getChildType() {
            return this.childType;
        }

        public String toString() {
            return this.name;
        }
    }
}
