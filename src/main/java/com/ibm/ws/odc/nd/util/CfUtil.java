package com.ibm.ws.odc.nd.util;

import com.ibm.wsspi.channel.framework.CFEndPoint;

/**
 * Channel framework helpers for the ODC tree.
 */
public class CfUtil {

    /**
     * The name of the transport node that a channel framework endpoint belongs to: its protocol
     * and port, as "http.9080" or "https.9443". This is the name the configured web container
     * transports get, so a started chain joins the transport its configuration created.
     */
    public static String getTransportName(CFEndPoint ep) {
        // An SSL endpoint on 9443 gives "https.9443". A non-SSL one on the same port would be
        // "http.9443", a different transport.
        return (ep.isSSLEnabled() ? "https" : "http") + "." + ep.getPort();
    }
}
