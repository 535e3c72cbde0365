// Stand-in for the host's configuration model type: the credentials of a web server's admin server.
package com.ibm.websphere.models.config.webserver;

import org.eclipse.emf.ecore.EObject;

public interface AdminServerAuthentication extends EObject {

    String getUserid();

    String getPassword();
}
