package com.ibm.wsspi.odc;

/**
 * A part of the ODC service that is started and stopped with it.
 */
public interface ODCComponent {

    /**
     * Any exception thrown here passes to the code that starts the service.
     */
    void start() throws Exception;

    void stop() throws Exception;
}
