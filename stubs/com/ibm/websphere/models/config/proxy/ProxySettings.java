// Stand-in for the host's configuration model type: the proxy server settings.
package com.ibm.websphere.models.config.proxy;

import com.ibm.websphere.models.config.properties.Property;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ProxySettings extends EObject {

    EList<String> getTrustedIntermediaryAddresses();

    PluginConfigPolicy getPluginConfigPolicy();

    EList<Property> getProperties();
}
