// Stand-in for the host's configuration model type: a transport chain.
package com.ibm.websphere.models.config.channelservice;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Chain extends EObject {

    String getName();

    boolean isEnable();

    EList<TransportChannel> getTransportChannels();
}
