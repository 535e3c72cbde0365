// Stand-in for the host's configuration model type: a single server as a deployment target.
package com.ibm.websphere.models.config.appdeployment;

public interface ServerTarget extends DeploymentTarget {

    String getNodeName();
}
