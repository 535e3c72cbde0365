package com.ibm.ws.wsgroup.odc;

import com.ibm.wsspi.odc.ODCEvent;

/**
 * Broadcasts a change that a member made to its part of the tree, under the name of the
 * transaction that made it and with the member's generation for it. A member's initial
 * contribution, sent once when it is ready, is the same message with the whole of its tree.
 */
public class ODCMessageTreeChange extends ODCMessage {

    private static final long serialVersionUID = 1L;

    private final String transactionName;
    private final boolean initialContribution;

    /**
     * The XML form, for version 2 and up; the next constructor takes the back-level event form.
     */
    public ODCMessageTreeChange(String transactionName, long generationNumber, byte[] compressedXml, boolean initialContribution) {
        super(generationNumber, compressedXml, null);
        this.transactionName = transactionName;
        this.initialContribution = initialContribution;
    }

    public ODCMessageTreeChange(String transactionName, long generationNumber, ODCEvent[] events, boolean initialContribution) {
        super(generationNumber, null, events);
        this.transactionName = transactionName;
        this.initialContribution = initialContribution;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public boolean isInitialContribution() {
        return initialContribution;
    }

    public String toString() {
        // Example: "ODCMessageTreeChange[generation=3, 120 bytes of XML][tx1, initial]".
        return super.toString() + "[" + transactionName + (initialContribution ? ", initial" : "") + "]";
    }
}
