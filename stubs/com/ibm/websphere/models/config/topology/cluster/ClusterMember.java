// Stand-in for the host's configuration model type: a member of a server cluster.
package com.ibm.websphere.models.config.topology.cluster;

import org.eclipse.emf.ecore.EObject;

public interface ClusterMember extends EObject {

    String getMemberName();

    String getNodeName();

    String getUniqueId();

    int getWeight();
}
