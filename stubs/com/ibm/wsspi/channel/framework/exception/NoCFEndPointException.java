// Stand-in for the host's channel framework exception for a chain that has no end point.
package com.ibm.wsspi.channel.framework.exception;

public class NoCFEndPointException extends Exception {

    public NoCFEndPointException(String message) {
        super(message);
    }
}
