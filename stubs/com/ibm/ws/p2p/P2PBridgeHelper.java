// Stand-in for the host's peer-to-peer bridge between cells, in process: the set of cells bridged to
// this one, which bridgingChanged (called by the host stand-in's start or by tests) changes and
// reports to the registered listeners.
package com.ibm.ws.p2p;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class P2PBridgeHelper {

    private static final Map<String, List<String>> links = new HashMap<>();
    private static final List<P2PBridgeListener> listeners = new CopyOnWriteArrayList<>();

    public static void addP2PBridgeListener(P2PBridgeListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /** The names of the cells currently bridged to this one. */
    public static synchronized Set<String> getCellNames() {
        return new HashSet<>(links.keySet());
    }

    /** Records links added from cells (with their bridge points) and cells no longer bridged, then tells the listeners. */
    public static void bridgingChanged(Map<String, List<String>> addedLinksFrom, Set<String> removedLinksFrom) {
        Map<String, List<String>> before;
        synchronized (P2PBridgeHelper.class) {
            before = new HashMap<>(links);
            links.putAll(addedLinksFrom);
            links.keySet().removeAll(removedLinksFrom);
        }
        for (P2PBridgeListener l : listeners)
            l.p2pBridgingChanged(addedLinksFrom, removedLinksFrom, before, Collections.emptyMap());
    }
}
