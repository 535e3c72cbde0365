// Stand-in for the host's configuration model type: a named end point of a server.
package com.ibm.websphere.models.config.serverindex;

import com.ibm.websphere.models.config.ipc.EndPoint;
import org.eclipse.emf.ecore.EObject;

public interface NamedEndPoint extends EObject {

    String getEndPointName();

    EndPoint getEndPoint();
}
