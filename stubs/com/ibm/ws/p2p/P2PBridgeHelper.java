// Stand-in for the host's peer-to-peer bridge between cells. The stand-in plays one cell that is
// bridged to no other: no cell is bridged to this one, and the bridging never changes, so there is
// nothing to tell a listener of.
package com.ibm.ws.p2p;

import java.util.Collections;
import java.util.Set;

public class P2PBridgeHelper {

    public static void addP2PBridgeListener(P2PBridgeListener listener) {
        // the bridging never changes: the listener is never told, so it is not kept
    }

    /** The names of the cells currently bridged to this one: none. */
    public static Set<String> getCellNames() {
        return Collections.emptySet();
    }
}
