package com.ibm.ws.odc.nd;

import com.ibm.ws.odc.ODCEventImpl;
import com.ibm.wsspi.odc.ODCEventSetProperty;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCPropertyValueWrapper;

import java.util.Objects;

/**
 * A property of a node was set. The event carries the node path, the property name and the new
 * value as it was given (possibly in an ODCPropertyValueWrapper); the node fills in the old value
 * when it applies the event. The tree that applies a received event binds it to its own node and
 * descriptor with setNode and setEventType.
 */
public class ODCEventSetPropertyImpl extends ODCEventImpl implements ODCEventSetProperty {

    private static final long serialVersionUID = 1L;

    public final String nodePath;
    public final String propertyName;
    private Object rawNewValue;
    /**
     * Not transient: the old value is sent with the event. It stays null until the node applies
     * the event.
     */
    private Object oldValue;
    private transient ODCNode node;
    /**
     * Both transient; a receiving tree binds them again with setNode and setEventType.
     */
    private transient ODCPropertyDescriptor descriptor;

    public ODCEventSetPropertyImpl(ODCNode node, ODCPropertyDescriptor descriptor, Object rawNewValue, boolean local, String transactionName) {
        super(local, transactionName);
        this.node = node;
        this.descriptor = descriptor;
        this.rawNewValue = rawNewValue;
        this.nodePath = node.getPath();
        this.propertyName = descriptor.getName();
    }

    public ODCNode getNode() {
        return this.node;
    }

    public void setNode(ODCNode node) {
        this.node = node;
    }

    public ODCPropertyDescriptor getPropertyDescriptor() {
        return this.descriptor;
    }

    /** The event type of a property change is the property's descriptor. */
    public ODCEventType getEventType() {
        return this.descriptor;
    }

    public void setEventType(ODCPropertyDescriptorImpl descriptor) {
        this.descriptor = descriptor;
    }

    /** Returns the new value as given, possibly wrapped. */
    public Object getRawNewValue() {
        return this.rawNewValue;
    }

    public Object getNewValue() {
        // Unwrapped for readers; the raw value keeps the wrapper for isForced and is what gets
        // serialized.
        return (this.rawNewValue instanceof ODCPropertyValueWrapper) ? ((ODCPropertyValueWrapper) this.rawNewValue).getPropVal() : this.rawNewValue;
    }

    /** Returns true when the new value was given in a wrapper that forces it. */
    public boolean isForced() {
        return (this.rawNewValue instanceof ODCPropertyValueWrapper) && ((ODCPropertyValueWrapper) this.rawNewValue).isForced();
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public void reverseEvent() {
        // Taken before rawNewValue is overwritten. The reversed new value is the old value,
        // unwrapped, so reversing a forced set gives a plain one.
        Object newValue = getNewValue();
        this.rawNewValue = this.oldValue;
        this.oldValue = newValue;
    }

    /**
     * A change from a to b is undone by a change of the same property from b to a. A forced set is
     * there to be announced, so it neither undoes nor is undone by another event.
     */
    public boolean isReverse(ODCEventImpl other) {
        if (!(other instanceof ODCEventSetPropertyImpl)) return false;
        ODCEventSetPropertyImpl that = (ODCEventSetPropertyImpl) other;
        // Objects.equals lets null values match, where the property had no value. Example: this 1
        // -> 2 and that 2 -> 1 gives true; that 2 -> 3 gives false.
        return !this.isForced() && !that.isForced()
            && that.nodePath.equals(this.nodePath) && that.propertyName.equals(this.propertyName)
            && Objects.equals(that.getNewValue(), this.oldValue) && Objects.equals(this.getNewValue(), that.oldValue);
    }

    public String toString() {
        return "ODCEventSetProperty[" + this.nodePath + " " + this.propertyName + ": " + this.oldValue + " -> " + this.rawNewValue + ", " + describe() + "]";
    }
}
