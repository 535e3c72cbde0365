// Stand-in for the host's channel framework exception for a chain group that does not exist.
package com.ibm.wsspi.channel.framework.exception;

public class ChainGroupException extends Exception {

    public ChainGroupException(String message) {
        super(message);
    }
}
