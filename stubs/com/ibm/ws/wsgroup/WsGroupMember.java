// Stand-in for the host's group member, as one member (the viewer) sees another: its name
// ("cell\node\server"), its published properties, and a way to send it a message from the viewer.
package com.ibm.ws.wsgroup;

import java.util.Map;

public class WsGroupMember {

    private final WsGroup viewer;
    private final WsGroup member;

    WsGroupMember(WsGroup viewer, WsGroup member) {
        this.viewer = viewer;
        this.member = member;
    }

    public String getName() {
        return member.memberName;
    }

    public boolean isSelf() {
        return viewer == member;
    }

    /** The properties the member published last (on start or membership update). */
    public Map getMap() {
        return member.getPublished();
    }

    /**
     * The names of the contributors the member published, from its comma-separated CONTRIBUTORS
     * property; empty when it published none.
     */
    public String[] getContributors() {
        Object list = getMap().get("CONTRIBUTORS");
        return list == null || list.toString().isEmpty() ? new String[0] : list.toString().split(",");
    }

    /** Delivers the message to the member's listeners, with the viewer as the sender. */
    public void sendMessage(Object message) {
        member.deliver(viewer, message);
    }

    public boolean equals(Object o) {
        return o instanceof WsGroupMember && ((WsGroupMember) o).member == member;
    }

    public int hashCode() {
        return member.hashCode();
    }

    public String toString() {
        return member.memberName;
    }
}
