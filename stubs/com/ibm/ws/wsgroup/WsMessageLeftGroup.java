// Stand-in for the host's group membership message WsMessageLeftGroup: the envelope sender is the member that left.
package com.ibm.ws.wsgroup;

public class WsMessageLeftGroup {

    public String toString() {
        return "WsMessageLeftGroup";
    }
}
