// Stand-in for the host's configuration model type: a target (server or cluster) of a deployment.
package com.ibm.websphere.models.config.appdeployment;

import org.eclipse.emf.ecore.EObject;

public interface DeploymentTarget extends EObject {

    String getName();
}
