// Stand-in for the host's configuration model type: a process definition of a server.
package com.ibm.websphere.models.config.processexec;

import org.eclipse.emf.ecore.EObject;

public interface ProcessDef extends EObject {
}
