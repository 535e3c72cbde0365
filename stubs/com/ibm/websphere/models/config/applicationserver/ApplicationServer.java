// Stand-in for the host's configuration model type: the application server component of a server.
package com.ibm.websphere.models.config.applicationserver;

import com.ibm.websphere.models.config.properties.Property;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ApplicationServer extends EObject {

    String getName();

    EList<EObject> getComponents();

    EList<Property> getProperties();
}
