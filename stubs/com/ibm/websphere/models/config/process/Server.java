// Stand-in for the host's configuration model type: a server process (server.xml).
package com.ibm.websphere.models.config.process;

import com.ibm.websphere.models.config.processexec.ProcessDef;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Server extends EObject {

    EList<EObject> getComponents();

    EList<EObject> getServices();

    EList<ProcessDef> getProcessDefinitions();
}
