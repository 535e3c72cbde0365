// Stand-in for the host's configuration model type: the plug-in properties of a web server.
package com.ibm.websphere.models.config.webserver;

import org.eclipse.emf.ecore.EObject;

public interface PluginProperties extends EObject {

    String getRemoteConfigFilename();
}
