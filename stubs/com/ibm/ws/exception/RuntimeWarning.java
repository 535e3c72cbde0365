// Stand-in for the host's checked runtime exception RuntimeWarning.
package com.ibm.ws.exception;

public class RuntimeWarning extends Exception {

    public RuntimeWarning(String message) {
        super(message);
    }
}
