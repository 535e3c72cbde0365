// Stand-in for the host's repository document content: a document together with a stream of its
// bytes.
package com.ibm.websphere.management.repository;

import java.io.InputStream;

public class DocumentContentSource {

    private final Document document;
    private final InputStream source;

    public DocumentContentSource(Document document, InputStream source) {
        this.document = document;
        this.source = source;
    }

    public Document getDocument() {
        return document;
    }

    public InputStream getSource() {
        return source;
    }
}
