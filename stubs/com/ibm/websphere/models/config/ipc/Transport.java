// Stand-in for the host's configuration model type: a web container transport.
package com.ibm.websphere.models.config.ipc;

import org.eclipse.emf.ecore.EObject;

public interface Transport extends EObject {

    boolean isSslEnabled();

    EndPoint getAddress();
}
