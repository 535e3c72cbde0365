// Stand-in for the host's repository document handle: a document named by its URI relative to the
// configuration root, e.g. "cells/c1/nodes/n1/serverindex.xml".
package com.ibm.websphere.management.repository;

public class Document {

    private final String uri;

    public Document(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }

    public String toString() {
        return "Document[" + uri + "]";
    }
}
