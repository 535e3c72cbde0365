package com.ibm.wsspi.odc;

/**
 * Receives the changes of an ODC tree.
 */
public interface ODCListener {

    /**
     * Returns the event types this listener wants, or null for all of them.
     */
    ODCEventType[] interestEventTypes();

    /**
     * Called with each change whose type this listener asked for; throwing may abort handling.
     */
    void handleEvent(ODCEvent event) throws Exception;
}
