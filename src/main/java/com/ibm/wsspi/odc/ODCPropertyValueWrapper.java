package com.ibm.wsspi.odc;

import java.io.Serializable;

/**
 * Wraps a value given to ODCNode.setProperty. A wrapped value is stored as given: text is not
 * converted to the property's type. With FORCE the property is set, and its event sent, even when
 * the node already holds an equal value; this is how a state such as STOPPED is re-announced.
 */
public class ODCPropertyValueWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Flag: set the value and report it even when it is unchanged. */
    public static final int FORCE = 1;

    private final Object propVal;
    /**
     * A bit set; FORCE is the only flag tested.
     */
    private final int flags;

    public ODCPropertyValueWrapper(Object propVal, int flags) {
        this.propVal = propVal;
        this.flags = flags;
    }

    /** Returns the wrapped value. */
    public Object getPropVal() {
        return this.propVal;
    }

    public boolean isForced() {
        // Only the FORCE bit counts, so other bits in flags are ignored.
        return (this.flags & FORCE) != 0;
    }

    public String toString() {
        // For example, 5 wrapped with FORCE prints "5 (forced)".
        return String.valueOf(this.propVal) + (isForced() ? " (forced)" : "");
    }
}
