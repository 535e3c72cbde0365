// Stand-in for the host's cluster management factory: one cluster management for the process.
package com.ibm.wsspi.cluster;

public class ClusterManagementFactory {

    private static final ClusterManagement MANAGEMENT = new ClusterManagement();

    public static ClusterManagement getClusterManagement() {
        return MANAGEMENT;
    }
}
