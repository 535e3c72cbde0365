// Stand-in for the host's configuration model type: the mapping of a deployed module to one target.
package com.ibm.websphere.models.config.appdeployment;

import org.eclipse.emf.ecore.EObject;

public interface DeploymentTargetMapping extends EObject {

    DeploymentTarget getTarget();
}
