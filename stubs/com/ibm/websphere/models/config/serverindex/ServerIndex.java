// Stand-in for the host's configuration model type: the server index of a node (serverindex.xml).
package com.ibm.websphere.models.config.serverindex;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ServerIndex extends EObject {

    String getHostName();

    EList<ServerEntry> getServerEntries();
}
