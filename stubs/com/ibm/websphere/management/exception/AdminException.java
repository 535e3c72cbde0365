// Stand-in for the host's admin exception: a failure in an admin or repository operation.
package com.ibm.websphere.management.exception;

public class AdminException extends Exception {

    public AdminException(String message) {
        super(message);
    }

    public AdminException(String message, Throwable cause) {
        super(message, cause);
    }
}
