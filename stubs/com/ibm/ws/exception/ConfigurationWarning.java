// Stand-in for the host's checked runtime exception ConfigurationWarning.
package com.ibm.ws.exception;

public class ConfigurationWarning extends Exception {

    public ConfigurationWarning(String message) {
        super(message);
    }

    public ConfigurationWarning(String message, Throwable cause) {
        super(message, cause);
    }
}
