// Stand-in for the host's configuration model type: the web server plug-in generation policy of a proxy.
package com.ibm.websphere.models.config.proxy;

import org.eclipse.emf.ecore.EObject;

public interface PluginConfigPolicy extends EObject {

    String getPluginConfigChangeScript();

    PluginGenConfigScopeKind getPluginGenConfigScope();
}
