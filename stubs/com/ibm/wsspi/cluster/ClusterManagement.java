// Stand-in for the host's cluster management: the desired routing weight of each member of a
// cluster. Setting one posts a "type.cluster.weight.update" notification for the cluster with the
// member's identity as data.
package com.ibm.wsspi.cluster;

import java.util.HashMap;
import java.util.Map;

public class ClusterManagement {

    private final Map<Identity, Map<Identity, Integer>> weights = new HashMap<>();

    public void setDesiredWeight(Identity cluster, Identity member, int weight) {
        synchronized (this) {
            weights.computeIfAbsent(cluster, c -> new HashMap<>()).put(member, weight);
        }
        ClusterServiceFactory.getClusterService().post(cluster, "type.cluster.weight.update", member);
    }

    /** The member's desired weight in the cluster; an error when none was set. */
    public synchronized int getDesiredWeight(Identity cluster, Identity member) {
        Integer w = weights.getOrDefault(cluster, new HashMap<>()).get(member);
        if (w == null)
            throw new IllegalArgumentException("no desired weight for " + member + " in " + cluster);
        return w;
    }
}
