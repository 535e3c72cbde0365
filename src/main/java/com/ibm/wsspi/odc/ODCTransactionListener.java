package com.ibm.wsspi.odc;

/**
 * A listener that gets all the events of a committed transaction in one call.
 */
public interface ODCTransactionListener extends ODCListener {

    /**
     * Called once per committed transaction, with all of its events.
     */
    void handleEvents(ODCEvent[] events) throws Exception;
}
