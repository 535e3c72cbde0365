// Stand-in for the host's group listener: receives every message delivered to a group member.
package com.ibm.ws.wsgroup;

public interface WsGroupListener {

    void onMessage(WsMessageEnvelope envelope) throws Exception;
}
