// Stand-in for the host's group membership message WsMessageGroupIsReady: delivered to a member once it has joined its group.
package com.ibm.ws.wsgroup;

public class WsMessageGroupIsReady {

    public String toString() {
        return "WsMessageGroupIsReady";
    }
}
