// Stand-in for the host's group membership message WsMessageJoinedGroup: the envelope sender is the member that joined.
package com.ibm.ws.wsgroup;

public class WsMessageJoinedGroup {

    public String toString() {
        return "WsMessageJoinedGroup";
    }
}
