// Stand-in for the host's configuration model type: a host alias of a virtual host.
package com.ibm.websphere.models.config.host;

import org.eclipse.emf.ecore.EObject;

public interface HostAlias extends EObject {

    String getHostname();

    String getPort();
}
