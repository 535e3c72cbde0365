// Stand-in for the host's listener to the life cycle of transport chains.
package com.ibm.wsspi.channel.framework;

import com.ibm.websphere.channel.framework.ChainData;

public interface ChainEventListener {

    void chainInitialized(ChainData chainData);

    void chainStarted(ChainData chainData);

    void chainStopped(ChainData chainData);

    void chainUpdated(ChainData chainData);

    void chainDestroyed(ChainData chainData);
}
