// Stand-in for the host's configuration model type: session cookie settings.
package com.ibm.websphere.models.config.applicationserver.webcontainer;

import org.eclipse.emf.ecore.EObject;

public interface Cookie extends EObject {

    String getName();
}
