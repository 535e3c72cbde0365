// Stand-in for the host's group message envelope: a message and the member that sent it.
package com.ibm.ws.wsgroup;

public class WsMessageEnvelope {

    private final WsGroupMember sender;
    private final Object message;

    public WsMessageEnvelope(WsGroupMember sender, Object message) {
        this.sender = sender;
        this.message = message;
    }

    public WsGroupMember getSender() {
        return sender;
    }

    public Object getMessage() {
        return message;
    }

    public String toString() {
        return "WsMessageEnvelope[from " + sender + ": " + message + "]";
    }
}
