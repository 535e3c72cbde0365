// Stand-in for the host's listener to changes in the peer-to-peer bridging between cells.
package com.ibm.ws.p2p;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface P2PBridgeListener {

    /**
     * @param addedLinksFrom     newly bridged cells, each with its bridge points
     * @param removedLinksFrom   cells no longer bridged
     * @param alreadyConnectedTo the cells bridged before this change, with their bridge points
     * @param alreadyInitiatedTo links this process started itself that are still being set up
     */
    void p2pBridgingChanged(Map<String, List<String>> addedLinksFrom, Set<String> removedLinksFrom,
                            Map<String, List<String>> alreadyConnectedTo, Map<String, List<String>> alreadyInitiatedTo);
}
