// Stand-in for the host's configuration model type: the proxy settings of one deployed module.
package com.ibm.websphere.models.config.proxy;

import org.eclipse.emf.ecore.EObject;

public interface DeployedObjectProxyConfig extends EObject {

    String getDeployedObjectConfigName();

    boolean isEnableProxy();

    TransportProtocolKind getTransportProtocol();
}
