// Stand-in for the host's configuration model type: the web container component.
package com.ibm.websphere.models.config.applicationserver.webcontainer;

import com.ibm.websphere.models.config.ipc.Transport;
import com.ibm.websphere.models.config.properties.Property;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface WebContainer extends EObject {

    EList<EObject> getServices();

    EList<Transport> getTransports();

    EList<Property> getProperties();
}
