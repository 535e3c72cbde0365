// Stand-in for the host's configuration model type: a JVM entry of a Java process definition.
package com.ibm.websphere.models.config.processexec;

import com.ibm.websphere.models.config.properties.Property;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface JavaVirtualMachine extends EObject {

    EList<Property> getSystemProperties();
}
