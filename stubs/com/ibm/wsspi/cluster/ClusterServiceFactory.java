// Stand-in for the host's cluster service factory: one cluster service for the process.
package com.ibm.wsspi.cluster;

public class ClusterServiceFactory {

    private static final ClusterService SERVICE = new ClusterService();

    public static ClusterService getClusterService() {
        return SERVICE;
    }
}
