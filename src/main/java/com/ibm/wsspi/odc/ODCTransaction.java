package com.ibm.wsspi.odc;

/**
 * Work done on an ODC tree as one transaction: the tree commits it when this returns and rolls it
 * back when it throws.
 */
public interface ODCTransaction {

    /**
     * Receives the args given to the tree with this transaction; they may be null.
     */
    void performODCTransaction(Object args) throws Exception;
}
