// Stand-in for the host's channel framework service: an in-process registry of transport chains,
// each in a chain group (named after the component that owns it), with the listeners of each
// group. Chains are added, started and stopped by the host stand-in's start or by tests, and each
// step is reported to the listeners of the chain's group. The start gives it its default thread
// pool, from the process's server.xml.
package com.ibm.wsspi.channel.framework;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.ws.runtime.WSThreadPool;
import com.ibm.ws.util.ThreadPool;
import com.ibm.wsspi.channel.framework.exception.ChainGroupException;
import com.ibm.wsspi.channel.framework.exception.ChainNotInboundException;
import com.ibm.wsspi.channel.framework.exception.NoCFEndPointException;

public class ChannelFrameworkService {

    private final Map<String, ChainData> chains = new HashMap<>();
    private final Map<String, CFEndPoint> endPoints = new HashMap<>();
    private final Map<String, String> chainGroups = new HashMap<>();
    private final Map<String, List<ChainEventListener>> groupListeners = new HashMap<>();
    private WSThreadPool defaultThreadPool;

    /** Adds a chain to a group (creating the group); an inbound chain comes with its end point. */
    public void addChain(String group, ChainData chain, CFEndPoint endPoint) {
        synchronized (this) {
            chains.put(chain.getName(), chain);
            chainGroups.put(chain.getName(), group);
            if (endPoint != null)
                endPoints.put(chain.getName(), endPoint);
            groupListeners.computeIfAbsent(group, g -> new CopyOnWriteArrayList<>());
        }
        for (ChainEventListener l : listeners(chain.getName()))
            l.chainInitialized(chain);
    }

    public void startChain(String chainName) {
        ChainData chain = chain(chainName);
        for (ChainEventListener l : listeners(chainName))
            l.chainStarted(chain);
    }

    public void stopChain(String chainName) {
        ChainData chain = chain(chainName);
        for (ChainEventListener l : listeners(chainName))
            l.chainStopped(chain);
    }

    public synchronized void addGroupEventListener(ChainEventListener listener, String group) throws ChainGroupException {
        group(group).add(listener);
    }

    public synchronized void removeGroupEventListener(ChainEventListener listener, String group) throws ChainGroupException {
        group(group).remove(listener);
    }

    public synchronized CFEndPoint getEndPoint(String chainName) throws ChainNotInboundException, NoCFEndPointException {
        ChainData chain = chains.get(chainName);
        if (chain != null && !chain.isInbound())
            throw new ChainNotInboundException(chainName);
        CFEndPoint ep = endPoints.get(chainName);
        if (ep == null)
            throw new NoCFEndPointException(chainName);
        return ep;
    }

    /** Makes the thread pool of this process's configuration the default one. */
    public synchronized void setDefaultThreadPool(ThreadPool pool) {
        defaultThreadPool = () -> pool;
    }

    /** The default thread pool, or null when the configuration has none. */
    public synchronized Object getDefaultThreadPool() {
        return defaultThreadPool;
    }

    private synchronized ChainData chain(String chainName) {
        ChainData chain = chains.get(chainName);
        if (chain == null)
            throw new IllegalArgumentException("no chain " + chainName);
        return chain;
    }

    private synchronized List<ChainEventListener> listeners(String chainName) {
        return groupListeners.get(chainGroups.get(chainName));
    }

    private List<ChainEventListener> group(String group) throws ChainGroupException {
        List<ChainEventListener> l = groupListeners.get(group);
        if (l == null)
            throw new ChainGroupException("no chain group " + group);
        return l;
    }
}
