// Stand-in for the host's checked runtime exception RuntimeError.
package com.ibm.ws.exception;

public class RuntimeError extends Exception {

    public RuntimeError(String message) {
        super(message);
    }
}
