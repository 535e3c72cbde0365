// Stand-in for the host's channel framework exception for a chain that is not an inbound chain.
package com.ibm.wsspi.channel.framework.exception;

public class ChainNotInboundException extends Exception {

    public ChainNotInboundException(String message) {
        super(message);
    }
}
