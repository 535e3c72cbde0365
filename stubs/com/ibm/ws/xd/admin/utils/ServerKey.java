// Stand-in for the host's key naming one server of a cell: cell, node and server name.
package com.ibm.ws.xd.admin.utils;

public class ServerKey {

    private final String cellName;
    private final String nodeName;
    private final String serverName;

    public ServerKey(String cellName, String nodeName, String serverName) {
        this.cellName = cellName;
        this.nodeName = nodeName;
        this.serverName = serverName;
    }

    public String getCellName() {
        return cellName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getServerName() {
        return serverName;
    }

    public String toString() {
        return cellName + "/" + nodeName + "/" + serverName;
    }
}
