// Stand-in for the host's configuration model type: a node (node.xml).
package com.ibm.websphere.models.config.topology.node;

import com.ibm.websphere.models.config.properties.Property;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Node extends EObject {

    EList<Property> getProperties();
}
