package com.ibm.wsspi.odc;

/**
 * Reports a failure in an ODC tree operation.
 */
public class ODCException extends Exception {

    private static final long serialVersionUID = 1L;

    public ODCException(String message) {
        super(message);
    }

    /**
     * With only a cause given, the message becomes cause.toString().
     */
    public ODCException(Throwable cause) {
        super(cause);
    }

    public ODCException(String message, Throwable cause) {
        super(message, cause);
    }
}
