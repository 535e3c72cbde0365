// Stand-in for the host's configuration model type: a thread pool among the services of a server
// (server.xml). Loaded, it is also the thread pool it configures.
package com.ibm.websphere.models.config.process;

import org.eclipse.emf.ecore.EObject;

public interface ThreadPool extends EObject, com.ibm.ws.util.ThreadPool {

    int getMinimumPoolSize();

    int getMaximumPoolSize();

    boolean isGrowAsNeeded();
}
