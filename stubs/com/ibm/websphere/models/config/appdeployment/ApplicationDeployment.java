// Stand-in for the host's configuration model type: the deployment of an enterprise application (deployment.xml).
package com.ibm.websphere.models.config.appdeployment;

import com.ibm.websphere.models.config.properties.Property;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ApplicationDeployment extends EObject {

    String getBinariesURL();

    boolean isUseMetadataFromBinaries();

    boolean isZeroEarCopy();

    boolean isZeroBinaryCopy();

    EList<ModuleDeployment> getModules();

    EList<EObject> getConfigs();

    EList<Property> getProperties();
}
