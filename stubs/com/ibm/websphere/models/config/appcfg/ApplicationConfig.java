// Stand-in for the host's configuration model type: an application's configuration in its deployment.
package com.ibm.websphere.models.config.appcfg;

import com.ibm.websphere.models.config.applicationserver.webcontainer.SessionManager;
import org.eclipse.emf.ecore.EObject;

public interface ApplicationConfig extends EObject {

    SessionManager getSessionManagement();
}
