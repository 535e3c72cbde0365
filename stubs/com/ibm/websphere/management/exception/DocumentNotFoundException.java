// Stand-in for the host's exception for a repository document that does not exist.
package com.ibm.websphere.management.exception;

public class DocumentNotFoundException extends AdminException {

    public DocumentNotFoundException(String uri) {
        super("document not found: " + uri);
    }
}
