package com.ibm.ws.odc.nd;

import com.ibm.wsspi.odc.ODCNodeType;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCPropertyType;

/**
 * Describes one property of a node type. Descriptors are made by their node type, so there is one
 * descriptor per type and name and descriptors are compared by identity.
 */
public class ODCPropertyDescriptorImpl implements ODCPropertyDescriptor {

    private final String name;
    private final ODCPropertyType type;
    private final ODCNodeType nodeType;
    private final Object defaultValue;
    private final boolean custom;
    private final boolean global;

    /**
     * Build descriptors through ODCNodeTypeImpl.createPropertyDescriptor. One built here directly
     * is a second descriptor that compares unequal to the registered one of the same name, as
     * equals is not overridden.
     */
    public ODCPropertyDescriptorImpl(String name, ODCPropertyType type, ODCNodeType nodeType, Object defaultValue, boolean custom, boolean global) {
        this.name = name;
        this.type = type;
        this.nodeType = nodeType;
        // The default is kept as given and is not checked against the property type.
        this.defaultValue = defaultValue;
        this.custom = custom;
        this.global = global;
    }

    public String getName() {
        return this.name;
    }

    public ODCPropertyType getType() {
        return this.type;
    }

    public ODCNodeType getNodeType() {
        return this.nodeType;
    }

    public Object getDefaultValue() {
        return this.defaultValue;
    }

    public boolean isCustom() {
        return this.custom;
    }

    public boolean isGlobal() {
        return this.global;
    }

    /** For example "server.serverWeight". */
    public String toString() {
        return this.nodeType.getName() + "." + this.name;
    }
}
