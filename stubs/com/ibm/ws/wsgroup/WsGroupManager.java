// Stand-in for the host's group manager: every manager is one member (a process of the cell), with
// a group handle of its own per group, so a run or a test can put several members of one JVM in a
// group by making one manager per simulated process.
package com.ibm.ws.wsgroup;

import java.util.HashMap;
import java.util.Map;

public class WsGroupManager {

    private final String memberName;
    private final Map properties;
    private final Map<String, WsGroup> groups = new HashMap<>();

    /**
     * @param memberName the member's name in every group it joins, "cell\node\server"
     * @param properties the map whose contents the member publishes on start and on each
     *                   membership update
     */
    public WsGroupManager(String memberName, Map properties) {
        this.memberName = memberName;
        this.properties = properties;
    }

    /** This member's handle on the named group; it takes part once started. */
    public synchronized WsGroup getGroup(String name) {
        return groups.computeIfAbsent(name, n -> new WsGroup(n, memberName, properties));
    }
}
