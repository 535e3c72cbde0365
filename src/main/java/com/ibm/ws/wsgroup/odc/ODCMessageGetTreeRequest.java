package com.ibm.ws.wsgroup.odc;

/**
 * Asks a member for its whole tree. It says whether the requester reads the XML form; a
 * back-level requester gets the tree as events. It carries no tree content itself.
 */
public class ODCMessageGetTreeRequest extends ODCMessage {

    private static final long serialVersionUID = 1L;

    /**
     * False for a back-level requester, which must be answered with events.
     */
    private final boolean respondWithXml;

    public ODCMessageGetTreeRequest(boolean respondWithXml) {
        // -1 stands for no generation; a request carries no content.
        super(-1, null, null);
        this.respondWithXml = respondWithXml;
    }

    public boolean respondWithXml() {
        return respondWithXml;
    }

    public String toString() {
        return "ODCMessageGetTreeRequest[xml=" + respondWithXml + "]";
    }
}
