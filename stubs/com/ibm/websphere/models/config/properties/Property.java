// Stand-in for the host's configuration model type: a name and value property.
package com.ibm.websphere.models.config.properties;

import org.eclipse.emf.ecore.EObject;

public interface Property extends EObject {

    String getName();

    String getValue();
}
