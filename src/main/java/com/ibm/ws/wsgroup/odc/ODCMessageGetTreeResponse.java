package com.ibm.ws.wsgroup.odc;

import com.ibm.wsspi.odc.ODCEvent;

import java.util.Map;

/**
 * Answers a tree request with the responder's whole tree at its current generation, and with
 * its contributors (member name to ODCGroupMember), so the requester knows which members' changes
 * up to which generations the tree holds.
 */
public class ODCMessageGetTreeResponse extends ODCMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Must hold serializable keys and values, or serializing the response fails; the
     * ODCGroupMember values are serializable.
     */
    private final Map contributorInfo;

    public ODCMessageGetTreeResponse(Map contributorInfo, long generationNumber, byte[] compressedXml) {
        // One constructor per form: XML here, events below.
        super(generationNumber, compressedXml, null);
        this.contributorInfo = contributorInfo;
    }

    public ODCMessageGetTreeResponse(Map contributorInfo, long generationNumber, ODCEvent[] events) {
        super(generationNumber, null, events);
        this.contributorInfo = contributorInfo;
    }

    /** Member name to ODCGroupMember for every contributor of the responder's tree. */
    public Map getContributorInfo() {
        return contributorInfo;
    }
}
