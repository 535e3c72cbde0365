// Stand-in for the host's configuration model type: a host and port.
package com.ibm.websphere.models.config.ipc;

import org.eclipse.emf.ecore.EObject;

public interface EndPoint extends EObject {

    String getHost();

    int getPort();
}
