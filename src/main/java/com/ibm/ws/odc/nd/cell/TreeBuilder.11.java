package com.ibm.ws.odc.nd.cell;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.websphere.models.config.process.Server;
import com.ibm.ws.exception.RuntimeError;
import com.ibm.ws.exception.RuntimeWarning;
import com.ibm.ws.management.service.Admin;
import com.ibm.ws.management.service.ConfigChangeListener;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.ODCUtil;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.ws.runtime.deploy.DeployedObjectEvent;
import com.ibm.ws.runtime.deploy.DeployedObjectListener;
import com.ibm.ws.runtime.service.ApplicationMgr;
import com.ibm.ws.util.PlatformHelper;
import com.ibm.ws.xd.util.SecurityHelper;
import com.ibm.wsspi.channel.framework.ChainEventListener;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.channel.framework.exception.ChainGroupException;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.cluster.ClusterServiceFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TimerTask;

/**
 * Builds the target tree from local server events. Deploy, server-state and chain events that
 * arrive while local processing is off are queued and replayed later. Config changes are either
 * handed to a worker thread or handled on the caller's thread.
 */
public class TreeBuilder extends TreeBuilderHelper
        implements ODCComponent, ClusterObserver, ODCListener {

    //------------------------------------------------------------------------------
    // Class/Instance Variables
    //------------------------------------------------------------------------------
    private static final TraceComponent tc = TrUtil.register(TreeBuilder.class);

    /**
     * When true, addLocalListeners registers no server-state, config-change or chain listeners.
     * ApplicationMgr registration uses a separate z/OS control JVM test instead.
     */
    protected static final boolean isZosServantOrCRA;

    protected static final PlatformHelper platformHelper;

    protected ODCTreeImpl targetTree = null;
    protected boolean initialized = false;
    protected ConfigChangeWorker ccWorker = null;
    /**
     * When true, no ConfigChangeWorker is started, and config changes run synchronously on the
     * thread that delivered them.
     */
    protected static final boolean CCWORKER_DISABLED;

    //------------------------------------------------------
    // Configure and deploy events
    //------------------------------------------------------

    private class LocalEventListener implements DeployedObjectListener, PropertyChangeListener, ConfigChangeListener, ChainEventListener {
        /**
         * Holds DeployedObjectEvent, PropertyChangeEvent, ChainDataStarted and ChainDataStopped
         * items in arrival order. Its monitor also guards processLocalEvents.
         */
        private final ArrayList startupEventQueue = new ArrayList();
        /**
         * True sends events straight to TreeBuilder. False makes the listeners queue them for
         * processQueuedEvents, except config changes, which are dropped.
         */
        private boolean processLocalEvents = true;

        /**
         * Registration depends on the process type. Config-change handling is set up only when
         * this process owns config or is a proxy. Chain and deploy listeners are skipped in a node
         * agent. The tree is handed to ODCUtil.manageTree only after all listeners are in place.
         */
        public void addLocalListeners() throws Exception {
            if (tc.isEntryEnabled())
                Tr.entry(tc, "addLocalListeners");

            if (!isZosServantOrCRA) {
                // Get the server object
                com.ibm.ws.runtime.service.Server server = (com.ibm.ws.runtime.service.Server)WsServiceRegistry.getService(this, com.ibm.ws.runtime.service.Server.class);
                if (server != null) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "add property change listener");
                    server.addPropertyChangeListener("state", this);
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "could not addPropertyChangeListener");
                }

                if (ownsConfig || Util.isProxy()) {
                    if (!CCWORKER_DISABLED)
                    {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "starting ConfigChangeWorker");
                        ccWorker = new ConfigChangeWorker();
                        // Daemon, so a worker that is never stopped does not keep the JVM alive.
                        ccWorker.setDaemon(true);
                        ccWorker.start();
                    } else if (tc.isDebugEnabled())
                        Tr.debug(tc, "ConfigChangeWorker DISABLED: " + CCWORKER_DISABLED);

                    // Get the Admin object
                    Admin admin = (Admin)WsServiceRegistry.getService(this, Admin.class);
                    if (admin != null) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "add config change listener");
                        admin.addConfigChangeListener(this);
                    } else {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "could not addConfigChangeListener");
                    }
                }
            }

            // Get the ChannelFramework Service
            if (!inNodeAgent && !isZosServantOrCRA) {
                ChannelFrameworkService chfw = (ChannelFrameworkService)WsServiceRegistry.getService(this, ChannelFrameworkService.class);
                if (chfw != null) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "add chain event listener");
                    try {
                        // The WebContainer chain group is not watched on a DMZ ODR.
                        if (!Util.isDMZOdr()) {
                            chfw.addGroupEventListener(this, "com.ibm.ws.runtime.WebContainerImpl");
                        }
                    } catch (ChainGroupException e) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "WebContainer chain not configured.");
                    }
                    try {
                        if (Util.isProxy()) {
                            chfw.addGroupEventListener(this, "com.ibm.ws.proxy.channel.http.WSHttpProxyInboundChannelFactory");
                        }
                    } catch (ChainGroupException e) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "Proxy http/https chain not configured.");
                    }
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "could not addGroupEventListener");
                }
            }

            // Get the Application Manager Service
            if (!inNodeAgent && !(platformHelper.isZOS() && platformHelper.isControlJvm())) { // do not register for controller on z/OS.
                ApplicationMgr appmgr = (ApplicationMgr)WsServiceRegistry.getService(this, ApplicationMgr.class);
                if (appmgr != null) {
                    appmgr.addDeployedObjectListener(this);
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "ApplicationMgr not found");
                }
            } else {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Not registering with ApplicationMgr");
            }

            // Runs after registration, so events from this point on reach a listener.
            ODCUtil.manageTree(targetTree);

            if (tc.isEntryEnabled())
                Tr.exit(tc, "addLocalListeners");
        }

        /**
         * Undoes addLocalListeners under the same conditions. The worker is stopped before the
         * Admin listener is removed, so a config change arriving in between reaches addWork and is
         * dropped.
         */
        public void removeLocalListeners() throws Exception {
            if (tc.isEntryEnabled())
                Tr.entry(tc, "removeLocalListeners");

            if (!isZosServantOrCRA) {
                // Get the server object
                com.ibm.ws.runtime.service.Server server = (com.ibm.ws.runtime.service.Server)WsServiceRegistry.getService(this, com.ibm.ws.runtime.service.Server.class);
                if (server != null) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "remove property change listener");
                    server.removePropertyChangeListener("state", this);
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "could not removePropertyChangeListener");
                }

                if (ccWorker != null)
                {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "stoping ConfigChangeWorker");
                    ccWorker.stopWorker();
                }

                // Get the Admin object
                Admin admin = (Admin)WsServiceRegistry.getService(this, Admin.class);
                if (admin != null) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "remove config change listener");
                    admin.removeConfigChangeListener(this);
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "could not removeConfigChangeListener");
                }
            }

            // Get the ChannelFramework Service
            if (!inNodeAgent && !isZosServantOrCRA) {
                ChannelFrameworkService chfw = (ChannelFrameworkService)WsServiceRegistry.getService(this, ChannelFrameworkService.class);
                if (chfw != null) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "remove chain event listener");
                    try {
                        chfw.removeGroupEventListener(this, "com.ibm.ws.runtime.WebContainerImpl");
                    } catch (ChainGroupException e) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "WebContainer chain not configured.");
                    }
                    try {
                        if (Util.isProxy()) {
                            chfw.removeGroupEventListener(this, "com.ibm.ws.proxy.channel.http.WSHttpProxyInboundChannelFactory");
                        }
                    } catch (ChainGroupException e) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "Proxy http/https chain not configured.");
                    }
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "could not removeGroupEventListener");
                }
            }

            // Get the Application Manager Service
            if (!inNodeAgent && !(platformHelper.isZOS() && platformHelper.isControlJvm())) { // do not register for controller on z/OS.
                ApplicationMgr appmgr = (ApplicationMgr)WsServiceRegistry.getService(this, ApplicationMgr.class);
                if (appmgr != null) {
                    appmgr.removeDeployedObjectListener(this);
                } else {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "ApplicationMgr not found");
                }
            }

            if (tc.isEntryEnabled())
                Tr.exit(tc, "removeLocalListeners");
        }

        //------------------------------------------------------------
        // DeployedObjectListener
        //------------------------------------------------------------

        public void stateChanged(DeployedObjectEvent event)
                throws RuntimeError, RuntimeWarning {
            // Only "state" changes of deployed objects affect the tree; all other properties are
            // ignored.
            if (!event.getPropertyName().equals("state"))
                return;

            if (tc.isDebugEnabled())
                Tr.debug(tc, "stateChanged " + event);
            synchronized (startupEventQueue) {
                if (!processLocalEvents) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "not initialized; queueing " + event);
                    startupEventQueue.add(event);
                    return;
                }
            }
            // Called outside the lock, so listener threads are not serialized against each other,
            // only against a replay.
            TreeBuilder.this.stateChanged(event);
        }

        //------------------------------------------------------------
        // PropertyChangeListener
        //------------------------------------------------------------

        public void propertyChange(PropertyChangeEvent event) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "propertyChange - " + event);
            synchronized (startupEventQueue) {
                if (!processLocalEvents) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "not initialized; queueing " + event);
                    startupEventQueue.add(event);
                    return;
                }
            }
            TreeBuilder.this.propertyChange(event);
        }

        //------------------------------------------------------------
        // ConfigChangeListener
        //------------------------------------------------------------

        /**
         * This method is called when a configuration change has
         * been detected in the repository.
         *
         * @param event an object containing the details of the configuration change
         */
        public void configChanged(ConfigRepositoryEvent event) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "configChanged - " + event);

            // if we're not initialized, just drop the event
            if (!processLocalEvents) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "not initialized; ignoring " + event);

                return;
            }

            // If a worker is available use it; else, just call it
            // synchronously. The worker buffers requests in a queue
            // in the order they're received and processes them on
            // its own thread.
            if (ccWorker != null)
                ccWorker.addWork(event);
            else {
                // Warn with the caller's stack when the worker is missing although not disabled
                if (!CCWORKER_DISABLED) {
                    // Frame 0 is getStackTrace and frame 1 is this method, so the dump starts at
                    // the caller.
                    StackTraceElement[] steArray = Thread.currentThread().getStackTrace();
                    StringBuffer sb = new StringBuffer();
                    // skip the first two frames
                    for (int i = 2; i < steArray.length; i++)
                        sb.append(steArray[i] + "\n");
                    Tr.warning(tc, "ConfigChangeWorker DISABLED: " + CCWORKER_DISABLED + "\n" + sb.toString());
                }
                TreeBuilder.this.configChanged(event);
            }
        }

        //------------------------------------------------------------
        // ChainEventListener
        //------------------------------------------------------------

        public void chainInitialized(ChainData chainData) {
        }

        public void chainStarted(ChainData chainData) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "chainStarted - " + chainData);
            synchronized (startupEventQueue) {
                if (!processLocalEvents) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "not initialized; queueing " + chainData);
                    startupEventQueue.add(new ChainDataStarted(chainData));
                    return;
                }
            }
            TreeBuilder.this.chainStarted(chainData);
        }

        /**
         * The start and stop wrappers both carry only the ChainData. The wrapper type is what
         * tells the replay which handler to call.
         */
        private class ChainDataStarted {
            ChainData data;
            public ChainDataStarted(ChainData data) {
                this.data = data;
            }
            public ChainData getData() {
                return data;
            }
        }

        public void chainStopped(ChainData chainData) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "chainStopped - " + chainData);
            synchronized (startupEventQueue) {
                if (!processLocalEvents) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "not initialized; queueing " + chainData);
                    startupEventQueue.add(new ChainDataStopped(chainData));
                    return;
                }
            }
            TreeBuilder.this.chainStopped(chainData);
        }

        private class ChainDataStopped {
            ChainData data;
            public ChainDataStopped(ChainData data) {
                this.data = data;
            }
            public ChainData getData() {
                return data;
            }
        }

        public void chainUpdated(ChainData chainData) {
        }

        public void chainDestroyed(ChainData chainData) {
        }

        /**
         * Replays queued events once, in arrival order, inside one tree transaction. A second call
         * returns early, so events are not replayed twice.
         */
        public void processQueuedEvents() throws Exception {
            if (tc.isEntryEnabled())
                Tr.entry(tc, "processQueuedEvents");

            synchronized (startupEventQueue) {
                if (processLocalEvents) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "local events already being processed");
                    return;
                }

                // Set while the lock is held. A listener racing with the replay blocks on the lock
                // until the replay ends, then sees true and calls through directly. Queued events
                // therefore always reach the tree before later live ones.
                processLocalEvents = true;

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "replaying queued local events");
                targetTree.beginTransaction("TreeBuilder.queuedEvents");
                try {
                    for (Object e : startupEventQueue) {
                        if (e instanceof DeployedObjectEvent)
                            TreeBuilder.this.stateChanged((DeployedObjectEvent)e);
                        else if (e instanceof PropertyChangeEvent)
                            TreeBuilder.this.propertyChange((PropertyChangeEvent)e);
                        else if (e instanceof ChainDataStarted)
                            TreeBuilder.this.chainStarted(((ChainDataStarted)e).getData());
                        else if (e instanceof ChainDataStopped)
                            TreeBuilder.this.chainStopped(((ChainDataStopped)e).getData());
                    }
                    targetTree.commitTransaction();
                } catch (Exception e) {
                    TrUtil.error(e, this, "processQueuedEvents", tc);
                    targetTree.rollbackTransaction();
                }
            }

            if (tc.isEntryEnabled())
                Tr.exit(tc, "processQueuedEvents");
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    // Worker thread that processes queued config changes in order
    private class ConfigChangeWorker extends Thread {
        private final String CNAME = "ConfigChangeWorker";
        private LinkedList<ConfigRepositoryEvent> ccItems = new LinkedList();
        private boolean stop = false;

        /**
         * Sets stop under the lock and notifies, so a run loop blocked in wait wakes and exits.
         */
        private void stopWorker() {
            if (tc.isEntryEnabled())
                Tr.entry(tc, CNAME + ".stopWorker");
            synchronized (ccItems) {
                stop = true;
                ccItems.notify();
            }
            if (tc.isEntryEnabled())
                Tr.exit(tc, CNAME + ".stopWorker");
        }

        /**
         * Once stop is set, new events are discarded rather than queued.
         */
        private void addWork(ConfigRepositoryEvent event) {
            if (tc.isEntryEnabled())
                Tr.entry(tc, CNAME + ".addWork", event);
            if (!stop) {
                synchronized (ccItems) {
                    ccItems.add(event);
                    ccItems.notify();
                }
            } else {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "not processing event: stopping");
            }
            if (tc.isEntryEnabled())
                Tr.exit(tc, CNAME + ".addWork");
        }

        public void run() {
            if (tc.isEntryEnabled())
                Tr.entry(tc, CNAME + ".run");
            // restart the processing loop after an unexpected error until stopped
            for (;;) {
                try {
                    for (;;) {
                        ConfigRepositoryEvent event = null;

                        synchronized (ccItems) {
                            // Waits only when the queue is empty and no stop is requested. A
                            // wakeup can also come from an interrupt, so the checks below are made
                            // again either way.
                            if (ccItems.size() == 0 && stop == false) {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "waiting for a queued config change...");
                                try {
                                    ccItems.wait();
                                    if (tc.isDebugEnabled())
                                        Tr.debug(tc, "notified of config change in queue");
                                } catch (InterruptedException e) {
                                    if (tc.isDebugEnabled())
                                        Tr.debug(tc, "Interrupted: notified of config change in queue");
                                    // ignore -- we'll check for stop below
                                }
                            }
                            // Stop takes precedence over pending work. Items still queued are left
                            // unprocessed, and a warning lists them.
                            if (stop) {
                                if (ccItems.size() > 0)
                                    Tr.warning(tc, "STOPPING " + CNAME + ": queue size " + ccItems.size(), ccItems);
                                else if (tc.isDebugEnabled())
                                    Tr.debug(tc, "STOPPING " + CNAME);
                                break;
                            }
                            // After a wakeup with nothing queued, event stays null and the loop
                            // goes back to waiting.
                            if (ccItems.size() > 0) {
                                event = ccItems.removeFirst();
                            } else {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "no queued config change to process");
                            }
                        }

                        // Processed outside the lock, so addWork is never blocked by a slow tree
                        // update.
                        if (event != null) {
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "processing queued config change", event);

                            // assume server identity while processing the change
                            SecurityHelper.Subject serverSubject = SecurityHelper.pushServerCredentials();
                            try {
                                TreeBuilder.this.configChanged(event);
                            } catch (Throwable t) {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "excpetion caught processing queued config change", event);
                                TrUtil.error(t, this, "ConfigChangeWorker.run", tc);
                            } finally {
                                // restore identity
                                SecurityHelper.popServerCredentials(serverSubject);
                            }
                        }
                    }

                } catch (Throwable t) {
                    TrUtil.error(t, this, CNAME + ".run", tc);
                    continue;
                }
                break;
            }
            if (tc.isEntryEnabled())
                Tr.exit(tc, CNAME + ".run");
        }
    }

    /**
     * Deferred by a Timer. When it fires, it registers the given TreeBuilder for
     * "type.cluster.weight.update" notifications on one cluster identity.
     */
    protected class RegisterClusterWeightListenerTask extends TimerTask {
        private final Identity clusterID;
        private final TreeBuilder listener;

        public RegisterClusterWeightListenerTask(Identity clusterID, TreeBuilder listener) {
            this.clusterID = clusterID;
            this.listener = listener;
        }

        public void run() {
            if (tc.isEntryEnabled())
                Tr.entry(tc, "registerClusterWeightListenerTask");
            ClusterServiceFactory.getClusterService().registerInterest(listener, this.clusterID, "type.cluster.weight.update");
            if (tc.isEntryEnabled())
                Tr.exit(tc, "registerClusterWeightListenerTask");
        }
    }
}
