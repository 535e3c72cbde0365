// Stand-in for the host's web module bindings model type (ibm-web-bnd).
package com.ibm.ejs.models.base.bindings.webappbnd;

import org.eclipse.emf.ecore.EObject;

public interface WebAppBinding extends EObject {

    String getVirtualHostName();
}
