// Stand-in for the host's configuration model type: the web server component of a server.
package com.ibm.websphere.models.config.webserver;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface WebServer extends EObject {

    AdminServerAuthentication getAdminServerAuthentication();

    EList<PluginProperties> getPluginProperties();

    WebserverAdminProtocolKind getWebserverAdminProtocol();
}
