package com.ibm.ws.wsgroup.odc;

import com.ibm.wsspi.odc.ODCEvent;

import java.io.Serializable;

/**
 * A message of the ODC group. A message that carries tree content carries it one of two ways:
 * the tree or change as compressed XML (group version 2 and up), or as an array of events (the
 * back-level form); the other is null. It also carries the generation the content belongs to.
 */
public abstract class ODCMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The request that members send for a tree; it asks for the XML form. */
    public static final ODCMessageGetTreeRequest GET_TREE_REQUEST = new ODCMessageGetTreeRequest(true);

    /**
     * The array fields are stored and returned as given, not copied, so a change to one array
     * shows in the message.
     */
    private final long generationNumber;
    private final byte[] compressedXml;
    private final ODCEvent[] events;

    /**
     * Subclasses pass null for one form; requests pass null for both.
     */
    protected ODCMessage(long generationNumber, byte[] compressedXml, ODCEvent[] events) {
        this.generationNumber = generationNumber;
        this.compressedXml = compressedXml;
        this.events = events;
    }

    public long getGenerationNumber() {
        return generationNumber;
    }

    /** The content as compressed XML, or null when the message carries events. */
    public byte[] getCompressedXml() {
        return compressedXml;
    }

    /** The content as events, or null when the message carries XML. */
    public ODCEvent[] getEvents() {
        return events;
    }

    public String toString() {
        // XML is checked first. A message with neither form, such as a tree request, shows "no
        // content".
        String content = compressedXml != null ? compressedXml.length + " bytes of XML" : events != null ? events.length + " events" : "no content";
        return getClass().getSimpleName() + "[generation=" + generationNumber + ", " + content + "]";
    }
}
