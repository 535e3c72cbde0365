// Stand-in for the host's configuration model type: a web module's configuration in its deployment.
package com.ibm.websphere.models.config.appcfg;

import com.ibm.websphere.models.config.applicationserver.webcontainer.SessionManager;
import org.eclipse.emf.ecore.EObject;

public interface WebModuleConfig extends EObject {

    SessionManager getSessionManagement();
}
