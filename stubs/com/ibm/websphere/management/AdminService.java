// Stand-in for the host's admin service: answers who this process is (cell, node, server name,
// process type, server type) from system properties, so one run can play any process of a cell.
package com.ibm.websphere.management;

public class AdminService {

    public static final String CELL = "odc.cellName";
    public static final String NODE = "odc.nodeName";
    public static final String SERVER = "odc.serverName";
    public static final String PROCESS_TYPE = "odc.processType";
    public static final String SERVER_TYPE = "odc.serverType";

    public String getCellName() {
        return System.getProperty(CELL);
    }

    public String getNodeName() {
        return System.getProperty(NODE);
    }

    public String getProcessName() {
        return System.getProperty(SERVER);
    }

    public String getProcessType() {
        return System.getProperty(PROCESS_TYPE);
    }

    public String getServerType() {
        return System.getProperty(SERVER_TYPE);
    }
}
