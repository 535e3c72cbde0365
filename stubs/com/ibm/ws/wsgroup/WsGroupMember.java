// Stand-in for the host's group member, as one member (the viewer) sees another: its name
// ("cell\node\server"), its published properties, and a way to send it a message from the viewer.
package com.ibm.ws.wsgroup;

import java.util.Collections;
import java.util.Map;

import org.jgroups.Address;

public class WsGroupMember {

    private final WsGroup viewer;
    private final String name;
    Address address; // the member's channel, once it is started
    volatile Map map = Collections.emptyMap();

    WsGroupMember(WsGroup viewer, String name) {
        this.viewer = viewer;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSelf() {
        return viewer.getSelf() == this;
    }

    /** The properties the member published last (on start or membership update). */
    public Map getMap() {
        return map;
    }

    /**
     * The names of the contributors the member published, from its comma-separated CONTRIBUTORS
     * property; empty when it published none.
     */
    public String[] getContributors() {
        Object list = getMap().get("CONTRIBUTORS");
        return list == null || list.toString().isEmpty() ? new String[0] : list.toString().split(",");
    }

    /** Sends the message, serialized, to the member's listeners, with the viewer as the sender. */
    public void sendMessage(Object message) {
        viewer.sendMessage(this, message);
    }

    public String toString() {
        return name;
    }
}
