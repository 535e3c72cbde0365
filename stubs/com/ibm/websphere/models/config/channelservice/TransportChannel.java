// Stand-in for the host's configuration model type: a transport channel of a chain.
package com.ibm.websphere.models.config.channelservice;

import org.eclipse.emf.ecore.EObject;

public interface TransportChannel extends EObject {

    String getName();
}
