package com.ibm.wsspi.odc;

/**
 * Describes one property of a node type: its name, value type and default value. A custom
 * property comes from the configuration's custom properties rather than being built in. Changes of
 * a global property are sent to the other processes of the ODC group.
 */
public interface ODCPropertyDescriptor extends ODCEventType {

    ODCPropertyType getType();

    /**
     * Returns the owning node type; getProperty throws for a node of any other type.
     */
    ODCNodeType getNodeType();

    /** Returns the value a node has for this property when none was set. */
    Object getDefaultValue();

    /**
     * True when the property was defined from custom properties.
     */
    boolean isCustom();

    boolean isGlobal();
}
