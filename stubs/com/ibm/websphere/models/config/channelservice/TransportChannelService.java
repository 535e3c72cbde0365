// Stand-in for the host's configuration model type: the transport channel service of a server.
package com.ibm.websphere.models.config.channelservice;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface TransportChannelService extends EObject {

    EList<Chain> getChains();
}
