// Stand-in for the host's web services URI type: parses an address such as a SOAP location and
// gives its parts; an address that does not parse raises URI.MalformedURIException.
package com.ibm.ws.webservices.engine.types;

import java.net.URISyntaxException;

public class URI {

    public static class MalformedURIException extends Exception {
        public MalformedURIException(String message) {
            super(message);
        }
    }

    private final java.net.URI uri;

    public URI(String s) throws MalformedURIException {
        try {
            uri = new java.net.URI(s);
        } catch (URISyntaxException | NullPointerException e) {
            throw new MalformedURIException(String.valueOf(e.getMessage()));
        }
    }

    public String getPath() {
        return uri.getPath();
    }

    public String toString() {
        return uri.toString();
    }
}
