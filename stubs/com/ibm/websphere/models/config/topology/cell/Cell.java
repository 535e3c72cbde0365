// Stand-in for the host's configuration model type: a cell (cell.xml).
package com.ibm.websphere.models.config.topology.cell;

import com.ibm.websphere.models.config.properties.Property;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Cell extends EObject {

    EList<Property> getProperties();
}
