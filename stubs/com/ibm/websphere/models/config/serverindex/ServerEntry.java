// Stand-in for the host's configuration model type: a server entry of serverindex.xml.
package com.ibm.websphere.models.config.serverindex;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ServerEntry extends EObject {

    String getServerName();

    String getServerType();

    EList<NamedEndPoint> getSpecialEndpoints();

    EList<String> getDeployedApplications();
}
