package com.ibm.wsspi.odc;

/**
 * A tree of ODC nodes. Changes are made in transactions and reported to the listeners when the
 * outermost transaction commits.
 */
public interface ODCTree {

    ODCNode getRoot();

    /**
     * The listener hears changes only after the outermost transaction commits.
     */
    void addListener(ODCListener listener);

    void removeListener(ODCListener listener);
}
