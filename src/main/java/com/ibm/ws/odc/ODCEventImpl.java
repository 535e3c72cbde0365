package com.ibm.ws.odc;

import com.ibm.wsspi.odc.ODCEvent;

import java.io.Serializable;

/**
 * The base of the ODC events. An event records whether it concerns only this process (local), the
 * transaction that made it and the tree generation it belongs to. Events are sent to the other
 * processes of the ODC group, so they carry node paths and names; the node objects and the
 * attachment given by the event's producer stay in this process.
 */
public abstract class ODCEventImpl implements ODCEvent, Serializable {

    /**
     * Bump this when the serialized form changes: events are sent to the other processes of the
     * group.
     */
    private static final long serialVersionUID = 1L;

    private final boolean local;
    private final String transactionName;
    /**
     * Not final: the generation is set after construction, through setGenerationNumber.
     */
    private long generationNumber;
    /**
     * Transient: the attachment is not serialized, so an event received from another process has a
     * null attachment.
     */
    private transient Object attachment;

    protected ODCEventImpl(boolean local, String transactionName) {
        this.local = local;
        this.transactionName = transactionName;
    }

    public boolean isLocal() {
        return this.local;
    }

    public void setGenerationNumber(long generationNumber) {
        this.generationNumber = generationNumber;
    }

    /** Returns what the producer of the event attached to it, or null. */
    public Object getAttachment() {
        return this.attachment;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    /**
     * Turns this event into its inverse, so that applying it undoes the original change: an add
     * becomes a removal and a property change goes back to the old value.
     */
    public abstract void reverseEvent();

    /** Returns true when this event undoes the other one exactly. */
    public abstract boolean isReverse(ODCEventImpl other);

    /** Describes what is common to all events, for the subclasses' toString. */
    protected String describe() {
        return "local=" + this.local + ", tx=" + this.transactionName + ", gen=" + this.generationNumber;
    }
}
