// Stand-in for the host's configuration model type: the deployment of one module of an application.
package com.ibm.websphere.models.config.appdeployment;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ModuleDeployment extends EObject {

    String getUri();

    String getAltDD();

    EList<DeploymentTargetMapping> getTargetMappings();

    EList<EObject> getConfigs();
}
