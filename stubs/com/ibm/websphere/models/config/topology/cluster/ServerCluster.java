// Stand-in for the host's configuration model type: a server cluster (cluster.xml).
package com.ibm.websphere.models.config.topology.cluster;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ServerCluster extends EObject {

    String getName();

    String getNodeGroupName();

    EList<ClusterMember> getMembers();
}
