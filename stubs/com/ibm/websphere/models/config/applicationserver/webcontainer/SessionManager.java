// Stand-in for the host's configuration model type: the session manager settings.
package com.ibm.websphere.models.config.applicationserver.webcontainer;

import org.eclipse.emf.ecore.EObject;

public interface SessionManager extends EObject {

    boolean isEnable();

    boolean isEnableCookies();

    Cookie getDefaultCookieSettings();

    SessionPersistenceKind getSessionPersistenceMode();
}
