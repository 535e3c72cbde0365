// Stand-in for the host's configuration model type: a virtual host (virtualhosts.xml).
package com.ibm.websphere.models.config.host;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface VirtualHost extends EObject {

    String getName();

    EList<HostAlias> getAliases();
}
