// Stand-in for the host's configuration model type: the root of deployment.xml.
package com.ibm.websphere.models.config.appdeployment;

import org.eclipse.emf.ecore.EObject;

public interface Deployment extends EObject {

    EObject getDeployedObject();
}
