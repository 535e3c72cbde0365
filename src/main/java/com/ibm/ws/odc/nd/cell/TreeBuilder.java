package com.ibm.ws.odc.nd.cell;
import com.ibm.ejs.models.base.bindings.webappbnd.WebAppBinding;
import com.ibm.ejs.models.base.extensions.webappext.WebAppExtension;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.etools.commonarchive.ArchiveOptions;
import com.ibm.etools.commonarchive.CommonarchiveFactory;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.etools.commonarchive.WebModuleRef;
import com.ibm.etools.portletapplication.Portlet;
import com.ibm.etools.portletapplication.PortletApplication;
import com.ibm.etools.portletapplicationext.PortletApplicationExtension;
import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.application.AppManagementHelper;
import com.ibm.websphere.management.application.EditionHelper;
import com.ibm.websphere.management.application.EditionInfo;
import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.websphere.management.repository.ConfigRepositoryFactory;
import com.ibm.websphere.management.repository.DocumentContentSource;
import com.ibm.websphere.models.config.appcfg.ApplicationConfig;
import com.ibm.websphere.models.config.appcfg.WebModuleConfig;
import com.ibm.websphere.models.config.appdeployment.ApplicationDeployment;
import com.ibm.websphere.models.config.appdeployment.Deployment;
import com.ibm.websphere.models.config.appdeployment.DeploymentTarget;
import com.ibm.websphere.models.config.appdeployment.DeploymentTargetMapping;
import com.ibm.websphere.models.config.appdeployment.ModuleDeployment;
import com.ibm.websphere.models.config.appdeployment.ServerTarget;
import com.ibm.websphere.models.config.applicationserver.ApplicationServer;
import com.ibm.websphere.models.config.applicationserver.webcontainer.Cookie;
import com.ibm.websphere.models.config.applicationserver.webcontainer.SessionManager;
import com.ibm.websphere.models.config.applicationserver.webcontainer.WebContainer;
import com.ibm.websphere.models.config.channelservice.Chain;
import com.ibm.websphere.models.config.channelservice.TransportChannel;
import com.ibm.websphere.models.config.channelservice.TransportChannelService;
import com.ibm.websphere.models.config.channelservice.channels.TCPInboundChannel;
import com.ibm.websphere.models.config.channelservice.channels.UDPInboundChannel;
import com.ibm.websphere.models.config.host.HostAlias;
import com.ibm.websphere.models.config.host.VirtualHost;
import com.ibm.websphere.models.config.ipc.EndPoint;
import com.ibm.websphere.models.config.ipc.Transport;
import com.ibm.websphere.models.config.process.Server;
import com.ibm.websphere.models.config.processexec.JavaProcessDef;
import com.ibm.websphere.models.config.processexec.JavaVirtualMachine;
import com.ibm.websphere.models.config.processexec.ProcessDef;
import com.ibm.websphere.models.config.properties.Property;
import com.ibm.websphere.models.config.proxy.DeployedObjectProxyConfig;
import com.ibm.websphere.models.config.serverindex.NamedEndPoint;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.websphere.models.config.topology.cell.Cell;
import com.ibm.websphere.models.config.topology.cluster.ClusterMember;
import com.ibm.websphere.models.config.topology.cluster.ServerCluster;
import com.ibm.websphere.models.config.topology.node.Node;
import com.ibm.websphere.plugincfg.generator.VariableManager;
import com.ibm.websphere.resource.WASResourceSetImpl;
import com.ibm.ws.exception.ConfigurationWarning;
import com.ibm.ws.exception.RuntimeError;
import com.ibm.ws.exception.RuntimeWarning;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.management.service.Admin;
import com.ibm.ws.management.service.ConfigChangeListener;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCNodeImpl;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.ODCUtil;
import com.ibm.ws.odc.nd.XmlParser;
import com.ibm.ws.odc.nd.util.ApplicationQuiescer;
import com.ibm.ws.odc.nd.util.CellPropertyListener;
import com.ibm.ws.odc.nd.util.CfUtil;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.ws.odc.util.FactoryHelper;
import com.ibm.ws.runtime.WSThreadPool;
import com.ibm.ws.runtime.deploy.DeployedApplication;
import com.ibm.ws.runtime.deploy.DeployedModule;
import com.ibm.ws.runtime.deploy.DeployedObject;
import com.ibm.ws.runtime.deploy.DeployedObjectEvent;
import com.ibm.ws.runtime.deploy.DeployedObjectListener;
import com.ibm.ws.runtime.service.ApplicationMgr;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.ws.runtime.service.VariableMap;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.ws.util.PlatformHelper;
import com.ibm.ws.util.PlatformHelperFactory;
import com.ibm.ws.util.ThreadPool;
import com.ibm.ws.webservices.engine.types.URI;
import com.ibm.ws.wsgroup.nd.odc.ODCGroup;
import com.ibm.ws.xd.util.SecurityHelper;
import com.ibm.wsdl.ServiceImpl;
import com.ibm.wsdl.xml.WSDLReaderImpl;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.channel.framework.ChainEventListener;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.channel.framework.exception.ChainGroupException;
import com.ibm.wsspi.channel.framework.exception.ChainNotInboundException;
import com.ibm.wsspi.channel.framework.exception.NoCFEndPointException;
import com.ibm.wsspi.cluster.ClusterManagementFactory;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.cluster.ClusterServiceFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCEvent;
import com.ibm.wsspi.odc.ODCEventNodeChange;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCNodeType;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCPropertyValueWrapper;
import com.ibm.wsspi.odc.ODCTree;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.ObjectName;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.xml.WSDLLocator;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jst.j2ee.application.Application;
import org.eclipse.jst.j2ee.application.EjbModule;
import org.eclipse.jst.j2ee.application.Module;
import org.eclipse.jst.j2ee.application.WebModule;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.strategy.LoadStrategy;
import org.eclipse.jst.j2ee.commonarchivecore.looseconfig.internal.LooseConfigRegister;
import org.eclipse.jst.j2ee.webapplication.ServletMapping;
import org.eclipse.jst.j2ee.webservice.wsdd.WebServiceDescription;
import org.eclipse.jst.j2ee.webservice.wsdd.WebServices;

/**
 * Besides building the tree, the class is the tree's component through start and stop, a cluster
 * observer whose notify applies desired weight changes, and a tree listener whose
 * interestEventTypes and handleEvent only matter in a node agent, where start adds it to the tree.
 * The deployment, server state, configuration and chain listener interfaces are implemented by the
 * inner LocalEventListener, which forwards to the same-named methods here.
 */
public class TreeBuilder extends TreeBuilderHelper implements ODCComponent, ClusterObserver, ODCListener {

    /**
     * The same text is written directly as the transient property key in
     * copySpeedFactorPropertyFromServerToCluster, and with a "cp." prefix it names the member
     * server's custom property that is copied, so a rename must change those literals too.
     */
    public static final String SPEED_FACTOR_OVERRIDE_SPEC = "SpeedFactorOverrideSpec";

    /**
     * Notification type for cluster weight changes; RegisterClusterWeightListenerTask registers
     * for it and notify filters on it, both through the literal string, so all three must stay
     * identical.
     */
    protected static final String TYPE_CLUSTER_WEIGHT_UPDATE = "type.cluster.weight.update";
    // Trace
    //------------------------------------------------------------------------------
    // Class/Instance Variables
    //------------------------------------------------------------------------------
    private static final TraceComponent tc = TrUtil.register(TreeBuilder.class);

    /**
     * Name of the generic cluster that getNullCluster creates under my cell, although
     * getNullCluster writes the literal rather than this constant; clusterRemoved moves the
     * modules of a removed cluster onto that node.
     */
    public static final String NULL_CLUSTER = "null.cluster";

    // Manifest constants
    protected static final String SEP = File.separator;

    /**
     * The portlet extension lookups spell "WEB-INF" out in the paths they build instead of using
     * this constant.
     */
    protected static final String WEB_INF = "WEB-INF";

    /**
     * Weight given to my server when it leaves STARTED, and kept while a standby deployment
     * manager is STARTED, so the server takes no routed work.
     */
    protected static final Integer DOWN_WEIGHT = new Integer(0);
    /**
     * Up weight handed out by getServerUpWeight for a server path with no recorded weight; it is
     * recorded at the same time, so later calls return the same value until setServerUpWeight
     * replaces it.
     */
    protected static final Integer DEFAULT_UP_WEIGHT = new Integer(1);
    /**
     * Port stored on a vhost node whose alias port is null, empty or "*" after expansion;
     * virtualHostExists compares alias ports against its string form "-1".
     */
    protected static final Integer ANY_PORT = new Integer(-1);

    /**
     * Both flags are fixed in the static block at the end of the class. On a z/OS servant or CRA
     * JVM, addLocalListeners and removeLocalListeners skip the server state, configuration change
     * and channel chain listeners.
     */
    protected static final boolean isZos;
    protected static final boolean isZosServantOrCRA;

    /**
     * True only when the system property javax.wsdl.verbose is "true" ignoring case; processWsdl
     * passes it to each WSDL reader it creates.
     */
    protected static final boolean JAVAX_WSDL_VERBOSE =
                    Boolean.getBoolean("javax.wsdl.verbose");

    /**
     * addCustomProperties matches this name with its own literal, ignoring case and only on the
     * cell node; when the cell lacks the property a built-in default list of URIs is applied
     * instead.
     */
    protected static final String CUSTOMPROP_SPECIAL_SERVLET_URIS = "ODCSpecialServletUris";

    /**
     * This is a daemon timer, so pending tasks do not keep the JVM alive.
     * The daemon timer thread does not keep the JVM alive and is shared by every TreeBuilder.
     */
    protected final static Timer timer = new Timer(true);

    /**
     * Set once in the static block; addLocalListeners and removeLocalListeners also ask it whether
     * this JVM is a z/OS control JVM, where no ApplicationMgr listener is handled.
     */
    final protected static PlatformHelper platformHelper;

    // local working instance data
    // virtual host groups that are not read
    // Virtual hosts and chains that should be excluded from the runtime model.
    protected final Set vhostExcludes = new HashSet();
    /**
     * vhostExcludes defaults to admin_host and chainExcludes to WCInboundAdmin and
     * WCInboundAdminSecure, both from comma lists in system properties, and both are emptied in
     * the deployment manager and in a proxy. Excluded virtual host groups are never read or
     * attached to web modules, and addChannelChain ignores endpoints whose chain name or virtual
     * host is excluded.
     */
    protected final Set chainExcludes = new HashSet();

    protected final Set upNodes = new HashSet();

    /**
     * Maps a server node path to the Integer weight to use when that server is STARTED. It is
     * filled from cluster member weights and from the weight my server had when it last left
     * STARTED; every read and write is synchronized on the map itself.
     */
    protected final HashMap serverUpWeights = new HashMap();

    /**
     * Its variable map is reset from the config root of the node or server being read, in
     * readNode, readServer and handleServerIndexChange, just before host names are expanded.
     */
    protected final VariableManager varMgr = new VariableManager();

    /**
     * Application name to application node for each application this builder has asked to read.
     * obtainAppNode fills it before reading and drops the entry when reading throws;
     * handleDocChange uses it, when this process does not own the configuration, to accept
     * repository changes only for applications already read.
     */
    protected final HashMap appsRead = new HashMap();
    // My cell node in the ODC tree.
    protected ODCNode odcMyCell = null;
    /**
     * Set when readNode or initMyNodes finds the node this process runs on, and published through
     * TargetTree.setMyNode; readCell, getTargetClusters and notify read it for their node-local
     * work.
     */
    protected ODCNode odcMyNode = null;
    // My server node in the ODC tree.
    protected ODCNode odcMyServer = null;

    /**
     * Only set for a proxy: readServer creates it as the "proxy" child of my server, and
     * initMyNodes may reset it from a static tree; in static mode initProxyContainer moves
     * application nodes under it.
     */
    protected ODCNode odcMyProxyContainer = null;
    /**
     * Prefix such as "cells/c1/nodes/" that handleDocChange requires, together with a
     * "/server.xml" suffix, before treating a change as a server document change.
     */
    protected final String nodesDir;

    /**
     * Last server state seen; starts as "STARTING" and changes only in setMyServerState, so
     * initMyServer can copy the latest state onto my server node even when the state arrived
     * before that node existed.
     */
    protected String myServerState = "STARTING";

    // The target tree that we are building
    // The tree we are updating.
    protected ODCTreeImpl targetTree = null;

    protected boolean listenersAdded = false;
    protected ObjectName appManagementName = null;

    /**
     * Set only after init commits. While false, getNodeNode and getServerNode re-read my own node
     * and server even when they are already in the tree, readServer applies CloneSeparatorChange
     * to my server, and shouldReadServer with a non-negative child delay keeps a node agent from
     * reading its child servers.
     */
    protected boolean initialized = false;
    /**
     * Node name to ServerIndex, non-null only while init builds the tree so that each node's
     * serverindex.xml is loaded once per build; getServerIndex goes to the repository on every
     * call while it is null.
     */
    protected HashMap serverIndexCache = null;

    // worker thread used to handle config changes
    protected ConfigChangeWorker ccWorker = null;
    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case.
     * When true, no ConfigChangeWorker is started, and config changes run synchronously on the
     * thread that delivered them.
     */
    protected static final boolean CCWORKER_DISABLED =
        Boolean.getBoolean("ODCDisableConfigChangeWorker");

    /**
     * Created with the builder so that start can register it before init; it queues local events
     * until processQueuedEvents runs.
     */
    protected final LocalEventListener localEventListener = new LocalEventListener();
    /**
     * These three hold the DIRECT, SSL_OFFLOAD and SSL_ONLOAD constants of the protocol map class,
     * read reflectively in the constructor; getProtocolMap returns one of them for each web
     * module's client protocol.
     */
    protected Object sslDirect;
    protected Object sslOffLoad;
    protected Object sslOnLoad;

    // ODC events of interest - instantiated in constructor
    protected ODCEventType[] interestEvents;

    /**
     * Key of the List of AppChange entries that handleConfigChange collects and
     * doConfigChangePostProcessing applies; handleConfigChange spells these keys as literals
     * rather than using the constants.
     */
    public static final String APP_CHANGES = "app_changes";

    /**
     * handleConfigChange puts Boolean.FALSE under this key and under NODEGROUP_UPDATE_REQD before
     * any changed document is handled.
     */
    public static final String SERVICEPOLICY_UPDATE_REQD = "servicepolicy_update_reqd";

    public static final String NODEGROUP_UPDATE_REQD = "nodegroup_update_reqd";

    public static final String APPLICATION_SERVER = "APPLICATION_SERVER";
    public static final String TOMCAT_SERVER = "TOMCAT_SERVER";

    // set from com.ibm.proxy.enable.static.routing; when true the target tree is
    // also loaded from static XML files after it has been built
    protected boolean isStaticTargetTree = false;

    /**
     * Long server name to the HttpSessionCloneId value from that server's web container
     * properties. readServer removes the entry before rescanning the properties, so a deleted
     * property stops applying, and setServerPropsByCluster prefers it over a clone ID encoded from
     * the cluster member's unique ID.
     */
    protected HashMap overrideCloneIDs; // String longServerName + String clone ID

    /**
     * Every uri in this set is added to each web module processed. Entries are cast to String when
     * used.
     * Special servlet URIs currently applied to the web modules.
     */
    protected Set specialServletUris = new HashSet();

    /**
     * Both are final and set in the constructor: in a node agent from ODCNodeAgentReadChildren
     * (default "true") and ODCNodeAgentReadChildrenDelay (default "5000"), elsewhere false and -1.
     * shouldReadServer only checks whether the delay is above -1; the number itself is not used as
     * a time anywhere here.
     */
    protected final boolean NA_READ_CHILDREN;
    protected final long NA_READ_CHILDREN_DELAY;

    /**
     * Binds this builder to the shared tree before anything else, so the tree and builder
     * reference each other from the start. Construction throws if the protocol map class or any of
     * its three fields cannot be found.
     */
    public TreeBuilder() throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "constructor");

        // The tree must be an ODCTreeImpl, otherwise the cast throws; the tree is then told which
        // builder fills it.
        targetTree = (ODCTreeImpl) TargetTree.getTree();
        targetTree.setTreeBuilder(this);

        // Static fields are read with Field.get, which ignores its object argument for static
        // fields; a missing class or field aborts construction.
        Class pmClass = Class.forName("com.ibm.wsspi.dwlm.client.ProtocolMap");
        sslDirect = pmClass.getField("DIRECT").get(pmClass);
        sslOffLoad = pmClass.getField("SSL_OFFLOAD").get(pmClass);
        sslOnLoad = pmClass.getField("SSL_ONLOAD").get(pmClass);

        // For cell c1 this is "cells/c1/nodes/", a relative path without a leading slash, matching
        // the form handleDocChange gives change uris after trimming one slash.
        nodesDir = "cells/" + myCellName + "/nodes/";

        // Items are split on commas but not trimmed, so a property value of "a, b" excludes "a"
        // and " b" with its leading space.
        initSet(System.getProperty("com.ibm.ws.odc.vhostExcludes", "admin_host"),
                vhostExcludes);
        initSet(System.getProperty("com.ibm.ws.odc.chainExcludes",
                                   "WCInboundAdmin,WCInboundAdminSecure"),
                chainExcludes);

        // no excludes in the deployment manager or the proxy
        if (inDMgr || Util.isProxy())
        {
            vhostExcludes.clear();
            chainExcludes.clear();
        }

        overrideCloneIDs = new HashMap();

        // A node agent listens to the tree only for cluster and server events; handleEvent
        // registers weight listeners for added clusters and reacts to ODR server changes.
        if (inNodeAgent) {
            interestEvents = new ODCEventType[] { odc.cluster, odc.server };

            // whether the node agent should read server children
            NA_READ_CHILDREN = "true".equalsIgnoreCase(System.getProperty("ODCNodeAgentReadChildren", "true").trim());

            if (tc.isDebugEnabled())
                Tr.debug(tc, "NodeAgent will read server children: " + NA_READ_CHILDREN);

            // delay before reading server children; a non-numeric value disables the delayed read
            String delayIn = System.getProperty("ODCNodeAgentReadChildrenDelay", "5000").trim();
            // Only a string of digits is accepted: "5000" gives 5000, while "-1", "5s" or "" gives
            // -1, which turns the delayed read off. A digit string too large for a long makes
            // parseLong throw and the constructor fail.
            if (delayIn.matches("\\d+")) {
                NA_READ_CHILDREN_DELAY = Long.parseLong(delayIn);

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "NodeAgent read server children delay: " + NA_READ_CHILDREN_DELAY);
            } else {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "ODCNodeAgentReadChildrenDelay input value was " + delayIn + " disabling delayed read");

                NA_READ_CHILDREN_DELAY = -1;
            }

        } else {
            // Outside a node agent no tree events are wanted, and shouldReadServer never takes its
            // node agent branch because NA_READ_CHILDREN is false.
            interestEvents = null;
            NA_READ_CHILDREN = false;
            NA_READ_CHILDREN_DELAY = -1;
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "constructor");
    }

    /** ********************************************************************************
     * START/STOP/CONFIG
     ******************************************************************************** */

    public void start() throws Exception {

        // Order matters: listeners first, so deployment, state and chain events raised while init
        // builds are queued instead of lost; then init; then the queue is replayed and local
        // events flow directly. Repository change events are not queued:
        // LocalEventListener.configChanged drops them until the replay has begun. A node agent
        // finally adds itself as a tree listener.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "start");

        // add the local listeners before init() so events arriving during initialization are kept
        localEventListener.addLocalListeners();

        new CellPropertyListener().start();

        // init catches every failure itself, so start goes on to replay queued events even when
        // the build was rolled back.
        init();
        processQueuedEvents();

        if (inNodeAgent)
            targetTree.addListener(this);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "start");
    }

    /**
     * Reverse of start; stopping the ODC group and removing the local listeners each have their
     * own catch, so a failure in one does not skip the other.
     */
    public void stop() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "stop");

        try {
            stopODCGroup();
        } catch (Throwable t) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "problem stopping ODCGroup: " + t + ": " + t.getMessage());
        }

        try {
            localEventListener.removeLocalListeners();
        } catch (Throwable t) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "problem removing local listeners: " + t + ": " + t.getMessage());
        }

        // The tree stop and the following cancel of the static timer are outside any try, so an
        // exception there reaches the caller; cancelling discards any cluster weight registration
        // task not yet run.
        targetTree.stop();

        // stop any remaining timers
        timer.cancel();

        if (tc.isEntryEnabled())
            Tr.exit(tc, "stop");
    }

    /**
     * Builds the tree once; a second call after success returns at once, while a failed build
     * leaves initialized false so init can be called again. The whole build is one tree
     * transaction: a failure anywhere, including in the static XML load, rolls all of it back and
     * is only reported as a warning.
     */
    protected void init() throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "init");

        if (initialized) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "init", "already initialized");
            return;
        }

        long startTime = System.currentTimeMillis();

        // Static mode is re-evaluated on each call; property values other than true or false,
        // ignoring case, leave it false.
        isStaticTargetTree = false;

        synchronized (targetTree) {
            targetTree.beginTransaction("TreeBuilder.init");

            try {
                String targetTreeXmlPath = null;
                String enableStaticRouting = System.getProperty("com.ibm.proxy.enable.static.routing");
                if (enableStaticRouting != null) {
                    if (enableStaticRouting.equalsIgnoreCase("true"))
                        isStaticTargetTree = true;
                    else if (enableStaticRouting.equalsIgnoreCase("false"))
                        isStaticTargetTree = false;
                }
                // When targetTreeXmlPath is unset the path stays null and loadStaticTargetTree
                // derives one from the config root.
                if (System.getProperty("targetTreeXmlPath") != null)
                    targetTreeXmlPath = System.getProperty("targetTreeXmlPath");

                // A fresh cache for this build only; getServerIndex fills it node by node.
                serverIndexCache = new HashMap();

                // Always need to build the target tree at first
                buildTargetTree();

                if (isStaticTargetTree)
                    // populate the tree further from the static xml files
                    loadStaticTargetTree(targetTreeXmlPath);

                // initialized is set after the commit, so methods that check it treat the whole
                // build as still in progress.
                targetTree.commitTransaction();

                initialized = true;
                // Cleared only on success; a retried init replaces whatever map the failed build
                // left behind.
                serverIndexCache = null;
            } catch (Throwable e) {
                TrUtil.warning(e, this, "init", tc);

                targetTree.rollbackTransaction();
            }
        }

        // Logged at info level on every call that gets past the initialized check, failed builds
        // included, with the elapsed milliseconds and the total node count.
        Tr.info(tc, "INIT " + (System.currentTimeMillis() - startTime) +
                    " ms. nodes:" + targetTree.getAllNodes().length);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "init");
    }

    public void processQueuedEvents() throws Exception {
        localEventListener.processQueuedEvents();
    }

    /**
     * setMyServerState calls this after it commits my server's transition to STARTED.
     */
    protected void startODCGroup() throws Exception {
        ODCGroup.getInstance(targetTree).start();
    }

    protected void stopODCGroup() throws Exception {
        ODCGroup.getInstance(targetTree).stop();
    }

    // modules can be started/stopped independently of their containing application
    public void stateChanged(DeployedObjectEvent doe) throws RuntimeError, RuntimeWarning {
        // Handles a deployed application or module lifecycle event: it classifies the deployed
        // object by archive type, resolves the application name (the active edition's composite
        // name when edition support is on), then under the tree lock adds, updates or removes this
        // server's serverApplication node, or links a started module node to my server. Only
        // "state" property changes are handled.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "stateChanged", doe);

        String property = doe.getPropertyName();
        if (!property.equals("state")) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "stateChanged", "ignoring property " + property);
            return;
        } // end if

        // dmod will be null if doe.getDeployedObject is Application
        // and be same as doe.getDeployedObject if it is "module"

        String appName;
        String moduleName = null;
        DeployedApplication dapp = null;
        DeployedModule dmod = null;
        DeployedObject depObj = doe.getDeployedObject();
        // The archive type decides the branch and the casts that follow: an EAR must be a
        // DeployedApplication with an ApplicationDeployment, a WAR a DeployedModule whose
        // application has one, and an EJB jar a DeployedModule whatever its application has;
        // anything else returns without changes.
        ModuleFile moduleFile = depObj.getModuleFile();

        if (moduleFile.isEARFile() && ((DeployedApplication) depObj).getApplicationDeployment() != null) {
            dapp = (DeployedApplication) depObj;
        } else if (moduleFile.isWARFile() && ((DeployedModule) depObj)
                        .getDeployedApplication()
                        .getApplicationDeployment() != null) {
            dmod = (DeployedModule) depObj;
            dapp = dmod.getDeployedApplication();
        } else if (moduleFile.isEJBJarFile()) {
            dmod = (DeployedModule) depObj;
            dapp = dmod.getDeployedApplication();
        } else {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "stateChanged", "TreeBuilder: not EAR, WAR or EJBJar file");

            return;
        } // end else

        if (tc.isDebugEnabled())
            Tr.debug(tc, "doe=" + doe + " dmod=" + dmod + " appName=" + dapp.getName() + " state=" + doe.getNewValue());

        // appName is the name used to create or look up nodes; with edition support it becomes the
        // composite name of the edition active on my node and server.
        appName = dapp.getName();

        // resolve the name of the active edition
        if (EditionHelper.isEditionSupportEnabled())
        {
            // A failed edition lookup is thrown to the deployment runtime as a RuntimeError before
            // any tree change is made.
            try {
                appName = getAppNameOfActiveEdition(odcMyNode.getName(), odcMyServer.getName(), appName);
            } catch (Exception e) {
                throw new RuntimeError("Could not determine active application edition");
            }
        }

        // The name under which this server already lists the application, which can differ from
        // appName when another edition is running; it is used only when removing nodes on a stop,
        // and falls back to appName when nothing matches.
        String tempAppName = getAppNameOfRunningEdition(dapp.getName());

        if (null == tempAppName)
        {
            tempAppName = appName;
        }

        if (tc.isDebugEnabled())
            Tr.debug(tc, "config=" + appName + " state=" + tempAppName);

        // Module name: getModuleName is preferred when the runtime class has it and it succeeds,
        // otherwise getName; application events get the string "null", which is only traced.
        if (dmod != null) {
            try {
                // getModuleName is looked up reflectively; falls back to getName
                Class deployedModuleClass = Class.forName("com.ibm.ws.runtime.deploy.DeployedModule");
                java.lang.reflect.Method getModuleName = deployedModuleClass.getMethod("getModuleName");
                moduleName = (String) getModuleName.invoke(dmod);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "dmod.getModuleName=" + moduleName);
            } catch (Exception e) {
                moduleName = dmod.getName();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "dmod.getName=" + moduleName);
            }
        } else {
            moduleName = "null";
        }

        Object newValue = doe.getNewValue();

        synchronized (targetTree) {
            targetTree.beginTransaction("TreeBuilder.stateChanged");

            try {
                // Application event: STARTING reads the whole application from the runtime's own
                // EAR and deployment, STARTED records the state on a serverApplication node under
                // my server, the four stop and destroy states remove that node and my server's
                // module links, and any other value is recorded as the state.
                if (dmod == null) { // app state changed

                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "app " + appName + " state changed to " + newValue);

                    // create reference "node" for application
                    if (newValue.equals("STARTING")) {
                        // obtainAppNode only reads when appsRead has no entry for appName, so
                        // restarting an application already read does not re-read it here.
                        ApplicationDeployment dep = dapp.getApplicationDeployment();
                        EARFile earFile = (EARFile) dapp.getModuleFile();
                        obtainAppNode(appName, dep, earFile.getDeploymentDescriptor(), earFile.getURI(), earFile);
                    } else {
                        if (newValue.equals("STARTED")) {
                            // create reference "node" for application
                            ODCNode appNode = targetTree.createNode(appName, odc.serverApplication,
                                                            odcMyServer);
                            appNode.setProperty(odc.serverApplicationState, newValue);
                        } else if (newValue.equals("STOPPING") ||
                                   newValue.equals("STOPPED") ||
                                   newValue.equals("DESTROYING") ||
                                   newValue.equals("DESTROYED")) {

                            // remove both the serverApplication node and the module nodes
                            ODCNode on = odcMyServer.getNode(odc.serverApplication, tempAppName);

                            if (on != null)
                                on.remove();

                            // Unlinks my server from every web and EJB module of the cell's
                            // application node, so those modules are no longer tied to this server
                            // while the application node itself stays in the tree.
                            ODCNode anode = odcMyCell.getNode(odc.application, tempAppName);

                            if (anode != null) {
                                ODCNode[] cn = anode.getChildren(odc.webModule);
                                for (int i = 0; i < cn.length; i++) {
                                    odcMyServer.removeChild(cn[i]);
                                }

                                // also remove EJB modules
                                ODCNode[] ejbNodes = anode.getChildren(odc.ejbModule);
                                for (int i = 0; i < ejbNodes.length; i++) {
                                    odcMyServer.removeChild(ejbNodes[i]);
                                }
                            }
                        } else {
                            ODCNode appNode = targetTree.createNode(appName, odc.serverApplication,
                                                            odcMyServer);
                            appNode.setProperty(odc.serverApplicationState, newValue);
                        }
                    } // end else

                } else if (moduleFile.isWARFile()) { // web or ejb module state change
                    // A started web module is linked to my server only if the application and
                    // module nodes already exist; other module states, stops included, are not
                    // handled here because stopping the application removes the links.
                    if (newValue.equals("STARTED")) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "webmodule started: app=" + appName + ", webmodule=" + moduleName);

                        ODCNode app = odcMyCell.getNode(odc.application, appName);
                        if (app != null) {
                            ODCNode webmod = app.getNode(odc.webModule, moduleName);

                            if (webmod != null)
                                webmod.addNode(odcMyServer);
                        }
                    }
                } else if (moduleFile.isEJBJarFile()) {
                    // Same as the web module case, for EJB modules.
                    if (newValue.equals("STARTED")) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "ejbmodule starting: app=" + appName + ", ejbjar=" + moduleName);

                        ODCNode app = odcMyCell.getNode(odc.application, appName);
                        if (app != null) {
                            ODCNode ejbmod = app.getNode(odc.ejbModule, moduleName);

                            if (ejbmod != null)
                                ejbmod.addNode(odcMyServer);
                        }
                    }
                }

                targetTree.commitTransaction();
            } catch (Throwable e) {
                // Any failure, including one from obtainAppNode, rolls back every change made for
                // this event.
                TrUtil.warning(e, this, "stateChanged", tc);
                targetTree.rollbackTransaction();
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "stateChanged");
    }

    // finds the serverApplication node of this server that matches the base name
    protected String getAppNameOfRunningEdition(String baseName)
    {
        // Scans my server's serverApplication nodes in array order and returns the first whose
        // name equals baseName, or starts with it and contains "-edition"; for baseName "shop" and
        // a node "shop-edition2" the result is "shop-edition2". Returns null when nothing matches
        // or on any error, which is logged. The tree lock is held during the scan.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getAppNameOfRunningEdition", baseName);

        String realName = null;

        try {
            synchronized (targetTree)
            {
                ODCNode[] appList = odcMyServer.getNodes(odc.serverApplication);

                if (appList != null)
                {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, appList.length + "   " + odcMyServer);

                    for (int c = 0; c < appList.length; c++)
                    {
                        ODCNode node = appList[c];

                        // cycle through nodes until we find one which equals this
                        // name or starts with it and contains '-edition'
                        if (node.getName().equals(baseName))
                        {
                            realName = node.getName();
                            break;
                        }
                        else if (node.getName().startsWith(baseName) &&
                                 node.getName().indexOf("-edition") != -1)
                        {
                            realName = node.getName();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            TrUtil.error(e, this, "getAppNameOfRunningEdition", tc);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getAppNameOfRunningEdition - ", realName);

        return realName;
    }

    /**
     * Builds the tree from the root by reading my cell; in the deployment manager and the node
     * agent it then registers cluster weight listeners for every cluster now under my cell.
     */
    protected void buildTargetTree() throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "buildTargetTree");

        // read in our configuration and
        // populate local data structures to match server configuration
        readCell(targetTree.getRoot(), myCellName);

        // Add Clusters Listener, to track changes in clusters/cluster-members
        if (inDMgr || inNodeAgent)
            addClustersListener();
        if (tc.isEntryEnabled())
            Tr.exit(tc, "buildTargetTree");
    }

    /*
     * Load the target tree from static xml files. Assumes the basic framework has been built by buildTargetTree()
     */
    protected void loadStaticTargetTree(String targetTreeXmlPath) throws Exception {
        // Loads extra content from every entry of a directory of XML files into the already built
        // tree, then re-resolves my cell, node, server and proxy container and gives unclustered
        // servers a cluster. Without an explicit path the directory is etc/<server> beside the
        // config root: "/opt/p/config/" is trimmed to "/opt/p/config", its last separator yields
        // "/opt/p", and the path becomes "/opt/p/etc/<server>/". A config root whose last
        // separator sits at index 0 is rejected.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "loadStaticTargetTree", targetTreeXmlPath);

        if (targetTreeXmlPath == null) {
            String configRootPath = this.configRoot;
            int length = configRootPath.length();
            if (this.configRoot.charAt(length - 1) == File.separatorChar)
                configRootPath = configRootPath.substring(0, length - 1);
            int last = configRootPath.lastIndexOf(File.separatorChar);
            if (last < 1) {
                throw new ODCException("Wrong Config Root Path" + this.configRoot);
            }

            // go one level up
            String parentPath = this.configRoot.substring(0, last);

            targetTreeXmlPath = parentPath + File.separator + "etc" + File.separator + myServerName + File.separator;
        }

        // The directory must exist and hold at least one entry; otherwise the exception makes init
        // roll back the whole build.
        File file = new File(targetTreeXmlPath);
        if (!file.exists() || !file.isDirectory()) {
            String message = targetTreeXmlPath + " is not found or is not a directory";
            if (tc.isDebugEnabled())
                Tr.debug(tc, message);
            throw new Exception(message);
        }

        if (tc.isDebugEnabled())
            Tr.debug(tc, "Target Tree xml path is found: " + targetTreeXmlPath);

        File[] files = file.listFiles();
        if (files.length == 0)
        {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "No tree files found in path " + targetTreeXmlPath);
            throw new Exception("No tree files found in path " + targetTreeXmlPath);
        }

        // Each entry is opened, parsed and closed in finally; entries are not filtered by name,
        // and the first parse failure stops the loop and propagates.
        for (int i = 0; i < files.length; i++) {
            FileInputStream fis = new FileInputStream(files[i]);
            try {
                XmlParser parser = new XmlParser(targetTree, odc);

                //Populate the tree in memory from xml
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "start parsing file: " + files[i].getAbsolutePath());
                parser.parse(fis, false, null);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "end parsing file: " + files[i].getAbsolutePath());
            } finally {
                fis.close();
            }
        }

        // First, setting up myCell, myNode, myServer
        initMyNodes(targetTree);

        // initMyNodes runs first because it sets odcMyProxyContainer when my server has a proxy
        // container.
        if (odcMyProxyContainer != null)
            initProxyContainer(odcMyProxyContainer, targetTree);

        // Finally: check stand-alone servers and add them to a cluster
        checkStandAloneServers(targetTree);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "loadStaticTargetTree", targetTreeXmlPath);

    }

    /**
     * Resolves my cell, node and server by configured name and publishes them through TargetTree;
     * any of the three missing throws. A proxy container is optional and, when absent, the
     * previous value is kept.
     */
    protected void initMyNodes(ODCTree targetTree) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "initMyNodes", targetTree);

        odcMyCell = targetTree.getRoot().getNode(odc.cell, myCellName);
        if (odcMyCell == null) {
            throw new Exception("cell '" + myCellName + "' not found");
        }
        TargetTree.setMyCell(odcMyCell);

        odcMyNode = odcMyCell.getNode(odc.node, myNodeName);
        if (odcMyNode == null) {
            throw new Exception("node '" + myNodeName + "' not found");
        }
        TargetTree.setMyNode(odcMyNode);

        odcMyServer = odcMyNode.getNode(odc.server, myServerName);
        if (odcMyServer == null) {
            throw new Exception("server '" + myServerName + "' not found");
        }
        TargetTree.setMyServer(odcMyServer);

        ODCNode proxyContainer = odcMyServer.getNode(odc.proxyContainer);
        if (proxyContainer != null) {
            odcMyProxyContainer = proxyContainer;
            TargetTree.setMyProxyContainer(odcMyProxyContainer);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "initMyNodes", targetTree);
    }

    /**
     * Adds every serverApplication and application node found anywhere in the tree as a child of
     * the proxy container, not only those belonging to my server.
     */
    protected void initProxyContainer(ODCNode pc, ODCTree targetTree) throws ODCException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "initProxyContainer", targetTree);

        ODCNodeImpl[] odtNodes = ((ODCTreeImpl) targetTree).getAllNodes();

        for (int i = 0; i < odtNodes.length; i++) {
            String typeName = odtNodes[i].getType().getName();
            // serverApplication and application nodes go under the proxy container
            if (typeName.equals(odc.serverApplication.getName()))
                pc.addChild(odtNodes[i]);
            else if (typeName.equals(odc.application.getName()))
                pc.addChild(odtNodes[i]);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "initProxyContainer", targetTree);
    }

    // Loop through all Servers in the tree. For every one not a nodeagent, see if it is a member of a cluster.
    // If not, then add it to a cluster.
    protected void checkStandAloneServers(ODCTree targetTree) throws Exception {
        // Gives each server node that is not a node agent and has no cluster parent a cluster:
        // addServerToCluster finds its real cluster in the cluster documents or creates the
        // single-server fake one.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "checkStandAloneServers", targetTree);

        ODCNodeImpl[] odtNodes = ((ODCTreeImpl) targetTree).getAllNodes();

        for (int i = 0; i < odtNodes.length; i++) {
            String typeName = odtNodes[i].getType().getName();

            if (typeName.equals(odc.server.getName())) {
                ODCNodeImpl node = odtNodes[i];

                if (!Util.isNodeAgent((String) node.getProperty(odc.serverType))) {
                    if (node.getParent(odc.cluster) == null) {
                        // this server is not a member of any cluster yet
                        addServerToCluster(node);
                    } // end if
                } // end if

            } // end if
        } // end for

        if (tc.isEntryEnabled())
            Tr.exit(tc, "checkStandAloneServers", targetTree);
    }


    /** Reads Cell data from active repository */
    protected ODCNode readCell(ODCNode parent, String cellName) throws Exception {

        // Reads one cell: creates its node, applies cell.xml custom properties, reads all virtual
        // host groups, then each cluster directory and each node directory (and through them the
        // servers), makes sure every server has a cluster, and finally, in the deployment manager
        // or an application server, each application directory. A missing directory is skipped, an
        // unreadable one throws, and a failure for a single cluster or node is only warned about.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "readCell", new Object[] { parent, cellName });

        final ODCNode cell = targetTree.createNode(cellName, odc.cell, parent);

        if (tc.isDebugEnabled())
            Tr.debug(tc, "myCell=" + myCellName + "; cell=" + cellName);

        // isOnMyCell decides whether this cell becomes odcMyCell, which the later steps and most
        // lookups in the class hang off.
        if (cell.isOnMyCell()) {
            odcMyCell = cell;
            TargetTree.setMyCell(cell);
        }

        Repository repos = getRepository(cell.getName(), null, null);

        // Only the first root object of cell.xml is used; an empty document makes get(0) throw and
        // readCell fail.
        Cell cellConfig = (Cell) repos.getConfigRoot().getResource(ConfigRoot.CELL, "cell.xml").getContents().get(0);
        initCell(cellConfig, cell);

        cell.setBooleanProperty(odc.cellIsWebSphere, true);

        String cellInfo = getDir(cell.getName(), null, null);

        // Groups are read before applications, so processWebModule usually finds the group node
        // already present instead of reading it lazily.
        readVirtualHostGroups(cell);

        // read clusters
        if (tc.isDebugEnabled())
            Tr.debug(tc, "reading clusters directory");

        String dir = joinDir(cellInfo, "clusters");
        File f = new File(dir);

        // Each subdirectory name is taken as a cluster name; getClusterNode returns an existing
        // node or calls readCluster, which in the deployment manager or on my node also reads the
        // member servers.
        if (f.exists()) {
            File[] files = f.listFiles(directoryFilter);
            if (files == null)
                throw new IOException("unable to read clusters directory: " + dir);

            for (int i = 0; i < files.length; i++) {
                try {
                    getClusterNode(cell, files[i].getName());
                } catch (Throwable ex) {
                    TrUtil.warning(ex, this, "readCluster", tc);
                }
            }
        }

        // read nodes
        if (tc.isDebugEnabled())
            Tr.debug(tc, "reading nodes directory");

        // getNodeNode is called with force false, so readNode reads its servers with autoServer
        // false and each server then finds its own cluster through addServerToCluster.
        dir = joinDir(cellInfo, "nodes");
        f = new File(dir);
        if (f.exists()) {
            File[] files = f.listFiles(directoryFilter);
            if (files == null)
                throw new IOException("unable to read nodes directory: " + dir);

            for (int i = 0; i < files.length; i++) {
                try {
                    getNodeNode(files[i].getName(), false);
                } catch (Throwable ex) {
                    TrUtil.warning(ex, this, "readCell", tc);
                }
            }
        } else {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "nodes directory does not exist: " + dir);
        }

        // Make sure new servers added
        checkStandAloneServers(TargetTree.getTree());

        // add all stand alone servers to a fake cluster for display
        if (odcMyNode != null) {
            // After checkStandAloneServers, any child of my node still without a cluster parent,
            // for example a node agent, gets its own "<node>:<server>" single-server cluster so it
            // can be displayed.
            ODCNode[] nodeChildren = odcMyNode.getChildren();
            for (int j = 0, mx = nodeChildren.length; j < mx; j++) {
                if (nodeChildren[j].getParent(odc.cluster) == null) {
                    addStandaloneServerToFakeCluster(nodeChildren[j]);
                }
            }
        }

        // Applications are read only in the deployment manager or an application server, not in a
        // node agent.
        if (this.inDMgr || this.inAppServer) {
            // read applications                                       
            if (tc.isDebugEnabled())
                Tr.debug(tc, "reading applications directory");

            dir = joinDir(cellInfo, "applications");
            f = new File(dir);
            if (f.exists()) {
                File[] files = f.listFiles(directoryFilter);
                if (files == null)
                    throw new IOException("unable to read applications directory: " + dir);

                for (int i = 0; i < files.length; i++) {
                    String earName = files[i].getName();

                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "ear directory name: " + earName);

                    // A directory "shop.ear" gives the application root name "shop"; a name
                    // without the suffix is used as is.
                    String appName = (earName.endsWith(".ear")) ? earName.substring(0, earName.length() - 4) : earName;

                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "application root name: " + appName);

                    boolean editionFound = false;

                    // With edition support, each subdirectory of <app>.ear/deployments is an
                    // edition application name and is read separately; a missing deployments
                    // directory warns and skips the whole application, while an empty one falls
                    // through to reading the base name.
                    if (com.ibm.websphere.management.application.EditionHelper.isEditionSupportEnabled()) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "edition support enabled");

                        File depDir = new File(files[i].getAbsolutePath() + File.separator + "deployments");
                        File[] editions = depDir.listFiles(directoryFilter);

                        if (editions == null) {
                            Tr.warning(tc, "ODC_AppDeploymentsDirNotFound", earName);
                            continue;
                        }

                        for (int k = 0; k < editions.length; k++) {
                            editionFound = true;
                            // obtainAppNode reads an application only the first time its name is
                            // seen; appRoot always records the base name so editions of one
                            // application can be grouped.
                            ODCNode child = obtainAppNode(editions[k].getName());
                            child.setProperty(odc.appRoot, appName);
                        }
                    }

                    if (!editionFound) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "edition support disabled or no editions found");

                        ODCNode child = obtainAppNode(appName);
                        child.setProperty(odc.appRoot, appName);
                    }
                }

            } else {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "applications directory does not exist: " + dir);
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "readCell", cell);
        return cell;
    }

    protected void initCell(Cell cellCfg, ODCNode cell) throws Exception {
        addCellCustomProperties(cellCfg, cell);
    }

    protected void addCellCustomProperties(Cell cellCfg, ODCNode cell) throws Exception {
        addCustomProperties(cellCfg.getProperties(), cell);
    }

    /**
     * Reads Node data from active repository
     * @param readServers passed on to getServerNode for each server directory of this Node
     * @return ODCNode associated with the Node
     */
    protected ODCNode readNode(ODCNode parent, String node, boolean readServers) throws Exception {
        // Reads one node if shouldReadNode allows it, returning null otherwise: creates the node,
        // sets nodeIsWebSphere, applies node.xml custom properties, stores the expanded host name
        // from serverindex.xml (the node name if none is set), and reads each server directory.
        // readServers is passed down as getServerNode's force flag and on to readServer as
        // autoServer.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "readNode", new Object[] { parent, node, Boolean.valueOf(readServers) });

        if (!shouldReadNode(parent.getName(), node))
            return null;

        final ODCNode nd = targetTree.createNode(node, odc.node, parent);
        if (nd.isOnMyNode()) {
            odcMyNode = nd;
            TargetTree.setMyNode(odcMyNode);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "found my node: " + odcMyNode);
        }

        Repository nodeRepos = getRepository(parent.getName(), node, null);
        // The node's variable map is loaded before the host name below is expanded.
        varMgr.setVariableMap(nodeRepos.getConfigRoot(), 1);

        Node nodeCfg = (Node) nodeRepos.getConfigRoot().getResource(ConfigRoot.NODE, "node.xml").getContents().get(0);
        initNode(nodeCfg, nd);

        // getServerIndex uses the init cache when present. A null host name falls back to the node
        // name; expandVariable then replaces variables through the VariableMap service and returns
        // the text unchanged when there is no service or expansion fails.
        String hostName = getServerIndex(node).getHostName();
        if (hostName == null)
            hostName = nd.getName();

        Tr.debug(tc, "retrieved hostname as: " + hostName);

        hostName = expandVariable(hostName);
        Tr.debug(tc, "expanded hostname to: " + hostName);

        nd.setProperty(odc.nodeHostName, hostName);

        // read servers
        String dir = joinDir(getDir(parent.getName(), node, null), "servers");
        File f = new File(dir);

        // Each subdirectory is a server name; a failure for one server is warned about and the
        // rest are still read.
        if (f.exists()) {
            File[] files = f.listFiles(directoryFilter);
            if (files == null)
                throw new IOException("unable to read servers directory: " + dir);

            for (int i = 0; i < files.length; i++) {
                try {
                    getServerNode(nd, files[i].getName(), readServers);
                } catch (Throwable ex) {
                    TrUtil.warning(ex, this, "readNode", tc);
                }
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "readNode", nd);
        return nd;
    }

    /**
     * Used on a node.xml modification: nodeIsWebSphere is set true only when the node's
     * resources.xml resolves, and is not set back when it does not, before the custom properties
     * are re-applied.
     */
    protected void initNode(Repository nodeRepos, Node nodeCfg, ODCNode nd) throws Exception {

        Resource res = null;

        try {
            res = nodeRepos.getConfigRoot().getResource(ConfigRoot.NODE, "resources.xml");
        } catch (Exception ex) {
            // a failed lookup is only traced
            if (tc.isDebugEnabled())
                Tr.debug(tc, ex.getLocalizedMessage());
        }

        if (res != null)
            nd.setBooleanProperty(odc.nodeIsWebSphere, true);

        addNodeCustomProperties(nodeCfg, nd);
    }

    /**
     * Used while reading a node: nodeIsWebSphere is set true without checking resources.xml.
     */
    protected void initNode(Node nodeCfg, ODCNode nd) throws Exception {
        nd.setBooleanProperty(odc.nodeIsWebSphere, true);
        addNodeCustomProperties(nodeCfg, nd);
    }

    protected void addNodeCustomProperties(Node nodeCfg, ODCNode nd) throws Exception {
        addCustomProperties(nodeCfg.getProperties(), nd);
    }

    /**
     * Reconciles a server's transport children with the special endpoints of its serverindex
     * entry. Endpoints still configured are recreated by processServerEndpoint and their names
     * struck off the list of current names; each leftover transport is removed unless it is
     * active, in which case it is kept but forced to non-config so removeChannelChain deletes it
     * when its chain stops. Throws when the entry's server name differs from the node name,
     * ignoring case.
     */
    protected void updateTransports(ServerEntry svrEntry, ODCNode server, String hostName) throws Exception {
        if (!svrEntry.getServerName().equalsIgnoreCase(server.getName()))
            throw new ODCException(svrEntry + " does not match " + server);

        if (tc.isEntryEnabled())
            Tr.entry(tc, "updateTransports: " + server.getName());

        List ids = getNames(server, odc.transport);

        Iterator iter = svrEntry.getSpecialEndpoints().iterator();
        while (iter.hasNext()) {
            NamedEndPoint nep = (NamedEndPoint) iter.next();
            // processServerEndpoint returns null for unknown endpoint names and disabled chains,
            // which leaves that transport's name on the list, so a transport whose chain was
            // disabled is removed below unless it is active.
            ODCNode trans = processServerEndpoint(nep, server, hostName);

            if (trans != null)
                ids.remove(trans.getName());
        }

        // any transports remaining in ids are no longer defined in config,
        // so remove them from tree
        if (tc.isDebugEnabled())
            Tr.debug(tc, "Removing " + ids.size() + " old transports");

        iter = ids.iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();
            ODCNode trans = server.getNode(odc.transport, id);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Transport: " + trans);
            if (trans != null) {
                Boolean prop = (Boolean) trans.getProperty(odc.transportIsActive);
                // A transport with no isActive value is treated as inactive and removed.
                boolean active = (prop == null) ? false : prop.booleanValue();
                if (active) {
                    // if the transport is active we can't remove it, so just mark it as
                    // a non-config transport
                    trans.setProperty(odc.transportIsConfig, new ODCPropertyValueWrapper(Boolean.valueOf(false),
                                                                                         ODCPropertyValueWrapper.FORCE));
                } else {
                    trans.remove();
                }
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "updateTransports: " + server.getName());
    }

    /**
     * Checks the repository for the application's deployment.xml. With edition support the archive
     * is named after the base name from getAppAndEdition while the deployments subdirectory uses
     * the full name given. A repository that cannot be opened throws ODCException; a document that
     * cannot be read returns false with a warning.
     */
    public boolean applicationExists(String appName) throws ODCException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "applicationExists", new Object[] { appName });

        Repository repos;
        try {
            repos = getRepository(odcMyCell.getName(), null, null);
        } catch (Exception ex) {
            throw new ODCException(ex);
        }

        ConfigRoot cr = repos.getConfigRoot();

        if (EditionHelper.isEditionSupportEnabled()) {
            String[] appAndEdition = EditionHelper.getAppAndEdition(appName);
            cr.setValue(ConfigRoot.APPLICATION, appAndEdition[0] + ".ear");
        } else {
            cr.setValue(ConfigRoot.APPLICATION, appName + ".ear");
        }

        String deployEditionDir = "deployments" + File.separator + appName;

        String dep = deployEditionDir + File.separator + "deployment.xml";

        try {
            cr.getResource(ConfigRoot.APPLICATION, dep).getContents().get(0);
        } catch (Exception ex) {
            Tr.warning(tc, "Application not found on dmgr: " + appName + " due to error: " + ex);
            if (tc.isEntryEnabled())
                Tr.exit(tc, "applicationExists - false");
            return false;
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "applicationExists - true");
        return true;
    }

    public boolean serverExists(ODCNode server) throws ODCException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "serverExists", new Object[] { server });
        // A server whose node type defines isReal and has it false is not backed by configuration,
        // so it is reported as existing without any lookup.
        ODCPropertyDescriptor pd = server.getType().getPropertyDescriptor("isReal");
        if (pd != null && !server.getBooleanProperty(pd)) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "serverExists - server is not real - assume true");
            return true;
        }

        ODCNode node = server.getParent(odc.node);
        ODCNode cell = node.getParent(odc.cell);

        return serverExists(cell, node, server.getName());
    }

    /**
     * Servers outside my cell, compared by node identity, are assumed to exist; for my cell,
     * existence means the node's serverindex.xml has an entry with exactly this server name.
     */
    public boolean serverExists(ODCNode cell, ODCNode node, String serverName) throws ODCException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "serverExists", new Object[] { cell, node, serverName });

        if (odcMyCell != cell) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "serverExists - doesn't belong to this cell - assume true");
            return true;
        }

        ServerEntry se = getServerEntry(odcMyCell, node, serverName);

        if (se != null) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "serverExists - true");
            return true;
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "serverExists - false");
        return false;
    }

    /**
     * Linear search of the node's serverindex entries for an exact, case-sensitive name match;
     * null when absent. Index load failures become ODCException.
     */
    protected ServerEntry getServerEntry(ODCNode cell, ODCNode node, String serverName) throws ODCException {
        ServerIndex si;
        try {
            si = getServerIndex(node.getName());
        } catch (Exception ex) {
            throw new ODCException(ex);
        }

        ServerEntry se = null;

        // check for name
        Iterator entries = si.getServerEntries().iterator();
        while (entries.hasNext()) {
            ServerEntry entry = (ServerEntry) entries.next();
            if (tc.isDebugEnabled())
                Tr.debug(tc, "server entry for " + entry.getServerName());

            if (entry.getServerName().equals(serverName)) {
                se = entry;
                break;
            }
        }

        return se;
    }


    
    /**
     * Reads one server into the tree under its node, or returns null when this process should not
     * read it. It sets server type, ODR flag and, from JVM system properties, generic type and
     * subtype; for a proxy it adds the proxy container, otherwise it reconciles transports; with
     * an application server component it records thread pool, session, old-style transport, clone
     * ID, file serving and custom properties. autoServer true means the caller (readCluster or
     * getFakeClusterNode) places the server in its cluster; false makes readServer do it.
     */
    protected ODCNode readServer(ODCNode odcCell, ODCNode odcParent, String serverName, boolean autoServer) throws Exception {
        if (tc.isEntryEnabled()) Tr.entry(tc, "readServer", new Object[] { odcParent, serverName, new Boolean(autoServer) });

        Repository rep = getRepository(odcCell.getName(), odcParent.getName(), serverName);

        // When serverindex has no host name, the node name stands in. Transports whose configured
        // host is blank or "*" inherit this value, expanded with the node's variables as in readNode.
        varMgr.setVariableMap(rep.getConfigRoot(), 1);
        String hostname = expandVariable(getServerIndex(odcParent.getName()).getHostName());
        if (hostname == null) {
            hostname = odcParent.getName();
        }

        // The server must have a serverindex entry; the entry supplies both the server type and
        // the special endpoints used for transports.
        ServerEntry serverEntry = getServerEntry(odcCell, odcParent, serverName);
        if (serverEntry == null) throw new ODCException("no server entry for " + serverName + " was found in serverindex.xml");

        String serverType = serverEntry.getServerType();

        String type = null;
        type = AdminServiceFactory.getAdminService().getServerType();

        if (tc.isDebugEnabled()) Tr.debug(tc, "my server type=" + type);
        // The empty then-branch means read: either this process is a node agent owning the server
        // as middleware, which isOwnedMiddlewareServer denies in this class, or shouldReadServer
        // allows it. An application server asked for a server on another node, for example,
        // returns null without touching the tree.
        if (  (type.equalsIgnoreCase("NODE_AGENT")
                && isOwnedMiddlewareServer(odcCell.getName(), odcParent.getName(), serverType))
                || shouldReadServer(odcCell.getName(), odcParent.getName(), serverName)) {
        } else {
            if (tc.isEntryEnabled()) Tr.exit(tc, "readServer", "should not read");
            return null;
        }

        
        ODCNode odcServer = targetTree.createNode(serverName, odc.server, odcParent);

        // For my own server, initMyServer records the node and copies the current server state
        // onto it.
        if (odcServer.isOnMyServer()) {
            initMyServer(odcServer);
        }
        
        odcServer.setProperty(odc.serverType, serverType);

        odcServer.setProperty(odc.serverIsODR, new Boolean(Util.isODR(serverType)));

        // proxy servers get a proxy container instead of the serverindex transports
        if (Util.isProxy(serverType)) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "is proxy");
            // The container is named "proxy"; for my own server it also becomes
            // odcMyProxyContainer.
            ODCNode pc = targetTree.createNode("proxy", odc.proxyContainer, odcServer);
            if (odcServer.isOnMyServer()) {
                odcMyProxyContainer = pc;
                TargetTree.setMyProxyContainer(pc);
            }
        } else {
            updateTransports(serverEntry, odcServer, hostname);
        }

        // This loop runs for every server type: a proxy gets its PROXY_* transports only here,
        // while for other servers it processes the same endpoints updateTransports just processed,
        // producing the same node names.
        List servEpList = serverEntry.getSpecialEndpoints();
        Iterator iter = servEpList.iterator();
        while (iter.hasNext()) {
            NamedEndPoint nep = (NamedEndPoint)iter.next();
            processServerEndpoint(nep, odcServer, hostname);
        }

        // server.xml must have a root object; an empty document throws.
        List servContents = rep.getConfigRoot().getResource(ConfigRoot.SERVER, "server.xml").getContents();
        Server server = null;
        if (servContents.size() > 0) {
            server = (Server)servContents.get(0);
        } else {
            throw new ODCException("no resources for: " + odcCell.getName() + ":" + odcParent.getName() + ":" + serverName);
        }
        
        List procDefs = null;
        List jvmEntries = null;
        List sysProps = null;
        // A GENERIC_SERVER_TYPE JVM system property replaces the serverType property set from
        // serverindex, and GENERIC_SERVER_SUB_TYPE sets the subtype; when several JVMs define them
        // the last one read wins. The local serverType used below for cluster and non-WAS handling
        // still holds the serverindex value.
        procDefs = server.getProcessDefinitions();
        Iterator i = procDefs.iterator();
        while (i.hasNext()) {
            ProcessDef pdef = (ProcessDef)i.next();
            if (pdef instanceof JavaProcessDef) {
                JavaProcessDef jpdef = (JavaProcessDef)pdef;
                jvmEntries = jpdef.getJvmEntries();
                Iterator j = jvmEntries.iterator();
                while (j.hasNext()) {
                    JavaVirtualMachine jvm = (JavaVirtualMachine)j.next();
                    sysProps = jvm.getSystemProperties();
                    Iterator k = sysProps.iterator();
                    while (k.hasNext()) {
                        Property prop = (Property)k.next();
                        if (prop.getName().equals("GENERIC_SERVER_TYPE")) {
                            odcServer.setProperty(odc.serverType, prop.getValue());
                        } else if (prop.getName().equals("GENERIC_SERVER_SUB_TYPE")) {
                            odcServer.setProperty(odc.serverSubType, prop.getValue());
                        }
                    }
                }
            }
        }

        // Only the first ApplicationServer component is used; a server without one skips all
        // thread pool and web container processing.
        ApplicationServer appServer = getAppServer(server);
        if (appServer != null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "processing appserver config: " + appServer.getName());
            
            // The thread pool values come from this running process's channel framework service,
            // whichever server node is being read.
            setDefaultThreadPool(odcServer);

            // Without a web container component none of the session, transport, clone ID or file
            // serving properties are touched.
            WebContainer wc = getWebContainer(appServer);
            if (wc != null) {
        	
                // by default no session persistence...
                odcServer.setProperty(odc.sessionPersistenceMode, "NONE");
                for (int j = 0; j < wc.getServices().size(); j++) {
                    Object service = wc.getServices().get(j);
                    // Each SessionManager service overwrites the persistence mode; the affinity
                    // cookie name is set only when that manager is enabled and has default cookie
                    // settings, and is cleared with null otherwise.
                    if (service instanceof SessionManager) {
                        SessionManager sessionManager = (SessionManager)service;
                        odcServer.setProperty(odc.sessionPersistenceMode, sessionManager.getSessionPersistenceMode().getName());

                        Cookie ck = sessionManager.getDefaultCookieSettings();
                        ODCPropertyDescriptor sessionAffinityCookieP = odcServer.getType().getPropertyDescriptor("sessionAffinityCookies");
                        if(ck != null && sessionManager.isEnable()) {
                            odcServer.setProperty(sessionAffinityCookieP, ck.getName());
                        } else {
                            odcServer.setProperty(sessionAffinityCookieP, null);
                        }

                    }
                }
        	
            // Old-style web container transports become "<protocol>.<port>" nodes, for example an
            // SSL transport on 9443 becomes "https.9443"; a blank or "*" host takes the node host
            // name, and each gets an HTTP or HTTPS default channel chain.
            List transports = wc.getTransports();
            Iterator j = transports.iterator();
            while (j.hasNext()) {
                    if (tc.isDebugEnabled()) Tr.debug(tc, "old transport logic being used");
            	Transport t = (Transport)j.next();
            	boolean ssl = t.isSslEnabled();
            	String protocol = (ssl)?"https":"http";
            	EndPoint ep = t.getAddress();
            	ODCNode odcTport = targetTree.createNode(protocol + "." + ep.getPort(), odc.transport, odcServer);
            	String host = ep.getHost();
            	if (host != null && !host.equals("") && !host.equals("*")) {
        		odcTport.setProperty(odc.transportHost, host);
            	} else {
            		odcTport.setProperty(odc.transportHost, hostname);
            	}
            	odcTport.setProperty(odc.transportPort, new Integer(ep.getPort()));
            	odcTport.setBooleanProperty(odc.transportIsConfig, true);
            	odcTport.setProperty(odc.transportProtocol, protocol);
            	odcTport.setBooleanProperty(odc.transportIsActive, false);
            	
            	addDefaultChannelChain(odcTport, t.isSslEnabled());  // old style transport: make sure the default chain exists
            }
            // Dropping the override before scanning makes a deleted HttpSessionCloneId property
            // stop applying; the scan below puts it back while the property exists.
            overrideCloneIDs.remove(odcServer.getLongName());
        		
            Iterator k = wc.getProperties().iterator();
            
            // disallowAllFileServing is forced from the property when present, where new
            // Boolean(value) is true only for "true" ignoring case, and forced to false when
            // absent, but only if the server type defines the descriptor.
            boolean disallowSet = false;
            ODCPropertyDescriptor pd = null;
            pd = odcServer.getType().getPropertyDescriptor("serverDisallowAllFileServing");

            // The sentinels "_missing_" and "_null_" never equal "true", so an absent or null
            // CloneSeparatorChange property sets cloneSeparatorChange to false.
            String CSC_str = "_missing_";
            ODCPropertyDescriptor CSC_pd = odcServer.getType().getPropertyDescriptor("cloneSeparatorChange");
            while (k.hasNext()) {
                Property property = (Property)k.next();
                // The override is also written straight to serverCloneId, and
                // setServerPropsByCluster reapplies it whenever cluster membership is read.
                if (property.getName().equals("HttpSessionCloneId")) {
                    String cName = property.getValue();
                    overrideCloneIDs.put(odcServer.getLongName(), cName);
                    odcServer.setProperty(odc.serverCloneId, cName);
                } else if (property.getName().equals("com.ibm.ws.webcontainer.disallowAllFileServing")) {
                    if (pd != null) {
                        String value = property.getValue();                                 
                        odcServer.setProperty(pd, new ODCPropertyValueWrapper(new Boolean(value), ODCPropertyValueWrapper.FORCE));
                        disallowSet = true;  
                    }
                } else if (property.getName().equals("CloneSeparatorChange")) {
                    CSC_str = property.getValue();
          	    if (CSC_str == null) {
                            CSC_str = "_null_";
         	    }
                }
            } // while k
            
            if (disallowSet == false) {
                    if (pd != null) { // this causes it to hold default value, which is false
                            odcServer.setProperty(pd, new ODCPropertyValueWrapper(Boolean.valueOf(false), ODCPropertyValueWrapper.FORCE));
                    }
            }
            if (tc.isDebugEnabled()) Tr.debug(tc, "CloneSeparatorChange: csc=" + CSC_pd + ", val=" + CSC_str + ", server=" + odcServer.getPath() + ", isInitialized=" + isInitialized());
            // Applied only before initialization and only to my own server; later changes to the
            // property do not reach the tree.
            if (!isInitialized() && odcServer.isOnMyServer() && CSC_pd != null) {
                 odcServer.setBooleanProperty(CSC_pd, CSC_str.equalsIgnoreCase("true"));
            }
            } //  wc != null

            addCustomProperties(appServer.getProperties(), odcServer);
        }
        
        if (tc.isDebugEnabled()) Tr.debug(tc, "readingCluster=" + autoServer + ", serverType=" + serverType);

        // Node agents are never put into a cluster here; readCell gives one on my node a fake
        // cluster later.
        if (!autoServer && !serverType.equals("NODE_AGENT")) {
            addServerToCluster(odcServer);
        }
        
        // Hook for servers that are not application servers; it does nothing in this class.
        processNonWasServer(odcServer, server, serverType, hostname);
        
        if (tc.isEntryEnabled()) Tr.exit(tc, "readServer", odcServer);
        return odcServer;
    }

    /**
     * Always false here, so readServer relies on shouldReadServer alone.
     */
    protected boolean isOwnedMiddlewareServer(String cellName, String nodeName, String serverType) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "isOwnedMiddleWareServer", new Object[] { cellName, nodeName, serverType });

        if (tc.isEntryEnabled()) Tr.entry(tc, "isOwnedMiddleWareServer - false");
        return false;
    }

    /**
     * Sets odcMyServer, publishes it through TargetTree and copies the state last seen by
     * setMyServerState onto the node.
     */
    protected void initMyServer(ODCNode odcServer) throws Exception {
        if (tc.isDebugEnabled()) Tr.debug(tc, "initMyServer " + odcServer);
        odcMyServer = odcServer;
        TargetTree.setMyServer(odcServer);
        odcMyServer.setProperty(odc.serverState, myServerState);
    }

    /**
     * Creates the transport node for a special endpoint of a server, if its chain is enabled.
     * @param nep
     * @param odcParent
     * @param hostname
     * @return the last transport node created, or null
     * @throws Exception
     */
    protected ODCNode processServerEndpoint(NamedEndPoint nep, ODCNode odcParent, String hostname) throws Exception {
        // Maps one named endpoint to transport nodes named "<protocol>.<port>": WC_defaulthost on
        // port 9080 gives "http.9080", WC_defaulthost_secure "https.<port>", the PROXY_HTTP(S)
        // names ODR transports, and the SIP names "sip", "sipu" and "sips" nodes.
        // PROXY_HTTP_ADDRESS and PROXY_HTTPS_ADDRESS match case-sensitively, the rest ignoring
        // case. Each case first asks isTransportEnabled, which reads server.xml again; unknown
        // names and disabled chains return null.
        String key = nep.getEndPointName();
        String key2 = nep.getEndPoint().getPort() + "";

        if (tc.isEntryEnabled()) Tr.entry(tc, "processServerEndpoint " + key);

        // The endpoint's own host unless it is null or "*", else the node host name; an empty host
        // is kept as is.
        String host = hostname(nep, hostname);

        ODCNode odcTport = null;
        if (key.equals("PROXY_HTTP_ADDRESS")) {
            if (isTransportEnabled(odcParent, key)) {
                odcTport = targetTree.createNode("http." + key2, odc.transport, odcParent);
                odcTport.setProperty(odc.transportProtocol, "http");
                odcTport.setProperty(odc.transportHost, host);
                odcTport.setIntProperty(odc.transportPort, nep.getEndPoint().getPort());
                odcTport.setProperty(odc.transportODR, Boolean.TRUE);
                odcTport.setBooleanProperty(odc.transportSSL, false);
            }
        }
        else
        if (key.equals("PROXY_HTTPS_ADDRESS")) {
            if (isTransportEnabled(odcParent, key)) {
                odcTport = targetTree.createNode("https." + key2, odc.transport, odcParent);
                odcTport.setProperty(odc.transportProtocol, "https");
                odcTport.setProperty(odc.transportHost, host);
                odcTport.setIntProperty(odc.transportPort, nep.getEndPoint().getPort());
                odcTport.setProperty(odc.transportODR, Boolean.TRUE);
                odcTport.setBooleanProperty(odc.transportSSL, true);
            }
        }
        else
        if (key.equalsIgnoreCase("WC_defaulthost")) {
            if (isTransportEnabled(odcParent, key)) {
                odcTport = targetTree.createNode("http." + key2, odc.transport, odcParent);
                odcTport.setProperty(odc.transportProtocol, "http");
                odcTport.setProperty(odc.transportHost, host);
                odcTport.setIntProperty(odc.transportPort, nep.getEndPoint().getPort());
                odcTport.setBooleanProperty(odc.transportSSL, false);
                odcTport.setProperty(odc.transportClass, nep.getEndPoint().getClass().getName());
            }
        }	
        else
        if (key.equalsIgnoreCase("WC_defaulthost_secure")) {
            if (isTransportEnabled(odcParent, key)) {
                odcTport = targetTree.createNode("https." + key2, odc.transport, odcParent);
                odcTport.setProperty(odc.transportProtocol, "https");
                odcTport.setProperty(odc.transportHost, host);
                odcTport.setIntProperty(odc.transportPort, nep.getEndPoint().getPort());
                odcTport.setBooleanProperty(odc.transportSSL, true);
                odcTport.setProperty(odc.transportClass, nep.getEndPoint().getClass().getName());
            }
        }	
        else
        if (key.equalsIgnoreCase("SIP_DEFAULTHOST")) {
            if (isTransportEnabled(odcParent, key)) {
                odcTport = targetTree.createNode("sip." + key2, odc.transport, odcParent);
                odcTport.setProperty(odc.transportProtocol, "sip");
                odcTport.setProperty(odc.transportHost, host);
                odcTport.setIntProperty(odc.transportPort, nep.getEndPoint().getPort());
                odcTport.setBooleanProperty(odc.transportSSL, false);
                odcTport.setProperty(odc.transportClass, nep.getEndPoint().getClass().getName());

                // The first of the two SIP nodes gets its config and active flags here, because
                // the common block at the end only reaches the node that is returned.
                odcTport.setBooleanProperty(odc.transportIsConfig, true);
                odcTport.setBooleanProperty(odc.transportIsActive, false);
        
                odcTport = targetTree.createNode("sipu." + key2, odc.transport, odcParent);
                odcTport.setProperty(odc.transportProtocol, "sipu");
                odcTport.setProperty(odc.transportHost, host);
                odcTport.setIntProperty(odc.transportPort, nep.getEndPoint().getPort());
                odcTport.setBooleanProperty(odc.transportSSL, false);
                odcTport.setProperty(odc.transportClass, nep.getEndPoint().getClass().getName());
            }
        }	
        else
        if (key.equalsIgnoreCase("SIP_DEFAULTHOST_SECURE")) {
            if (isTransportEnabled(odcParent, key)) {
                odcTport = targetTree.createNode("sips." + key2, odc.transport, odcParent);
                odcTport.setProperty(odc.transportProtocol, "sips");
                odcTport.setProperty(odc.transportHost, host);
                odcTport.setIntProperty(odc.transportPort, nep.getEndPoint().getPort());
                odcTport.setBooleanProperty(odc.transportSSL, true);
                odcTport.setProperty(odc.transportClass, nep.getEndPoint().getClass().getName());
            }
        }	
        else
        if (key.equalsIgnoreCase("PROXY_SIP_ADDRESS")) {
            if (isTransportEnabled(odcParent, key)) {
                odcTport = targetTree.createNode("sip." + key2, odc.transport, odcParent);
                odcTport.setProperty(odc.transportProtocol, "sip");
                odcTport.setProperty(odc.transportHost, host);
                odcTport.setIntProperty(odc.transportPort, nep.getEndPoint().getPort());
                odcTport.setBooleanProperty(odc.transportSSL, false);
                odcTport.setProperty(odc.transportClass, nep.getEndPoint().getClass().getName());

                odcTport.setBooleanProperty(odc.transportIsConfig, true);
                odcTport.setBooleanProperty(odc.transportIsActive, false);

                odcTport = targetTree.createNode("sipu." + key2, odc.transport, odcParent);
                odcTport.setProperty(odc.transportProtocol, "sipu");
                odcTport.setProperty(odc.transportHost, host);
                odcTport.setIntProperty(odc.transportPort, nep.getEndPoint().getPort());
                odcTport.setBooleanProperty(odc.transportSSL, false);
                odcTport.setProperty(odc.transportClass, nep.getEndPoint().getClass().getName());
            }
        }	
        else
        if (key.equalsIgnoreCase("PROXY_SIPS_ADDRESS")) {
            if (isTransportEnabled(odcParent, key)) {
                odcTport = targetTree.createNode("sips." + key2, odc.transport, odcParent);
                odcTport.setProperty(odc.transportProtocol, "sips");
                odcTport.setProperty(odc.transportHost, host);
                odcTport.setIntProperty(odc.transportPort, nep.getEndPoint().getPort());
                odcTport.setBooleanProperty(odc.transportSSL, true);
                odcTport.setProperty(odc.transportClass, nep.getEndPoint().getClass().getName());
            }
        }
        
        // Every created transport is marked configured and not yet active; the active flag is set
        // later when its channel chain starts. Only http and https transports get a default
        // channel chain.
        if (odcTport != null) {
            odcTport.setBooleanProperty(odc.transportIsConfig, true);
                    odcTport.setBooleanProperty(odc.transportIsActive, false); 

                        String protocol = ((String)odcTport.getProperty(odc.transportProtocol));
                        if(protocol.startsWith("http")) {
                             addDefaultChannelChain(odcTport, odcTport.getBooleanProperty(odc.transportSSL));
                        }
        }
        
        if (tc.isEntryEnabled()) Tr.exit(tc, "processServerEndpoint " + key, odcTport);
        return odcTport;
    }

    protected String hostname(NamedEndPoint nep, String hostname) {
        String host = nep.getEndPoint().getHost();
        if (host != null && !host.equals("*")) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "hostname=" + host);
        } else {
            host = hostname;
            if (tc.isDebugEnabled()) Tr.debug(tc, "defaultHostname=" + hostname);
        }
        return host;
    }

    /**
     * A transport counts as enabled unless some disabled chain in server.xml contains a TCP or UDP
     * inbound channel whose endpoint name equals transportName; for example, a disabled chain
     * whose TCP channel uses WC_defaulthost keeps the "http.<port>" node from being created.
     * Channel types are compared by EMF instance class name. Any failure while reading the
     * configuration leaves the answer true.
     */
    protected boolean isTransportEnabled(ODCNode odcServer, String transportName) {
    	if (tc.isEntryEnabled()) Tr.entry(tc, "isTransportEnabled ", new Object[] { odcServer, transportName });
        boolean enabled = true;
        try {
            ODCNode odcNode = odcServer.getParent(odc.node);
            Repository rep = getRepository(odcNode.getParent(odc.cell).getName(), odcNode.getName(), odcServer.getName());
            List servContents = rep.getConfigRoot().getResource(ConfigRoot.SERVER, "server.xml").getContents();
            Server server = null;
            if (servContents.size() > 0) {
                server = (Server)servContents.get(0);
                List services = server.getServices();
                Iterator j = services.iterator();
                while (j.hasNext() && enabled) {
                    Object service = j.next();
                    if (service instanceof TransportChannelService) {
                        TransportChannelService tcs = (TransportChannelService)service;
                        List chains = tcs.getChains();
                        Iterator k = chains.iterator();
                        while (k.hasNext() && enabled) {
                            Object chainObj = k.next();
                            if (chainObj instanceof Chain) {
                                Chain chain = (Chain)chainObj;
                                if (!chain.isEnable()) {
                                    if (tc.isDebugEnabled()) Tr.debug(tc, "disabled chain: " + chain.getName());
                                    List transportChannels = chain.getTransportChannels();
                                    Iterator l = transportChannels.iterator();
                                    while (l.hasNext()) {
                                        TransportChannel transportChannel = (TransportChannel)l.next();
                                        if ("com.ibm.websphere.models.config.channelservice.channels.TCPInboundChannel".equals(transportChannel.eClass().getInstanceClassName())) {
                                            TCPInboundChannel tcpChannel = (TCPInboundChannel)transportChannel;
                                            if (transportName.equals(tcpChannel.getEndPointName())) {
                                                if (tc.isDebugEnabled()) Tr.debug(tc, "disabled tcp channel: " + tcpChannel.getName());
                                                enabled = false;
                                                break;
                                            }
                                        } else if ("com.ibm.websphere.models.config.channelservice.channels.UDPInboundChannel".equals(transportChannel.eClass().getInstanceClassName())) {
                                            UDPInboundChannel udpChannel = (UDPInboundChannel)transportChannel;
                                            if (transportName.equals(udpChannel.getEndPointName())) {
                                                if (tc.isDebugEnabled()) Tr.debug(tc, "disabled udp channel: " + udpChannel.getName());
                                                enabled = false;
                                                break;
                                            }
                                        }
                                    } // end while on transports in chains
                                }
                            }                                
                        } // end while on chains
                    }
                } // end while on services
            } else {
                if (tc.isDebugEnabled()) Tr.debug(tc, "no resources for: "
                        + odcNode.getParent(odc.cell).getName() + ":"
                        + odcNode.getName() + ":"
                        + odcServer.getName());
            }
        } catch (Exception e) {
        	if (tc.isDebugEnabled()) Tr.debug(tc, "caught exception: " + e.getMessage());
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "isTransportEnabled ", Boolean.valueOf(enabled));
        return enabled;
    }
    
    /**
     * Empty hook called at the end of readServer with the server's config and serverindex type.
     */
    protected void processNonWasServer(ODCNode serverNode, Server server, String serverType, String hostname) throws Exception {
    }
    
    protected void setDefaultThreadPool(ODCNode server) throws Exception {
    	if (tc.isEntryEnabled()) Tr.exit(tc, "setDefaultThreadPool", server);
    	// Without the channel framework service, or a default pool with a backing pool, the thread
    	// pool properties are left as they were.
    	ChannelFrameworkService cfs = (ChannelFrameworkService) WsServiceRegistry.getService(this, ChannelFrameworkService.class);
    	if (cfs != null) {
    		// A ClassCastException follows if the runtime object is not a WSThreadPool.
    		WSThreadPool wsThreadPool = (WSThreadPool) cfs.getDefaultThreadPool();
    		ThreadPool tp = null;

            if (wsThreadPool != null) {
                tp = wsThreadPool.getBackingThreadPool();
            }

            if (tp != null) {
        		server.setIntProperty(odc.serverThreadPoolMin, tp.getMinimumPoolSize());
        		server.setIntProperty(odc.serverThreadPoolMax, tp.getMaximumPoolSize());
        		server.setBooleanProperty(odc.serverThreadPoolIsGrowable, tp.isGrowAsNeeded());
        		if (tc.isEntryEnabled()) Tr.exit(tc, "setDefaultThreadPool", "success");
        	} else {
        		if (tc.isEntryEnabled()) Tr.exit(tc, "setDefaultThreadPool", "null default thread pool");
        	}
    	} else {
        	if (tc.isEntryEnabled()) Tr.exit(tc, "setDefaultThreadPool", "ChannelFrameworkService not found");
    	}
    }


    /**
     * Read the virtual host groups for the entire cell. 
     */      
    protected void readVirtualHostGroups(ODCNode cell) throws Exception
    {
        // Each group name is struck off before the group is read, so an excluded group already in
        // the tree stays there rather than being removed.
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "readVirtualHostGroups", cell);
        }
        
        List vhostnames = getNames(cell, odc.vhostGroup);
                               
        /* Read all virtual host groups currently available.
         * As we process them, remove them from our list.
         * At the end of the loop, our list will represent any persisted virtual host groups
         * that no longer exist and will thus need to be removed from the target tree.
         */
        Iterator it = getRepository(cell.getName(), null, null)
        .getConfigRoot().getResource(ConfigRoot.CELL, "virtualhosts.xml")
        .getContents().iterator();
        while (it.hasNext())
        { 
            VirtualHost host = (VirtualHost)it.next();
            vhostnames.remove(host.getName());
            readVirtualHostGroup(cell, host);
        }
        
        /* At this point, any virtual host groups left in list need to be
         * removed from the target tree.
         */
        it = vhostnames.iterator();
        while (it.hasNext())
        {                   
            ODCNode node = 
                cell.getNode(odc.vhostGroup, (String)it.next());
            if (node != null)
            {
                cell.removeNode(node);
            }
        }

        if (tc.isEntryEnabled())
        {
            Tr.exit(tc, "readVirtualHostGroups");
        }
    }
 
    /**
     * Read a single virtual host group by name; creates an empty group if none is configured.
     */      
    protected ODCNode readVirtualHostGroup(ODCNode cell, String name) throws Exception
    {
        // Reads virtualhosts.xml for a group with this exact name; an unknown name gets an empty
        // group node, so web modules bound to it still find one. A matching excluded group returns
        // null.
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "readVirtualHostGroup", new Object[] {cell, name});
        }   
        
        Iterator it = getRepository(cell.getName(), null, null)
        .getConfigRoot().getResource(ConfigRoot.CELL, "virtualhosts.xml")
        .getContents().iterator();
        while (it.hasNext())
        { 
            VirtualHost host = (VirtualHost)it.next();
            if (host.getName().equals(name))
            {
                ODCNode node = readVirtualHostGroup(cell, host);
                if (tc.isEntryEnabled())
                {
                    Tr.exit(tc, "readVirtualHostGroup");
                }
                return node;
            }
        }
        if (tc.isDebugEnabled()) 
            Tr.debug(tc, "Creating empty vhostGroup: " + name); 
        return targetTree.createNode(name, odc.vhostGroup, cell);       
    }

    /**
     * Read a single virtual host group.
     */      
    protected ODCNode readVirtualHostGroup(ODCNode cell, VirtualHost vhost) throws Exception
    {
        // The alias node name is the raw "<host>:<port>" text, while its properties are
        // normalized: a host of "" or "*" becomes null and a port that is empty or "*" after
        // expansion becomes ANY_PORT. For alias host "*" and port "80" the node is "*:80" with
        // host null and port 80. A port that is not a number after expansion makes new Integer
        // throw.
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "readVirtualHostGroup", new Object[] {cell, vhost});
        }   
        if (vhostExcludes.contains(vhost.getName()))
        {
            if (tc.isEntryEnabled())
            {
                Tr.exit(tc, "readVirtualHostGroup", "excluded");
            }
            return null;
        }
        if (tc.isDebugEnabled()) 
            Tr.debug(tc, "processing " + vhost.getName());
        
        ODCNode vhostNode = targetTree.createNode(
            vhost.getName(), odc.vhostGroup, cell);
        
        List vhostnames = getNames(vhostNode, odc.vhost);
         
        Iterator ait = vhost.getAliases().iterator();
        while (ait.hasNext())
        {   
            HostAlias alias = (HostAlias)ait.next();
            String name = alias.getHostname() + ":" + alias.getPort();
            if (tc.isDebugEnabled()) Tr.debug(tc, "processing vhost " + name);
            
            String hostname = alias.getHostname();
            if (hostname != null && (hostname.equals("") || hostname.equals("*"))) hostname = null;
            
            String strPort = expandVariable(alias.getPort());
            Integer port;
            if (strPort != null && !strPort.equals("") && !strPort.equals("*"))
            {
                port = new Integer(strPort);
            }
            else
            {
                port = ANY_PORT;
            }
            ODCNode node = targetTree.createNode(name, odc.vhost, vhostNode);                               
            node.setProperty(odc.vhostHost, hostname);
            node.setProperty(odc.vhostPort, port);
            vhostnames.remove(name);
        }                         
                    
        // At this point, any vhosts left in list need to be
        // removed from the target tree.
        ait = vhostnames.iterator();
        while (ait.hasNext())
        {    
            String name = (String)ait.next();                
            if (tc.isDebugEnabled()) Tr.debug(tc, "removing " + name);
            ODCNode node = vhostNode.getNode(odc.vhost, name);
            if (node != null)
            {     
                if (tc.isDebugEnabled()) Tr.debug(tc, "removing vhost " + name);
                vhostNode.removeNode(node);   
            }
            else  
            {
                if (tc.isDebugEnabled()) Tr.debug(tc, "vhost not found to remove: " + name);
            }                       
        }        

        if (tc.isEntryEnabled())
        {
            Tr.exit(tc, "readVirtualHostGroup", vhostNode);
        }
        return vhostNode;                                         
    }
    
    /**
     * True when the cell's virtualhosts.xml has a group whose name equals the given node's name.
     */
    public boolean virtualHostGroupExists(ODCNode cell,  ODCNode vhostGroup) throws Exception {
        
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "virtualHostExists", new Object[] {cell, vhostGroup});
        } 
        
        boolean vhostGroupExists = false;
               
        Iterator it = getRepository(cell.getName(), null, null)
        .getConfigRoot().getResource(ConfigRoot.CELL, "virtualhosts.xml")
        .getContents().iterator();
        while (it.hasNext())
        { 
            VirtualHost host = (VirtualHost)it.next();         
            if (vhostGroup.getName().equals(host.getName())) {
                if (tc.isEntryEnabled())
                {
                    Tr.exit(tc, "virtualHostGroupExists - true");
                }
                vhostGroupExists = true;
                return vhostGroupExists;
            }

        }
        if (tc.isEntryEnabled())
        {
            Tr.exit(tc, "virtualHostGroupExists - false");
        }
        return vhostGroupExists;
    }
    
    /**
     * Looks for an alias in the parent group that normalizes to the node's host and port the way
     * readVirtualHostGroup does, so a node with host null and port -1 matches an alias "*:*". A
     * node without a parent group returns false, and only the first group with the parent's name
     * is searched.
     */
    public boolean virtualHostExists(ODCNode cell, ODCNode vhost) throws Exception
    {
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "virtualHostExists", new Object[] {cell, vhost});
        } 
        boolean vhostExists = false;
        
        String parentName;

        ODCNode vhostGroup = vhost.getParent(odc.vhostGroup);
        if (vhostGroup == null) {
            if (tc.isEntryEnabled())
            {
                Tr.exit(tc, "virtualHostExists - false");
            }
            return vhostExists;
        }
        parentName = vhostGroup.getName();
        
        String compareHostName = (String)vhost.getProperty(odc.vhostHost);
        Integer comparePort = (Integer)vhost.getProperty(odc.vhostPort);        
        
        Iterator it = getRepository(cell.getName(), null, null)
        .getConfigRoot().getResource(ConfigRoot.CELL, "virtualhosts.xml")
        .getContents().iterator();
        
        boolean foundParent = false;
        
        while (it.hasNext() && !foundParent)
        { 
            VirtualHost host = (VirtualHost)it.next();
            if (parentName.equals(host.getName())) {
                foundParent = true;
                Iterator ait = host.getAliases().iterator();
                while (ait.hasNext())
                {   
                    HostAlias alias = (HostAlias)ait.next();
                    String hostname = alias.getHostname();
                    String strPort = expandVariable(alias.getPort());

                    if (hostname != null && (hostname.equals("") || hostname.equals("*"))) hostname = null;

                    if (strPort == null || strPort.equals("") || strPort.equals("*"))
                    {
                        strPort = ANY_PORT.toString();
                    }

                    if (hostname == null) {
                        if (compareHostName == null && strPort.equals(comparePort.toString())) {
                            if (tc.isEntryEnabled())
                            {
                                Tr.exit(tc, "virtualHostExists - true");
                            }
                            vhostExists = true;                         
                            return vhostExists;
                        }
                    } else if (hostname.equals(compareHostName) && strPort.equals(comparePort.toString())) {
                        if (tc.isEntryEnabled())
                        {
                            Tr.exit(tc, "virtualHostExists - true");
                        }
                        vhostExists = true;                     
                        return vhostExists;
                    }

                }
 
            } 
        }

        if (tc.isEntryEnabled())
        {
            Tr.exit(tc, "virtualHostExists - false");
        }
        return vhostExists;
    }

    /**
     * Read a single cluster
     */
    protected ODCNode readCluster(ODCNode node, String name)
        throws Exception
    {
        // The new or existing cluster node is filled by readCluster(cluster) before clusterType is
        // set to "static", so during that read the node still carries whatever type it had.
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "readCluster", new Object[] {node, name});
        }
        
        // Target tree cluster type is always static.
        ODCNode cluster = targetTree.createNode(name, odc.cluster, node);    
        readCluster(cluster); 
        cluster.setProperty(odc.clusterType, "static");
                    
        if (tc.isEntryEnabled())
        {
            Tr.exit(tc, "readCluster", cluster);
        }
        return cluster;
    }       
    
    /**
     * Read the members of a single cluster.
     */
    protected void readCluster(ODCNode cluster)
        throws Exception
    {
        // Brings a cluster's membership in line with its cluster.xml: servers not yet linked are
        // moved in, leaving and deleting any fake single-server cluster, each member gets clone ID
        // and weight, the first member with a speed factor spec passes it to the cluster, and
        // servers no longer listed are unlinked and given a fake cluster. Only members on my node
        // are read unless in the deployment manager. Failures are logged and reported, never
        // thrown, so the cluster may be left partly updated.
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "readCluster", cluster);
        }
        try 
        {       
            Set servers = getNodes(cluster, odc.server);
            Repository rep = getRepository(cluster.getParent().getName(), null, null);
            // The cluster's parent is taken as the cell; for cluster "HR" the path is
            // "clusters/HR/cluster.xml" with the platform separator, resolved at the cell level of
            // that cell's config root.
            String path = "clusters" + SEP + cluster.getName() + SEP + "cluster.xml";

            Iterator cit = rep.getConfigRoot().getResource(ConfigRoot.CELL, path).getContents().iterator();
            while (cit.hasNext()) {
                ServerCluster affectedCluster = (ServerCluster)cit.next();
                Iterator mit = affectedCluster.getMembers().iterator();
                boolean speedFactorCopied = false;
                while (mit.hasNext()) {
                    ClusterMember member = (ClusterMember)mit.next();
                    String node = member.getNodeName();
                    String name = member.getMemberName();
                    if (tc.isDebugEnabled()) Tr.debug(tc, "cluster member: node=" + node + ",server=", name);
                    boolean myNode = node.equals(myNodeName);

                    if (inDMgr || myNode)
                    {
                        // force true reads the server with autoServer set, so readServer leaves
                        // cluster placement to this method.
                        ODCNode manNode = getServerNode(node, name, true);
                        if (manNode != null)
                        {
                            // remove returns true for servers already in the cluster, which are
                            // left as they are; what stays in the set at the end are members no
                            // longer listed.
                            if (!servers.remove(manNode))
                            {
                                if (tc.isDebugEnabled()) Tr.debug(tc, "adding server " 
                                        + manNode.getPath() + " to cluster " + cluster.getPath());
                                // Remove the server from its previous cluster
                                ODCNode fakeClusterNode = manNode.getNode(odc.cluster);
                                // A server whose previous cluster is real is only unlinked from
                                // it; a fake single-server cluster is also deleted once unlinked.
                                if (fakeClusterNode != null) {                              
                                    fakeClusterNode.removeNode(manNode);
                                    if (tc.isDebugEnabled()) Tr.debug(tc, "removed server " 
                                            + manNode.getPath() + " from cluster " + fakeClusterNode.getPath() + " prior to adding");
                                    // Delete the previous cluster if it is a fake one
                                    if (!fakeClusterNode.getBooleanProperty(odc.clusterIsReal)) {
                                        if (tc.isDebugEnabled()) Tr.debug(tc, "deleting fake cluster " + fakeClusterNode.getPath());
                                        fakeClusterNode.remove();
                                    }                               
                                }                                                       
                                if (tc.isDebugEnabled()) Tr.debug(tc, "add server " 
                                        + manNode.getPath() + " to cluster " + cluster.getPath());
                                cluster.addNode(manNode);
                            }
                            // Clone ID and weight are refreshed for every listed member on each
                            // read, not only for newly added ones.
                            setServerPropsByCluster(manNode, member);
                            // Once one member has supplied a non-empty spec no later member is
                            // consulted; when none has one, the cluster's existing value is left
                            // unchanged.
                            if (!speedFactorCopied) {
                                if (copySpeedFactorPropertyFromServerToCluster(cluster, manNode)) {
                                    speedFactorCopied = true;
                                }
                            }
                        }
                    }
                    else if (tc.isDebugEnabled())
                    {
                        Tr.debug(tc, "skipping ... not my node: " + node);
                    }
                }               
            }
            // Any orphans remaining in the servers collection must be removed from the cluster
            Iterator it = servers.iterator();
            while (it.hasNext())
            {
                ODCNode orphan = (ODCNode)it.next();
                if (tc.isDebugEnabled()) Tr.debug(tc, "removing server reference " 
                        + orphan.getPath() + " from cluster " + cluster.getPath());
                cluster.removeNode(orphan);
                // Now that the server has been removed from the specified cluster, make sure
                // the server still belongs to some cluster.
                if (orphan.getNode(odc.cluster) == null)  { 
                    if (tc.isDebugEnabled()) Tr.debug(tc, "add server " + orphan.getPath() + " to a fake cluster");

                    // getFakeClusterNode creates or reuses the "<node>:<server>" cluster and links
                    // the orphan to it.
                    getFakeClusterNode(orphan.getParent().getName(), orphan.getName());

                }
            }
            /*
             * Set the cluster's serverType based on the first of its children.
             */ 
            ODCNode[] nodes = cluster.getChildren(odc.server);
            // The cluster's serverType copies the first child server's type, if the cluster's type
            // defines that descriptor.
            ODCPropertyDescriptor pdesc = cluster.getType().getPropertyDescriptor("serverType");
            if (nodes != null && nodes.length > 0 && pdesc != null)
                cluster.setProperty(pdesc, nodes[0].getProperty(odc.serverType));
        } 
        catch(Exception e)
        {
            Tr.warning(tc, "Failed to process cluster with name " +  cluster.getPath());
            FFDCFilter.processException(e,"com.ibm.ws.odc.nd.cell.TreeBuilder.readCluster", "1589" );
        }
        
        if (tc.isEntryEnabled())
        {
            Tr.exit(tc, "readCluster");
        }                
    }
    
    /**
     * Copies a member's "cp.SpeedFactorOverrideSpec" custom property, which addCustomProperties
     * creates from an unknown custom property named SpeedFactorOverrideSpec, to the cluster's
     * property and to its transient properties. Returns true only when a non-empty value was
     * copied.
     */
    protected boolean copySpeedFactorPropertyFromServerToCluster(ODCNode clusterNode, ODCNode memberNode) throws Exception
    {
        if (clusterNode == null || memberNode == null) {
            return false;
        } else {
            ODCPropertyDescriptor pdesc = memberNode.getType().getPropertyDescriptor("cp.SpeedFactorOverrideSpec");
            
            if (pdesc != null) {
                String speedFactorOverrideSpec = (String)memberNode.getProperty(pdesc);
                if (speedFactorOverrideSpec != null && speedFactorOverrideSpec.length() > 0) {
                    clusterNode.setProperty(odc.clusterSpeedFactorOverrideSpec, speedFactorOverrideSpec);
                    clusterNode.getTransientProperties().setProperty("SpeedFactorOverrideSpec", speedFactorOverrideSpec);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }     
        }       
    }

    /**
     * Public entry that reads an application into the cell published through TargetTree.
     */
    public void readApplication(String appName) {
        readApplication(TargetTree.getMyCell(), appName);
    }
    
    /**
     * Read a single application
     */
    protected ODCNode readApplication(ODCNode node, String appName)
    {
        // Finds where the application's EAR and deployment live, opens the EAR read-only and hands
        // it to the six-argument readApplication. Any failure removes an existing node for the
        // application and returns null. The EAR is closed in finally, so nothing built from it may
        // keep using the archive after this returns.
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "readApplication", new Object[] {node, appName});
        }
        
        ODCNode app = null;
        EARFile ear = null;
        String binariesURL=null;
        
        try
        { 
            Repository rep = getRepository(node.getName(), null, null);
            ConfigRoot configRoot = rep.getConfigRoot();
            
            boolean systemApp = isSystemApp(appName);
            
            if (tc.isDebugEnabled()) Tr.debug(tc, "Initial systemapp check: " + systemApp);

            String earURL;
            ApplicationDeployment appDeployment;
            if (systemApp)
            {
                // System applications are located through systemapps.xml and their deployment.xml
                // is read by absolute path.
                earURL = getSystemAppDeploymentPath(rep, appName);
                appDeployment = (ApplicationDeployment) ((Deployment) getResource(configRoot,
                        earURL + SEP + "deployment.xml").getContents().get(0)).getDeployedObject();
                // When metadata does not come from the binaries, the deployment's binaries URL
                // becomes the alternate binaries path passed to getEAR, unless it equals the EAR
                // URL, in which case null is passed.
                if (!appDeployment.isUseMetadataFromBinaries())
                {
                    binariesURL = expandVariable(appDeployment.getBinariesURL());
                    if (earURL.equals(binariesURL))
                    {
                        binariesURL = null;
                        if (tc.isDebugEnabled()) Tr.debug(tc, "earURL and binariesURL are identical; setting binariesURL to " + binariesURL);
                    }
                }
            }
            else
            {
                // With edition support the archive is named after the base application name
                if (EditionHelper.isEditionSupportEnabled())
                {
                    // The archive name must be set in the config root's APPLICATION level before
                    // resources are read from it. With editions it uses the base name from names[0],
                    // not the full edition name.
                    String[] names = EditionHelper.getAppAndEdition(appName);
                    configRoot.setValue(ConfigRoot.APPLICATION, names[0] + ".ear");
                }
                else
                {
                    configRoot.setValue(ConfigRoot.APPLICATION, appName + ".ear");
                }
                // deploymentDir uses the full application name even when the archive name was set
                // from the base name; for an edition whose base name is "shop" the archive is
                // shop.ear and the document is deployments/<appName>/deployment.xml inside it.
                String deploymentDir = "deployments" + SEP + appName;
                String deploymentPath = deploymentDir + SEP + "deployment.xml";
                try
                {
                    appDeployment = (ApplicationDeployment) ((Deployment) configRoot
                        .getResource(ConfigRoot.APPLICATION, deploymentPath)
                        .getContents().get(0)).getDeployedObject();
                    if (!appDeployment.isUseMetadataFromBinaries())
                    {
                        // Metadata from configuration: the EAR is the deployments directory, and
                        // the binaries are looked for at the deployment's expanded binaries URL,
                        // then at the archive copy, then dropped.
                        earURL = configRoot.getAbsolutePath(ConfigRoot.APPLICATION, "") + SEP + deploymentDir;
                        if (tc.isDebugEnabled()) Tr.debug(tc, 
                            "not using metadata from binaries, loading ear from: " + earURL);
                        binariesURL = expandVariable(appDeployment.getBinariesURL());
                        if (tc.isDebugEnabled()) Tr.debug(tc, "binariesURL (deployment.xml): " + binariesURL);
                        // binariesURL resolves in order: the expanded deployment value, then
                        // <APPLICATION level path>/<appName>.ear, then null if neither file exists.
                        if (binariesURL != null && !new File(binariesURL).exists())
                        {
                            // For appName "shop" the fallback is <APPLICATION level
                            // path>/shop.ear; if neither file exists no alternate binaries path is
                            // used.
                            binariesURL = configRoot.getAbsolutePath(ConfigRoot.APPLICATION, "") + SEP + appName + ".ear";
                            if (tc.isDebugEnabled()) Tr.debug(tc, "binariesURL (relative): " + binariesURL);
                            if (!new File(binariesURL).exists())
                            {
                                binariesURL = null;  
                                if (tc.isDebugEnabled()) Tr.debug(tc, "binariesURL cannot be resolved; using null");
                            }
                        }
                        // As for system applications, an alternate path equal to the EAR URL is
                        // dropped.
                        if (earURL.equals(binariesURL))
                        {
                            binariesURL = null;
                            if (tc.isDebugEnabled()) Tr.debug(tc, "earURL and binariesURL are identical; setting binariesURL to " + binariesURL);
                        }
                    }
                    else if (!appDeployment.isZeroEarCopy() && !appDeployment.isZeroBinaryCopy())
                    {
                        // Metadata from binaries with a copied EAR: load the <appName>.ear kept in
                        // the configuration.
                        earURL = configRoot.getAbsolutePath(ConfigRoot.APPLICATION, "") + SEP + appName + ".ear";
                        if (tc.isDebugEnabled()) Tr.debug(tc, 
                            "using metadata from binaries, not Zero*Copy, loading ear from: " + earURL);
                    }
                    else
                    {
                        // Zero EAR or zero binary copy: the EAR is loaded straight from the
                        // deployment's expanded binaries URL.
                        earURL = expandVariable(appDeployment.getBinariesURL());
                        if (tc.isDebugEnabled()) Tr.debug(tc, 
                            "using metadata from binaries, is Zero*Copy, loading ear from: " + earURL);
                    }
                }
                catch (FileNotFoundException e)
                {
                    // Fall back to the system applications directory
                    binariesURL = null;
                    // Only a missing deployment document leads here; the application is then tried
                    // as a system application under ${WAS_INSTALL_ROOT}/systemApps, while other
                    // failures go to the outer catch.
                    ConfigRoot systemConfigRoot = rep.getConfigRoot();
                    earURL = expandVariable("${WAS_INSTALL_ROOT}" + SEP + "systemApps" + SEP + appName + ".ear");
                    String systemDeploymentPath = earURL + SEP + "deployment.xml";
                    if (tc.isDebugEnabled()) Tr.debug(tc, "Failed to load from: " + deploymentPath + ", trying: " + systemDeploymentPath);
                    appDeployment = (ApplicationDeployment) ((Deployment) getResource(systemConfigRoot, systemDeploymentPath)
                        .getContents().get(0)).getDeployedObject();
                    if (!appDeployment.isUseMetadataFromBinaries())
                    {
                        binariesURL = expandVariable(appDeployment.getBinariesURL());
                        if (earURL.equals(binariesURL))
                        {
                            binariesURL = null;
                            if (tc.isDebugEnabled()) Tr.debug(tc, "earURL and binariesURL are identical; setting binariesURL to " + binariesURL);
                        }
                    }
                }
            
                /*
                 * Test the file path to see if this application is 
                 * configured to run in loose mode.  If it is, it must be
                 * registered with the config repository so that its changes
                 * will be picked up.
                 */          
                if (isLooselyConfigured(appName, appDeployment)) {
                    if (tc.isDebugEnabled()) Tr.debug(tc, "Getting loosely configured earFile: " + appName);
                    // Within this branch systemApp is false, so registerLooseConfig registers the
                    // deployment's own binaries URL rather than the application name.
                    registerLooseConfig(appName, appDeployment, systemApp);
                }
            }
            
            // getEAR loads the descriptor, bindings and extensions up front, so descriptor
            // problems fail here and remove the application rather than surfacing during module
            // processing.
            ear = getEAR(earURL, false, binariesURL);
            app = readApplication(node, appName, appDeployment, 
                ear.getDeploymentDescriptor(), earURL, ear);           
        } 
        catch (Throwable e)
        {  
            if (tc.isDebugEnabled()) e.printStackTrace(System.out);
            try
            {
                // Cleanup after any failure: an existing application node is removed so the tree
                // holds no half-read application, and a failure of the cleanup itself is only
                // warned about.
                app = node.getNode(odc.application, appName);
                if (app != null)
                {    
                    TrUtil.warning(e, this, "Removing: " + app, tc);
                    app.remove();
                    app = null;
                }
            }
            catch (Throwable t)
            { 
                TrUtil.warning(t, this, "readApplicationCleanup", tc);
            }
        }
        finally
        {
            if (ear != null) ear.close();
        }
        if (tc.isEntryEnabled())
        {
            Tr.exit(tc, "readApplication", app);
        }    
        return app;
    }

    /**
     * This builds the ODC tree from the repository and then listens
     * for changes and updates the tree accordingly.  This
     * implementation only adds WEB and EJB module nodes on the tree
     * when associated cluster(s) exist.
     */

    // processes web and ejb modules, this is called once per application
    protected ODCNode readApplication(ODCNode odcApplications,
                                      String appName,
                                      ApplicationDeployment appDep,
                                      Application appJ2ee,
                                      String applicationUri,
                                      EARFile ourThreadEarFile) throws Exception {
        // Builds or refreshes one application node and its modules from a deployment and an opened
        // EAR. Web modules are processed in a first pass and EJB modules in a second, so the EJB
        // pass can find the router web module nodes it adds web service URIs to. allModules starts
        // as every existing module node; whatever is neither reused nor kept for another cluster
        // is removed at the end. A failure in one module removes only that module; a failure
        // outside the module loops removes the whole application.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "readApplication", new Object[] {odcApplications, appName, appDep, appJ2ee, applicationUri, ourThreadEarFile});
        // The application counts as a system application when either the URI check or the
        // systemapps.xml check says so.
        boolean isSystemApp = AppManagementHelper.isSystemApp(applicationUri) || isSystemApp(appName);
        if (tc.isDebugEnabled()) Tr.debug(tc, "Secondary systemapp check: " + isSystemApp);
        
        // In the case of an OSGi Application, the appDep will be null...
        if (appDep == null) {
        	// Returns null without creating or removing a node when there is no deployment.
        	if (tc.isDebugEnabled()) Tr.debug(tc, "ApplicationDeployment is null, so exiting..probably OSGI app");
        	return null;
        }

        // Empty for system applications; otherwise the path under the application archive where
        // proxy-deployment.xml is read for each web module.
        String deploymentsDir = "";
        if (isSystemApp == false) {
            deploymentsDir = "deployments" + SEP + appName;
        }

        ODCNode odcApp = null;
        String appSessionRouteCookie = null;
        SessionManager smf = null;
        try {
            ConfigRoot configRoot = getRepository(odcApplications.getName(), null, null).getConfigRoot();
            String[] theAppAndEdition = null;
            if (EditionHelper.isEditionSupportEnabled() && !isSystemApp) {
                theAppAndEdition = EditionHelper.getAppAndEdition(appName);
                // This corresponds to the binariesURL
                configRoot.setValue(ConfigRoot.APPLICATION, theAppAndEdition[0] + ".ear");
            } else
                configRoot.setValue(ConfigRoot.APPLICATION, appName + ".ear");
            // only the first application config is used
            EList el = appDep.getConfigs();
            // Only the first ApplicationConfig is consulted, for its session management cookie.
            ApplicationConfig ac = null;
            if (el != null && el.size() > 0) {
                for (int i = 0; i < el.size(); i++) {
                    ac = (ApplicationConfig) el.get(i);
                    break;
                }
            }
            if (ac != null) {
                smf = ac.getSessionManagement();
                // A cookie name is only taken when the config has session management, cookies are
                // enabled and default cookie settings exist; otherwise the override below is
                // cleared.
                if (smf != null && smf.isEnableCookies()) {
                    Cookie cookie = smf.getDefaultCookieSettings();
                    if (cookie != null) {
                        appSessionRouteCookie = cookie.getName();
                    }
                }
            }

            // add (or update in case a type changes) the application
            odcApp = targetTree.createNode(appName, odc.application, odcApplications);

            odcApp.setBooleanProperty(odc.applicationIsSystem, isSystemApp);

            odcApp = setIsHiddenApp(odcApp, applicationUri);
            // reset the session route cookie any time we change the application

            // trying to set an indexed, or pattern property to null resets it to
            // an empty array or an empty Map. One can only "unset" non pattern
            // properties via setProperty.
            ODCPropertyDescriptor pd = odcApp.getType().getPropertyDescriptor("sessionAffinityCookies");
            // The cookie override applies only when session management exists with both cookies
            // and management enabled; otherwise only the sessionAffinityCookies property is
            // cleared, while appSessionAffinityCookie and appSessionOverride keep earlier values.
            if (appSessionRouteCookie != null && smf.isEnable()) {
                odcApp.setProperty(odc.appSessionAffinityCookie, appSessionRouteCookie);
                odcApp.setProperty(pd, appSessionRouteCookie);
                odcApp.setBooleanProperty(odc.appSessionOverride, true);
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "application " + appName + " session affinity cookie names changed to " + appSessionRouteCookie);
                }
            }
            // default is no override
            else {
                // if property is pattern property just unset it
                odcApp.setProperty(pd, null);
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "application " + appName + " session affinity cookie names cleared");
                }
            }
            // When this process owns the configuration, every read stamps appLastChangeTime with
            // the current time.
            if (ownsConfig) {
                // set the base as "now" when we discover the application
                odcApp.setProperty(odc.appLastChangeTime, new Long(System.currentTimeMillis()));
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "application " + appName + " has changed at " + System.currentTimeMillis());
                }
            }

            // The edition state is looked up among all editions of the base application by
            // composite name, ignoring case; without a match appState keeps its earlier value.
            if (theAppAndEdition != null && !isSystemApp) {
                // appEdition holds the edition part from getAppAndEdition; getModuleId later uses
                // its length to cut the edition suffix from the node name.
                odcApp.setProperty(odc.appEdition, theAppAndEdition[1]);
                EditionInfo[] editions = EditionHelper.getApplicationEditions(theAppAndEdition[0]);
                for (int i = 0; i < editions.length; ++i) {
                    if (EditionHelper.getCompositeName(editions[i].getAppName(), editions[i].getEdition()).equalsIgnoreCase(appName)) {
                        odcApp.setProperty(odc.appState, editions[i].getEditionState());
                        break;
                    }
                }
            }

            // The root is the text before the first "-edition": "shop-edition2" gives "shop", and
            // a name without it is kept whole.
            odcApp.setProperty(odc.appRoot, appName.split("-edition")[0]);

            // done recording Application level stuff

            // now process the modules
            Set allModules = getNodes(odcApp, odc.webModule);
            // processWebModule takes each module node it reuses out of this set and
            // shouldReadModule takes out modules deployed elsewhere, so only stale module nodes
            // remain for removal at the end.
            allModules.addAll(getNodes(odcApp, odc.ejbModule));

            // The same deployed module list is also passed as the web service reference list to
            // processWebModule and processEjbModule.
            List deployedModules = appDep.getModules();
            //Walk through the configuration-defined collection of modules and create ODC nodes for web modules.
            for (int i = 0; i < deployedModules.size(); i++) {
                ModuleDeployment dDep = (ModuleDeployment) deployedModules.get(i);
                ODCNode odcWeb = null;
                String moduleUri = null;
                try {
                    // user could have mucked with config to remove a module 
                    // or the module could be bad
                    Module eJ2ee = appJ2ee.getModule(dDep.getUri(), dDep.getAltDD());
                    // The descriptor lookup uses the deployment's URI and alternate descriptor; a
                    // null result means the deployment names a module the EAR does not describe.
                    if (eJ2ee == null) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "module " + dDep.getUri() + " not found");
                        continue;
                    } else if (eJ2ee.isWebModule() != true) {
                        continue; // not a web module
                    }
                    // moduleUri is set only after the module is known to be a web module, so the
                    // catch below removes a node only when one could have been made for it.
                    moduleUri = dDep.getUri();
                    if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "processing module " + moduleUri);
                    }

                    //Get the cluster targets of the current dDep.
                    ODCNode[] clusters = getTargetClusters(dDep, isSystemApp);

                    //If there are no cluster targets, then continue.
                    if (clusters.length == 0) {
                        // A module with no resolvable target keeps any old node in allModules and
                        // so loses it at the end.
                        if (tc.isDebugEnabled()) {
                            Tr.debug(tc, "module " + eJ2ee.getUri() + " not deployed to cluster or server");
                        }
                        continue;
                    }

                    // We have a J2EE module and some clusters finally...
                    if (shouldReadModule(odcApp, clusters, eJ2ee, allModules) == true) {
                        // we either have a new module or one for which ODC 
                        // thinks needs to be updated.
                     	odcWeb = processWebModule(configRoot,
                                                   dDep,
                                                   eJ2ee,
                                                   moduleUri,
                                                   allModules,
                                                   clusters,
                                                   odcApp,
                                                   ourThreadEarFile,
                                                   deploymentsDir,
                                                   deployedModules);                      
                        // In the deployment manager, system application web modules are linked to
                        // the deployment manager's own server node.
                        if (isSystemApp) {
                            if (inDMgr) {
                                if (odcWeb != null) {// Was it actually installed on the server? If so odcWeb != null
                                    // for ODC purposes, wire to the server
                                	odcWeb.addNode(odcMyServer);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // remove the webModule. This is simplest. Remove
                    // all child nodes. 
                    //If all work above was successful, moduleUri is not null and odcWeb has it's type set.
                    //Otherwise, if an error occured prior to that, then moduleUri is null and odcWeb is unknown.
                    if (moduleUri != null) {
                        // Removes only this module's node; the loop goes on with the next module.
                        odcWeb = odcApp.getNode(odc.webModule, moduleUri);
                        if (odcWeb != null) {
                            odcWeb.remove();
                        }
                    }
                    TrUtil.warning(t, this, "readWebModule remove: " + odcWeb, tc);
                }
            }

            //Walk through the configuration-defined collection of modules and create ODC nodes for ejb modules.
            for (int i = 0; i < deployedModules.size(); i++) {
                // Second pass for EJB modules; processEjbModule returns null, so no EJB module
                // node is linked to a server here.
                ModuleDeployment dDep = (ModuleDeployment) deployedModules.get(i);
                ODCNode odcWeb2 = null;
                String moduleUri = null;
                try {
                    // user could have mucked with config to remove a module 
                    // or the module could be bad                    
                    Module eJ2ee = appJ2ee.getModule(dDep.getUri(), dDep.getAltDD());
                    if (eJ2ee == null) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "module " + dDep.getUri() + " not found");
                        continue;
                    } else if (eJ2ee.isEjbModule() != true) {
                        continue; // not a ejb module
                    }
                    moduleUri = dDep.getUri();
                    if (tc.isDebugEnabled()) {
                        Tr.debug(tc, "processing module " + moduleUri);
                    }

                    //Get the cluster targets of the current dDep.
                    ODCNode[] clusters = getTargetClusters(dDep, isSystemApp);

                    //If there are no cluster targets, then continue.
                    if (clusters.length == 0) {
                        if (tc.isDebugEnabled()) {
                            Tr.debug(tc, "module " + eJ2ee.getUri() + " not deployed to cluster or server");
                        }
                        continue;
                    }

                    // we have a J2EE module and some clusters
                    if (shouldReadModule(odcApp, clusters, eJ2ee, allModules) == true) {
                        // we either have a new module or one for which ODC 
                        // thinks needs to be update. 
                        odcWeb2 = processEjbModule(configRoot,
                                                        eJ2ee,
                                                        moduleUri,
                                                        allModules,
                                                        clusters,
                                                        odcApp,
                                                        ourThreadEarFile,
                                                        dDep,
                                                        appName,
                                                        deployedModules);
                        if (isSystemApp) {
                            if (inDMgr) {
                                if (odcWeb2 != null) {// Was it actually installed on the server? If so odcWeb2 != null
                                    // for ODC purposes, wire to the server                                        
                                	odcWeb2.addNode(odcMyServer);
                                }
                            }
                        }

                    }
                } catch (Throwable t) {
                    // remove the ejbModule. This is simplest. Remove
                    // all child nodes. 
                    //If all work above was successful, moduleUri is not null and odcWeb2 has it's type set.
                    //Otherwise, if an error occured prior to that, then moduleUri is null and odcWeb2 is unknown.
                    if (moduleUri != null) {
                        // On failure an EJB module node with this URI is removed if one exists.
                        odcWeb2 = odcApp.getNode(odc.ejbModule, moduleUri);
                        if (odcWeb2 != null) {
                            odcWeb2.remove();
                        }
                    }
                    TrUtil.warning(t, this, "readEjbModule remove:" + odcWeb2, tc);
                }
            }

            // remove any modules in set
            if (tc.isDebugEnabled())
                Tr.debug(tc, "removing modules which no longer exist");
            // Whatever remains in allModules is unlinked from the application.
            for (Iterator it = allModules.iterator(); it.hasNext();) {
                ODCNode odcModule = (ODCNode) it.next();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "remove " + odcModule);
                odcApp.removeNode(odcModule);
            }
        } catch (Throwable t) {
            // this scenario will occur if getRepository above throws some exception
            // we remove the entire application (recursively all modules are removed
            // as well) if operation is interrupted.
            if (tc.isDebugEnabled())
                t.printStackTrace(System.out);

            try {
                // A failure outside the module loops removes the whole application node, with all
                // its modules, and returns null.
                odcApp = odcApplications.getNode(odc.application, appName);
                if (odcApp != null) {
                    TrUtil.warning(t, this, "Removing: " + odcApp, tc);
                    odcApp.remove();
                    odcApp = null;
                }
            } catch (Throwable p) {
                TrUtil.warning(p, this, "readApplicationCleanup", tc);
            }

        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "readApplication", odcApp);
        return odcApp;
    }

    /**
     * Default implementation of the hidden application check. It cannot
     * perform the check, so it only traces and returns the same node.
     * Subclasses may override it to set the value.
     *
     * @param odcApp ODC Application node.
     * @param appNameOrUri application or module name or uri
     * @return same ODCNode
     * @exception Exception
     */
    protected ODCNode setIsHiddenApp(ODCNode odcApp, String appNameOrUri)
        throws Exception {
        // Returns its argument unchanged; readApplication replaces its node reference with the
        // result, so an override may return a different node.
        if (tc.isDebugEnabled())
            Tr.debug(tc, "Unable to perform the isHiddenApp check.");
        return odcApp;
    }

    /**
     * Register the location of the loosely configured Applications with the JEE runtime.
     *
     * Looks for the 'was.loose.config' property in the properties defined
     * at the deployment level and registers it if found.
     *
     * @param deploymentXmlUrl the fully qualified url of the deployment.xml
     *        configuration document for the application.
     * @param appDep the parsed deployment.xml hierarchy
     * @param useDeploymentXmlUrl set to true if the url is to be used as the
     *        binariesURL during registration (a trailing "deployment.xml" is stripped).
     *
     */
    private void registerLooseConfig(String deploymentXmlUrl,
                                ApplicationDeployment appDep, 
                                boolean useDeploymentXmlUrl) {
        // Registers each "was.loose.config" property as a mapping from binaries URL to the
        // property value. With useDeploymentXmlUrl, the given URL minus "deployment.xml" and the
        // one character before it is used: "/a/b/deployment.xml" becomes "/a/b". The URL is
        // expanded before registration.
        Property looseProp = null;
        Iterator propertyIterator = appDep.getProperties().iterator();
        while (propertyIterator.hasNext()) {
            looseProp = (Property)propertyIterator.next();
            if (looseProp != null && looseProp.getName().equals("was.loose.config")) {
                // matched so register it
                String binariesURL = appDep.getBinariesURL();
                String looseConfigXmiURL = looseProp.getValue();

                if (useDeploymentXmlUrl) {
                    // then strip the "deployment.xml from the end 
                    binariesURL = deploymentXmlUrl;
                    if (binariesURL.endsWith("deployment.xml")) {
                    	binariesURL = binariesURL.substring(0, binariesURL.lastIndexOf("deployment.xml")-1);
                    }                    
                }

                // expand variables
                binariesURL = expandVariable(binariesURL);
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "registerLooseConfig: binariesURL=" + binariesURL + " looseConfigXmiURL=" + looseConfigXmiURL);

                LooseConfigRegister.singleton().addLooseMapping(binariesURL, looseConfigXmiURL);
            }
        }
    }

    /**
     * True if the application is loosely configured, false otherwise. 
     *
     * @param deploymentXmlUrl the fully qualified url of the deployment.xml
     *        configuration document for the application.
     * @param appDep the parsed deployment.xml hierarchy
     *
     */
    private boolean isLooselyConfigured(String deploymentXmlUrl, ApplicationDeployment appDep) {
        // True when any deployment property is named exactly "was.loose.config".
        Property looseProp = null;
        Iterator propertyIterator = appDep.getProperties().iterator();
        while (propertyIterator.hasNext()) {
            looseProp = (Property) propertyIterator.next();
            if (looseProp != null
                && looseProp.getName().equals("was.loose.config")) { // matched
                return true;
            }
        }
        return false;
    }

    
    /**
    *
    * Returns an array of clusters that the specified module is targeted to. If cluster targets
    * do not exist, then a fake cluster is returned that represents the node and server that the
    * module is targeted to.
    *
    * @param dDep the ODCModule deployment instance.
    * @param isSystemApp boolean
    * @return ODCNode[]
    * @exception Exception
    *
    */
   protected ODCNode[] getTargetClusters(ModuleDeployment dDep, boolean isSystemApp)
       throws Exception {

       // Turns each target mapping of a module into a cluster node. A server target maps to the
       // cluster holding that server node, falling back to the cluster of my own server, then to a
       // "<node>:<server>" fake cluster; system applications in a process that owns the
       // configuration map straight to my server's fake cluster. Any other target is read as a
       // cluster by name. Targets that resolve to nothing are dropped, and two mappings to one
       // cluster list it twice.
       if (tc.isEntryEnabled())
           Tr.entry(tc, "getTargetClusters", new Object[] { dDep, new Boolean(isSystemApp) });

       dDep.getUri();

       List tmp = new ArrayList();

       // for each target mapping find the cluster (real or fake) it maps to
       for (Iterator it = dDep.getTargetMappings().iterator(); it.hasNext();) {

           ODCNode odcCluster = null;
           DeploymentTargetMapping dtm = (DeploymentTargetMapping) it.next();
           final DeploymentTarget target = dtm.getTarget();
           if (tc.isDebugEnabled()) { Tr.debug(tc, "target=" + target); }

           if (target instanceof ServerTarget) {
               ServerTarget st = (ServerTarget) target;
               //In the case of a system application and the ODC owns the config repository, then directly map the system        
               //applications to the server.
               if (isSystemApp && ownsConfig) {
                   // With ownsConfig and a system application, the module maps to my own server's
                   // fake cluster whatever names the target carries.
                   odcCluster = getFakeClusterNode(odcMyNode.getName(), odcMyServer.getName());

               } else {
                   String nodeName = st.getNodeName();
                   String serverName = st.getName();
                   if (tc.isDebugEnabled()) { Tr.debug(tc, "nodeName and serverName " + nodeName + ", " + serverName); }

                   ODCNode odcNode;
                   if (nodeName != null && serverName != null && odcMyCell != null) {
                       if (tc.isDebugEnabled()) { Tr.debug(tc, "Find the server representation in ODC"); }
                       // Finds the node by path under my cell's long name, then the server by path
                       // under that node; these are tree lookups only, nothing is read.
                       odcNode = targetTree.getNode(targetTree.makeNodePath(nodeName, odc.node.getName(), odcMyCell.getLongName())); //do a search on the cell to find node representatives
                       if (odcNode != null) {
                           ODCNode odcServer = targetTree.getNode(targetTree.makeNodePath(serverName, odc.server.getName(), odcNode.getLongName())); //do a search on the node to find a server representative
                           if (odcServer != null) {
                               odcCluster = odcServer.getNode(odc.cluster);
                               if ((odcCluster != null) && tc.isDebugEnabled()) {
                                   Tr.debug(tc, "found cluster " + odcCluster);
                                   if (odcCluster.getBooleanProperty(odc.clusterIsReal)) {
                                       Tr.debug(tc, "target indicates module is deployed to a standalone server but the server is part of a cluster");
                                   }
                               }
                           }
                       }
                   }

                   // If we did not find the exact match, then
                   // check the current server representatives clusters
                   if ((odcCluster == null) && (odcMyServer != null)) { // The default code above was not able to correctly 
                       // find the server representation using the 
                       // node and server name, so try again,
                       // perhaps we have a location mismatch in the config for nodes or servers.                
                       if (tc.isDebugEnabled()) { Tr.debug(tc, "Check again for cluster representation"); }
                       // If the named server is not in the tree, my own server's cluster is used
                       // whatever names the target carries.
                       odcCluster = odcMyServer.getNode(odc.cluster);
                       if ((odcCluster != null) && tc.isDebugEnabled()) {
                           Tr.debug(tc, "found cluster " + odcCluster);
                           if (odcCluster.getBooleanProperty(odc.clusterIsReal)) {
                               Tr.debug(tc, "target indicates module is deployed to a standalone server but the server is part of a cluster");
                           }
                       }
                   }

                   if (odcCluster == null) {
                       if (tc.isDebugEnabled()) { Tr.debug(tc, "No cluster found for node " + nodeName + " and server " + serverName); }
                       // Last resort creates or reuses the fake cluster named from the target,
                       // reading that server if it is not yet in the tree.
                       odcCluster = getFakeClusterNode(nodeName, serverName);
                   }
               }
           } else if (target != null) {
               if (tc.isDebugEnabled()) { Tr.debug(tc, "target class is " + target.getClass().getName()); }
               // A cluster target: getClusterNode returns the node under my cell or reads it, and
               // null on failure.
               odcCluster = getClusterNode(target.getName());
               // nothing to do if null
           }

           if (odcCluster != null) {
               if (tc.isDebugEnabled()) { Tr.debug(tc, "add cluster " + odcCluster); }
               tmp.add(odcCluster);
           }
       }

       // array of real and fake clusters
       final ODCNode[] clusters = (ODCNode[])tmp.toArray(new ODCNode[0]);
       if (tc.isEntryEnabled()) {
           Tr.exit(tc, "getTargetClusters");
       }
       return clusters;
   }

    protected void addPortletURIs(final EARFile ourThreadEarFile, 
                                  final ODCNode odcWeb, 
                                  final String deploymentsDir, 
                                  final ConfigRoot configRoot) 
        throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "addPortletURIs", odcWeb);

        if (tc.isDebugEnabled())
            Tr.debug(tc, "search for portlet URIs");

        List moduleRefs = ourThreadEarFile.getWebModuleRefs();
        if (moduleRefs != null && moduleRefs.size() > 0) { // we have some
            // modules
            // we need to search every module. We also need to look for the deployment specific
            // flag.
            for (Iterator i = moduleRefs.iterator(); i.hasNext();) {
                WebModuleRef wmr = (WebModuleRef) (i.next());
                String uri = wmr.getUri();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "module=" + uri);
                ODCNode odcWeb2 = odcWeb.getNode(odc.webModule, uri);
                if (odcWeb2 == null) { // we may not have been able to process
                    // this module
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "module " + uri + " not found; skipping");
                    continue;
                }
                // use reflection to find the PortletApplication object.
                Class mclazz = Class.forName("com.ibm.ws.portletcontainer.util.PortletModelHelper");
                Method mmth = mclazz.getMethod("getPortletApplication", new Class[] { WebModuleRef.class });
                PortletApplication portletApplication = (PortletApplication) mmth.invoke(null, new Object[] { wmr });

                if (portletApplication != null) {
                    // check to see if this portlet is enabled or disabled
                    // try to get the portlet extenstion portletServingEnabled
                    // flag
                    boolean enabled = portletServingEnabled(deploymentsDir, uri, configRoot);

                    if (enabled) {
                        for (Iterator it = portletApplication.getPortlets().iterator(); it.hasNext();) {
                            Portlet port = (Portlet) it.next();
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "portlet=" + port.getPortletName());
                            targetTree.createNode("/" + port.getPortletName() + "/*", odc.uri, odcWeb2);
                        }
                    }
                }
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "addPortletURIs", odcWeb);
    }

    /**
     * Reads the portletServingEnabled flag from the module's
     * ibm-portlet-ext.xmi; defaults to true if it cannot be read.
     * 
     * @param modName
     *            Directory of the portlet module.
     * @param cr
     *            The configRoot for this module represents one module
     *            containment context.
     * @return true if portlet serving is enabled or false otherwise.
     */
    protected boolean portletServingEnabled(String modName, ConfigRoot cr) {
        // Reads the portletServingEnabled flag of the portlet extension document under modName at
        // the application level; any failure leaves the answer true.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "portletServingEnabled", modName);
        boolean answer = true;
        try {
            EObject eobj = cr.getResource(ConfigRoot.APPLICATION, modName + SEP + "ibm-portlet-ext.xmi").getContents().get(0);
            PortletApplicationExtension pappext = (PortletApplicationExtension) eobj;
            answer = pappext.isPortletServingEnabled();
        } catch (Throwable t) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "portletServingEnabled exception");
                t.printStackTrace(System.out);
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "portletServingEnabled", new Boolean(answer));
        return answer;
    }

    /**
     * Reads the portletServingEnabled flag from the web module's
     * WEB-INF/ibm-portlet-ext.xmi; defaults to true if it cannot be read.
     * 
     * @param deploymentsDir
     *            Deployments directory of the parent application.
     * @param modName
     *            Portlet module uri.
     * @param cr
     *            The configRoot for this module represents one module
     *            containment context.
     * @return true if portlet serving is enabled or false otherwise.
     */
    protected boolean portletServingEnabled(String deploymentsDir, String modName,
            ConfigRoot cr) {
        // Same lookup under <deploymentsDir>/<modName>/WEB-INF; a module without the document
        // counts as enabled.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "portletServingEnabled", new Object[] { deploymentsDir, modName });
        boolean answer = true;
        try {
            EObject eobj = cr.getResource(ConfigRoot.APPLICATION,
                    deploymentsDir + SEP + modName + SEP + "WEB-INF" + SEP
                            + "ibm-portlet-ext.xmi").getContents().get(0);
            PortletApplicationExtension pappext = (PortletApplicationExtension) eobj;
            answer = pappext.isPortletServingEnabled();
        } catch (Throwable t) {
            if (tc.isDebugEnabled()) {
                Tr
                        .debug(tc,
                                "portletServingEnabled exception, ignore because web module does not have an ibm-portlet-ext.xmi file.");
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "portletServingEnabled", new Boolean(answer));
        return answer;
    }

    /**
     * TreeBuilder builds the cell tree
     *
     */

   /**
    * 1.For the web module we are processing, get the proxy deployment object from the
    *   cell repository and read the routingEnabled flag and the protocol name from it.
    * 2.Look up the virtual host group (VHostGroup) node; if there is none, skip the module.
    * 3.Create the node representing this web module, set its routingEnabled property and
    *   its webModuleProtocolMap, remove it from the stale nodes, drop its cluster nodes
    *   and attach the given children.
    * 4.Attach the virtual host group node to the web module node.
    * 5.Set the context root, file serving and serve-servlets-by-name properties.
    * 6.Create uri nodes for file serving, jsps, special servlet uris, servlets by class name,
    *   servlet mappings and web services, and remove the uri nodes that are no longer valid.
    * 7.Process WSDL, if the module has web service uris.
    * 8.Set session affinity cookie names, if cookies are enabled.
    *
    * @param rootConfig the cell config, from where the proxyserver deployment can be obtained
    * @param moduleDeployment the corresponding WebModuleDeployment
    * @param module      the web module, which should cast straight to WebModule
    * @param moduleId    the module name
    * @param staleNodes  the nodes created during the previous call to buildTree,
    *                    minus all nodes that have been recycled for this call.
    *                    Attached cluster nodes have not yet been cleaned up.
    * @param children    this typically starts out with 1 element in it - the only thing
    *                    that we know about the module coming into this method is a set of clusters
    *                    associated with that module.
    *
    * @return the module node, or null if the module is to be ignored
    */
   protected ODCNode processWebModule(ConfigRoot rootConfig,
                                      ModuleDeployment moduleDeployment,
                                      Module module,
                                      String moduleId,
                                      Set staleNodes,
                                      ODCNode[] children,
                                      ODCNode ear,
                                      EARFile earFile,
                                      String deployedAppPath,
                                      List wsRefs) throws Exception
   {
      // proxy-deployment.xml is read at the application level; for a system application
      // deployedAppPath is empty, so the path is just the separator and the file name. A missing
      // file leaves routing enabled and the protocol null.
      if (tc.isDebugEnabled()) Tr.debug(tc, "Web module: "+moduleId);

         EList proxyDeployments = null;
         String fname = deployedAppPath+SEP+"proxy-deployment.xml";
         // 1 For this web module, read the list of proxy deployment objects from the cell repository
         try
         {
            proxyDeployments = rootConfig.getResource(ConfigRoot.APPLICATION, fname).getContents();
         }
         catch(FileNotFoundException e)
         {
            // Configuration not found
            if (tc.isDebugEnabled()) Tr.debug(tc, fname + " was not found");
         }

         // Obtain proxy-deployment for this file
         DeployedObjectProxyConfig proxyDeployment = getProxyDeployment(proxyDeployments, moduleId);


         // Defaults: routing on, no protocol. For a proxy deployment with enableProxy false and
         // protocol "HTTPS", routing becomes false and the module's protocol map is SSL_ONLOAD.
         Boolean routingEnabled = Boolean.TRUE;
         String protocolName = null;
         if (proxyDeployment != null)
         {
            if (!proxyDeployment.isEnableProxy()) routingEnabled = Boolean.FALSE;
            if (proxyDeployment.getTransportProtocol() != null)
            {
               // Get the transport protocol object
               protocolName = proxyDeployment.getTransportProtocol().getName();
            }
         }

         // 2 Add an ODCNode representing this web module
         ODCNode webModuleNode = null;

         WebModule webMod = (WebModule)module;

         // A binding without a virtual host name uses "default_host".
         String virtualHostName = ((WebAppBinding)earFile.getBindings(module)).getVirtualHostName();
         if (tc.isDebugEnabled()) Tr.debug(tc, "virtual host: "+virtualHostName);
         if (virtualHostName==null || virtualHostName.equals("")) virtualHostName = "default_host";

         // Returns null for an excluded group, for example admin_host outside the deployment
         // manager and proxy; the module is then skipped and its old node, still in staleNodes, is
         // removed by the caller.
         ODCNode vhostGroupNode = getVHostGroupNode(virtualHostName);

         // Skip this module when its virtual host group is not known
         if (vhostGroupNode == null)
         {
            if (tc.isDebugEnabled()) Tr.debug(tc, "virtual host group not found; skipping web module");
            return webModuleNode;
         }

         webModuleNode = createWebModuleNode(moduleId, ear);

         webModuleNode.setProperty(odc.webModuleRoutingEnabled, routingEnabled);

         setWebModuleProtocolMap(webModuleNode, protocolName);


         // Remove web module node from stale nodes
         staleNodes.remove(webModuleNode);

         // remove any cluster nodes attached to the web module
         removeClusters(webModuleNode);
         // Old cluster links are cleared first so the module ends up linked to exactly the
         // clusters resolved this time.
         for (int i = 0; i < children.length; i++) webModuleNode.addNode(children[i]);

         // A context root "shop/" becomes "/shop"; null becomes "/".
         String cRoot = normalizeContextRoot(webMod.getContextRoot());
         if (tc.isDebugEnabled()) Tr.debug(tc, "context root: "+cRoot);

         // 5. If the web module is not attached to this VHostGroup then
         // attach it, replacing any other one.
         ODCNode oldVHostGroupNode = webModuleNode.getNode(odc.vhostGroup);
         if (oldVHostGroupNode != vhostGroupNode)
         {
            if (oldVHostGroupNode != null) webModuleNode.removeNode(oldVHostGroupNode);
            webModuleNode.addNode(vhostGroupNode);
         }

         WebAppExtension webAppExt = earFile.getExtensions(webMod);
         webModuleNode.setProperty(odc.webModuleContextRoot, cRoot);
         webModuleNode.setProperty(odc.webModuleFileServingEnabled, new Boolean(webAppExt.isFileServingEnabled()));
         webModuleNode.setProperty(odc.webModuleServeServletsByName, new Boolean(webAppExt.isServeServletsByClassnameEnabled()));

         // 7.1 Collect the names of the existing uri nodes; those that are not
         //     created again below are stale.
         List uriNames = getNames(webModuleNode, odc.uri);

         // 7.2 Create file serving node and remove it from the uris list
         if (webAppExt.isFileServingEnabled())
         {
            // addURI returns the normalized name it created, which is the form the list holds for
            // existing nodes, so each kept uri is struck off.
            uriNames.remove(addURI(webModuleNode, "/*"));
         }

         // 7.3 Create nodes for jsps, jsvs and jsws
         uriNames.remove(addURI(webModuleNode, "/*.jsp"));
         uriNames.remove(addURI(webModuleNode, "/*.jsv"));
         uriNames.remove(addURI(webModuleNode, "/*.jsw"));

         // 7.4 Create any special servlet uris
         Iterator itr = specialServletUris.iterator();
         // The special servlet uris come from the cell's ODCSpecialServletUris custom property or
         // its default, already normalized by setSpecialServletUris.
         while (itr.hasNext())
         {
            uriNames.remove(addURI(webModuleNode, (String) itr.next()));
         }

         // 7.5 Create nodes for servlets, and URI nodes, if ServeServletsByClassnameEnabled
         if (webAppExt.isServeServletsByClassnameEnabled())
         {
            uriNames.remove(addURI(webModuleNode, "/servlet/*"));
         }

         // 7.6 Create uri nodes for the url patterns of every servlet mapping
         //        in the deployment descriptor of the web module.
         itr = earFile.getDeploymentDescriptor(webMod).getServletMappings().iterator();
         ServletMapping servletMapping = null;
         Iterator itr2 = null;
         while (itr.hasNext())
         {
            servletMapping = (ServletMapping) itr.next();
            // Each servlet mapping contributes its single URL pattern; a pattern without a leading
            // "/" or "*" gets a "/" added by addURI.
            itr2 = Collections.singletonList(servletMapping.getUrlPattern()).iterator();
            while (itr2.hasNext()) uriNames.remove(addURI(webModuleNode, (String) itr2.next()));
         }

         // 7.7 Create uri nodes for any WebServices too
         String wsUri = null;
         // URL patterns come from the web services helper found by reflection; wsUri ends up
         // holding the last pattern, and WSDL processing below runs only when at least one pattern
         // was returned.
         itr2 = getWebServicesUrlPatterns(earFile, wsRefs, webMod).iterator();
         while (itr2.hasNext())
         {
            wsUri = (String) itr2.next();
            uriNames.remove(addURI(webModuleNode, wsUri));
         }

         // 7.8 Delete any remaining Uri's - at this point, they are no longer valid
         itr = uriNames.iterator();
         while (itr.hasNext())
         {
            // What is left in uriNames was not recreated above; each is looked up as a direct
            // child and removed.
            ODCNode nodeToRemove = webModuleNode.getChild(odc.uri, (String) itr.next());
            if (tc.isDebugEnabled()) Tr.debug(tc, "Removing old uri: "+nodeToRemove.getName());
            nodeToRemove.remove();
         }

         // 12 Process WebServices in the web module
         //
         if (wsUri != null) processWSDLs(earFile, webMod, webModuleNode);
         String cookieName = null;
         SessionManager smgr = null;

         // Only the first WebModuleConfig is consulted, for its session cookie.
         EList cfgList = moduleDeployment.getConfigs();
         WebModuleConfig wmodCfg = null;

         if(cfgList != null)
          if(cfgList.size() > 0)
           for(int i=0; i<1; ++i)
            wmodCfg = (WebModuleConfig)cfgList.get(i);

         if(wmodCfg!=null)
         {
            smgr = wmodCfg.getSessionManagement();
            if(smgr!=null)
            {
               if(smgr.isEnableCookies())
               {
                  Cookie cookie = smgr.getDefaultCookieSettings();
                  if(cookie!=null) cookieName = cookie.getName();
               }
            }//smgr
         }

         ODCPropertyDescriptor propertyDescriptor = webModuleNode.getType().getPropertyDescriptor("sessionAffinityCookies");
         // The cookie name applies only when cookies and the session manager are both enabled;
         // otherwise the property is cleared with null.
         if(cookieName != null && smgr.isEnable())
         {
            webModuleNode.setProperty(propertyDescriptor, cookieName);
            if (tc.isDebugEnabled()) Tr.debug(tc, "webModule "+moduleId+" session affinity cookie names changed to "+cookieName);
         }
         else
         {
            webModuleNode.setProperty(propertyDescriptor, null);
            if (tc.isDebugEnabled()) Tr.debug(tc, "webModule "+moduleId+" session affinity cookie names cleared");
         }

      return webModuleNode;
   }

   /**
    * 1.Get the webservices routermodule name associated with ejbmodule.
    * 2.If there is a routerModuleName associated this module obtain the webmodule
    *   node named after the routermodule.
    * 3.Process wsdl elements if wsdl files exist(getWsdls) & add them to the webModule node.
    *   Do same for uri nodes also.
    * Nothing is processed on z/OS.
    *
    *
    * @param rootConfig the cell config, from where the proxyserver deployment can be obtained
    * @param module      the ejb module, which should cast straight to EjbModule
    * @param moduleId    the module name
    * @param staleNodes  the nodes created during the previous call to buildTree,
    *                    minus all nodes that have been recycled for this call.
    * @param children    this typically starts out with 1 element in it - the only thing
    *                    that we know about the module coming into this method is a set of clusters
    *                    associated with that module.
    *
    * @return always null
    */
   protected ODCNode processEjbModule(ConfigRoot rootConfig,
                                      Module module,
                                      String moduleId,
                                      Set staleNodes,
                                      ODCNode[] children,
                                      ODCNode ear,
                                      EARFile earFile,
                                      ModuleDeployment moduleDeployment,
                                      String deployedAppPath,
                                      List wsRefs) throws Exception
   {
      // Adds web service information of an EJB module to the web module that routes its requests:
      // WSDL services and operations and the web service uri patterns. The router web module must
      // already have been read by the web pass of readApplication. On failure the router module
      // node is removed.
      if (tc.isDebugEnabled()) Tr.debug(tc, "EJB module: "+moduleId);

      ODCNode ejbModuleNode=null;

      EjbModule ejbModule = (EjbModule)module;

      String routerModuleName = getRouterModuleName(earFile, ejbModule);

      if(routerModuleName != null)
      {
         if (tc.isDebugEnabled()) Tr.debug(tc, "router module name: "+routerModuleName);
      }

      // Web service processing is skipped on z/OS.
      if (PlatformHelperFactory.getPlatformHelper().isZOS())
      {
         // On z/OS nothing is processed and null is returned.
         Tr.debug(tc, "done with ejbModule on Z: "+ejbModuleNode);
         return ejbModuleNode;
      }

      try
      {
         // 3 Process web module for web module name.
         if(routerModuleName!=null)
         {
            //get the web modulebased on routerModuleName
            ODCNode webModuleNode = ear.getNode(odc.webModule, routerModuleName);
            // No node for the router module means it was not read, for example because it is not
            // deployed to my cluster; the EJB module then adds nothing.
            if(webModuleNode!=null)
            {
               if (tc.isDebugEnabled()) Tr.debug(tc, "begin webservice processing: "+webModuleNode);


               ModuleFile mf = earFile.getModuleRef(module).getModuleFile();

               // 5 Process WSDL
               List wsdls = getWsdls(earFile, ejbModule);
               // Each WSDL is parsed against the EJB module's archive, but its nodes go under the
               // router web module.
               Iterator itr = wsdls.iterator();
               while (itr.hasNext()) processWsdl((String) itr.next(), mf, webModuleNode);

               // 6. Create uri nodes for any WebServices
               if (tc.isDebugEnabled()) Tr.debug(tc, "adding web service patterns");
               // Patterns are only added, never removed, here; the web pass has already rebuilt
               // the router module's uri list and removed uris it did not recreate.
               List patterns = getWebServicesUrlPatterns(earFile, wsRefs, ejbModule);
               Iterator patternItr = null;
               if(patterns!=null) patternItr = patterns.iterator();
               while (patternItr.hasNext())
               {
                  String wsUri = (String) patternItr.next();
                  if (tc.isDebugEnabled()) Tr.debug(tc, "webservice pattern ="+wsUri);
                  addURI(webModuleNode, wsUri);
               }

               if (tc.isDebugEnabled()) Tr.debug(tc, "end webservice processing: "+webModuleNode);
            }
            else
            {
               if (tc.isDebugEnabled()) Tr.debug(tc, routerModuleName+" has not been read");
            }
         }
      }
      catch(Throwable ex)
      {
         // Any failure, parsing included, removes the router web module node, so the module is
         // absent from the tree until it is read again.
         ODCNode staleWebModuleNode = ear.getNode(odc.webModule, routerModuleName);
         if (staleWebModuleNode != null)
         {
            TrUtil.warning(ex, this, "Removing "+staleWebModuleNode, tc);
            staleWebModuleNode.remove();
         }
      }

      return null;
   }

   /**
    * Creates a node representing this web module
    *
    * @param webModuleName the name of the web module node
    * @param appDepl       the parent node of the web module node
    *
    * @return ODCNode representing this web module
    */
   protected ODCNode createWebModuleNode(String webModuleName, ODCNode appDepl) throws Exception
   {
      // Creates or reuses the web module node under the application node and stores its module id.
      if (tc.isDebugEnabled())
      {
         Tr.debug(tc, "createWebModuleNode: "+webModuleName);
      }

      // create the node
      ODCNode webModuleNode = targetTree.createNode(webModuleName, odc.webModule, appDepl);

      // set moduleid property
      webModuleNode.setProperty(odc.webModuleId, getModuleId(webModuleNode));

      if (tc.isDebugEnabled()) Tr.debug(tc, "end createWebModuleNode: "+webModuleName);
      return webModuleNode;
   }

   /**
    * Returns Module id appName/editionName/fileName
    *
    * @param moduleNode the web module node
    * @return the module id created from appName, editionName, and module node name
    */
   protected String getModuleId(ODCNode moduleNode) throws Exception
   {
      // Builds "<grandparent name>/<application base>/<module>". The edition suffix is cut by the
      // edition's length plus eight characters: for an application node "shop-edition2" with
      // appEdition "2", 13 - (1 + 8) leaves "shop", so module "web.war" of that application, whose
      // parent is named c1, gets "c1/shop/web.war".
      ODCNode editionNode = moduleNode.getParent();
      ODCNode applicationNode = editionNode.getParent();
      String editionName = editionNode.getName();

      // Remove the edition suffix
      String levelName = (String) editionNode.getProperty(odc.appEdition);
      if (levelName != null)
      {
         int i = levelName.length();
         if (i > 0)
         {
            int j = editionName.length();
            editionName = editionName.substring(0, j - (i+8));  // remove the edition plus 8 more chars
         }
      }

      String appName = applicationNode.getName();
      String modId = appName+"/"+editionName+"/"+moduleNode.getName();

      if (tc.isDebugEnabled()) Tr.debug(tc, "modId='"+modId+", modPath="+moduleNode.getPath());

      return modId;
   }

   /**
    * Remove any cluster nodes for the specified owner.
    */
   protected void removeClusters(ODCNode owner) throws Exception
   {
      // Unlinks every cluster node the owner references; the cluster nodes themselves stay in the
      // tree.
      ODCNode clusterNodes[] = owner.getNodes(odc.cluster);
      for (int i = 0; i < clusterNodes.length; i++) owner.removeNode(clusterNodes[i]);
   }


   /**
    * Process the WebServices.
    */
   protected void processWSDLs(EARFile earFile, WebModule webModule, ODCNode webModuleNode) throws Exception
   {
      // Parses each WSDL file listed for the web module against that module's archive.
      if (tc.isEntryEnabled()) Tr.entry(tc, "processWSDLs", new Object[] {earFile, webModule, webModuleNode});

      // Process WSDL
      ModuleFile mf = earFile.getModuleRef(webModule).getModuleFile();
      Iterator itr = getWsdls(earFile, webModule).iterator();
      while (itr.hasNext()) processWsdl((String) itr.next(), mf, webModuleNode);

      if (tc.isEntryEnabled()) Tr.exit(tc, "processWSDLs");
   }


   /**
    * Process WSDL for web module.
    */
   protected void processWsdl(String wsdlFileName, ModuleFile mf, ODCNode webModuleNode)
   {
      // Reads a WSDL first as a file path and, failing that, as an entry of the module's JAR; then
      // adds a webService node per service, a webServiceOperation node per binding operation with
      // a non-empty SOAPAction, and, for web module owners, a uri node per port address with the
      // context root stripped, linked from the service node. Failures are warned about and stop
      // processing of this WSDL only.
      if (tc.isEntryEnabled()) Tr.entry(tc, "processWsdl", new Object[] {wsdlFileName, webModuleNode});

      WSDLReaderImpl reader = new WSDLReaderImpl();
      reader.setFeature("javax.wsdl.verbose", JAVAX_WSDL_VERBOSE);
      Definition definition = null;

      try
      {
         definition = reader.readWSDL(wsdlFileName);
      }
      catch (Throwable ex)
      {
         // The WSDL could not be read from the file; try the module's JAR below
         if (tc.isDebugEnabled()) Tr.debug(tc, "processWsdl: file not found at "+wsdlFileName+". Trying to locate JAR file.");
      }

      try
      {
         if (definition == null)
         {
            // fully qualify the name
            int idx = wsdlFileName.indexOf(".jar");

            // The entry name is what follows ".jar" and one more character: for
            // "/x/m.jar/META-INF/a.wsdl" the index of ".jar" is 4, plus 5 is 9, giving
            // "META-INF/a.wsdl". A path without ".jar" is not tried and the WSDL is skipped.
            if (idx < 0) return;

            idx += 5;
            String wsdlJarEntry = wsdlFileName.substring(idx);

            // Create the locator reflectively
            InputStream is = mf.getFile(wsdlJarEntry).getInputStream();
            LoadStrategy mLS = mf.getLoadStrategy();

            WSDLLocator locator = null;
            Class locatorClass = Class.forName("com.ibm.ws.webservices.client.ModuleWSDLLocator");
            Constructor locatorMethod = locatorClass.getConstructor( new Class[] {Class.forName("java.lang.String"),
                                                                                  Class.forName("java.io.InputStream"),
                                                                                  Class.forName("org.eclipse.jst.j2ee.commonarchivecore.internal.strategy.LoadStrategy")});
            Object[] consargs = new Object[] {wsdlJarEntry, is, mLS};
            locator = (WSDLLocator)(locatorMethod).newInstance(consargs);

            definition = reader.readWSDL(locator);
         }

         ServiceImpl serviceImpl = null;
         Port portElem = null;
         BindingOperation bOpElem = null;
         ExtensibilityElement extElem = null;
         String soapActionUri = null;
         ODCNode svcNode = null;
         Iterator svcItr = definition.getServices().values().iterator();
         while (svcItr.hasNext())
         {
            serviceImpl = (ServiceImpl) svcItr.next();

            // Create serviceImpl node
            if (tc.isDebugEnabled()) Tr.debug(tc, "processing webservice: "+serviceImpl.getQName().getLocalPart());
            // Service nodes are named by the local part of the service QName, under the owner
            // node.
            svcNode = targetTree.createNode(serviceImpl.getQName().getLocalPart(), odc.webService, webModuleNode);

            Iterator portItr = serviceImpl.getPorts().values().iterator();
            while (portItr.hasNext())
            {
               // Process operations in port
               portElem = (Port) portItr.next();
               Iterator bOpItr = portElem.getBinding().getBindingOperations().iterator();
               while (bOpItr.hasNext())
               {
                  bOpElem = (BindingOperation) bOpItr.next();
                  List extensibleElems = bOpElem.getExtensibilityElements();
                  Iterator extElemItr = extensibleElems.iterator();
                  while (extElemItr.hasNext())
                  {
                     extElem = (ExtensibilityElement) extElemItr.next();
                     // Only the first SOAPOperation with a non-empty action counts for each
                     // binding operation.
                     if (extElem instanceof SOAPOperation)
                     {
                        soapActionUri = ((SOAPOperation)extElem).getSoapActionURI();
                        if (soapActionUri != null && soapActionUri.length() > 0)
                        {
                           // Create webServiceOperation node and set
                           // SOAPAction property
                           targetTree.createNode(bOpElem.getName(), odc.webServiceOperation, svcNode).setProperty(odc.SOAPAction, soapActionUri);
                           break;
                        }
                     }
                  }
               }

               // If a uri is specified (location), then we may add a
               // reference to the uri parent object. This is only done
               // if the webModuleNode is of type webModule
               if ((webModuleNode.is(odc.webModule)))
               {
                  // Only owners of type webModule get uri nodes, and only the first SOAPAddress of
                  // each port is used.
                  Iterator extensions = portElem.getExtensibilityElements().iterator();
                  while (extensions.hasNext())
                  {
                     extElem = (ExtensibilityElement) extensions.next();

                     if (extElem instanceof SOAPAddress)
                     {
                        try
                        {
                           // extract the uri from the location
                           Class uriImpl = Class.forName("com.ibm.ws.webservices.engine.types.URI");
                           Object urlImpl = (uriImpl.getConstructor(new Class[] {String.class}))
                                                    .newInstance(new Object[] {((SOAPAddress)extElem).getLocationURI()});

                           String uriValue = (String)uriImpl.getMethod("getPath", (Class[]) null).invoke(urlImpl, (Object[]) null);

                           // strip off the context root
                           String contextRoot = (String)webModuleNode.getProperty(odc.webModuleContextRoot);
                           if (contextRoot == null)
                           {
                              // A web module without a context root aborts this WSDL through the
                              // outer catch; a malformed URI only warns and skips this port's
                              // address.
                              throw new ODCException("no context root for "+webModuleNode.getPath());
                           }
                           else if (uriValue.indexOf(contextRoot) == 0)
                           {
                              uriValue = uriValue.substring(contextRoot.length());
                           }

                           // and add it as a node
                           svcNode.addNode(targetTree.createNode(uriValue, odc.uri, webModuleNode));
                        }
                        catch (Exception ex)
                        {
                           if (ex instanceof URI.MalformedURIException)
                           {
                              Tr.warning(tc, "Invalid uri "+ ((SOAPAddress)extElem).getLocationURI()+" in module "+webModuleNode.getPath());
                           }
                           else
                           {
                              throw ex;
                           }
                        }

                        break;
                     }
                  }
               }
            }
         }
      }
      catch (Throwable ex)
      {
         TrUtil.warning(ex, this, "processWsdl", tc);
      }

      if (tc.isEntryEnabled()) Tr.exit(tc, "processWsdl", webModuleNode);
   }


   /**
    * Returns a list of the WSDL files associated with this module
    *
    * @return a List of WSDL file names
    */
   protected List getWsdls(EARFile earFile, Module module) throws Exception
   {
      // Lists absolute paths of a module's WSDL files from its web services descriptor, loaded
      // reflectively with the descriptor key for web or EJB modules. Errors while loading are
      // reported through FFDC and the paths found so far are returned; a missing constants class
      // throws.
      if (tc.isEntryEnabled()) Tr.entry(tc, "getWsdls", new Object[] {earFile, module});

      List ret = new LinkedList();
      ModuleFile mf = earFile.getModuleRef(module).getModuleFile();

      WebServices websvcs = null;
      String wsWebSrvKey = null;

      Class wsConstantsCl = Class.forName("com.ibm.ws.webservices.WSConstants");
      if (module.isWebModule())
      {
         // The web module key is read with getDeclaredField and the EJB key with getField; both
         // are static fields read with a null target.
         wsWebSrvKey = (String)(wsConstantsCl.getDeclaredField("WSKEY_WSWEBSERVER_XMLFILE")).get(null);
      }
      else
      {
         wsWebSrvKey = (String)(wsConstantsCl.getField("WSKEY_WSSERVER_XMLFILE")).get(null);
      }

      try
      {
         Class msgModels = Class.forName("com.ibm.wsspi.webservices.models.WSModels");
         websvcs = (WebServices) ((msgModels).getMethod("getWebServices",
                                                        new Class[] {LoadStrategy.class,
                                                                     String.class}))
                                                .invoke(null, new Object[] {mf.getLoadStrategy(), wsWebSrvKey});

         String wsdlFile=null;

         if (websvcs != null)
         {
            if ((websvcs.getWebServiceDescriptions() != null))
            {
               Iterator it = websvcs.getWebServiceDescriptions().iterator();
               while (it.hasNext())
               {
                  WebServiceDescription description = (WebServiceDescription) it.next();
                  wsdlFile = description.getWsdlFile();
                  if (tc.isDebugEnabled()) Tr.debug(tc, "wsdlFile="+wsdlFile);
                  // With a "\" separator the replacement must be written "\\\\" so replaceAll
                  // emits one backslash: "META-INF/wsdl/a.wsdl" becomes "META-INF\wsdl\a.wsdl".
                  // With "/" the replacement changes nothing.
                  if (SEP.equals("\\"))
                     wsdlFile = wsdlFile.replaceAll("/", "\\\\");
                  else
                     wsdlFile = wsdlFile.replaceAll("/", SEP);
                  // Each path is the module's absolute path, the separator and the converted
                  // relative WSDL path; processWsdl falls back to a JAR entry when such a path is
                  // not a readable file.
                  ret.add(mf.getAbsolutePath()+SEP+wsdlFile);
               }
            }//isWebServiceDescription
         }//Webservices
      }
      catch (Exception ex)
      {
         // Report under the name of whichever url pattern helper is available
         try
         {
            Class.forName("com.ibm.ws.websvcs.deploy.URLPatternHelper");
            FFDCFilter.processException(ex, "com.ibm.ws.websvcs.deploy.URLPatternHelper.getWebServicesUrlPatterns", "155");
         }
         catch (ClassNotFoundException e2)
         {
            FFDCFilter.processException(ex, "com.ibm.ws.webservices.deploy.PluginCfgHelper.getWebServicesUrlPatterns", "155");
         }
      }

      if (tc.isEntryEnabled()) Tr.exit(tc, "getWsdls", new Object[] {earFile, module});
      return ret;
   }

   /**
    * Returns the first proxy config whose deployed object name equals the module name; a null list
    * or no match gives null, meaning defaults apply.
    */
   protected DeployedObjectProxyConfig getProxyDeployment(EList ldeployedProxyConfigs, String deployedObjectName)
   {
      if (tc.isEntryEnabled()) Tr.entry(tc, "getProxyDeployment", new Object[] {ldeployedProxyConfigs, deployedObjectName});

      if (ldeployedProxyConfigs != null)
         for (int idProjConfig=0; idProjConfig<ldeployedProxyConfigs.size(); idProjConfig++)
      {
         DeployedObjectProxyConfig deployedObjProxy = (DeployedObjectProxyConfig) ldeployedProxyConfigs.get(idProjConfig);
         String dopName = deployedObjProxy.getDeployedObjectConfigName();

         if (dopName.equals(deployedObjectName))
         {
            if (tc.isEntryEnabled()) Tr.exit(tc, "getProxyDeployment", deployedObjProxy);
            return deployedObjProxy;
         }
      }

      if (tc.isEntryEnabled()) Tr.exit(tc, "getProxyDeployment", "null");
      return null;
   }


   //********************************************************************//
   // Protocol Channels                                                  //
   //********************************************************************//

   /**
    * Add a default protocol channel chain to the specified parent node.
    */
   protected void addDefaultChannelChain(ODCNode ownerNode, boolean secure) throws Exception
   {
      addDefaultChannelChain(ownerNode, secure, false);
   }

   /**
    * Add a default protocol channel chain to the specified parent node.
    */
   protected void addDefaultChannelChain(ODCNode ownerNode, boolean secure, boolean prune) throws Exception
   {
      // Add a HTTP(S) channel chain
      String protocol = secure ? "https" : "http";
      // Builds chain "http" with channels http and tcp, or chain "https" with http, ssl and tcp,
      // each channel naming its factory class; prune is passed through to every createNode call.
      ODCNode chainNode = targetTree.createNode(protocol, odc.channelChain, ownerNode, prune);

      // Add HTTP channel
      ODCNode channelNode = targetTree.createNode("http", odc.channel, chainNode, prune);
      channelNode.setProperty(odc.channelFactoryClass, "com.ibm.ws.http.channel.outbound.impl.HttpOutboundChannelFactory");

      if (secure)
      {
         // Add SSL channel
         channelNode = targetTree.createNode("ssl", odc.channel, chainNode, prune);
         channelNode.setProperty(odc.channelFactoryClass, "com.ibm.ws.ssl.channel.impl.SSLChannelFactory");
      }

      // Add TCP channel
      channelNode = targetTree.createNode("tcp", odc.channel, chainNode, prune);
      channelNode.setProperty(odc.channelFactoryClass, "com.ibm.ws.tcp.channel.impl.TCPChannelFactory");
   }

   /**
    * Shortcut for adding a URI to the specified NodeOwner.
    */
   protected String addURI(ODCNode ownerNode, String uri) throws ODCException
   {
      if (!uri.startsWith("*") && !uri.startsWith("/")) uri = "/" + uri;
      targetTree.createNode(uri, odc.uri, ownerNode);
      return uri;
   }

   //********************************************************************//
   // WSDL                                                               //
   //********************************************************************//

   protected List getWebServicesUrlPatterns(EARFile earFile, List wsRefs, Module mod)
             throws Exception
   {
      // Prefers the newer URL pattern helper and falls back to the older plugin config helper; if
      // neither class exists the ClassNotFoundException propagates. Both are called as static
      // methods with the EAR, the reference list and the module.
      if (tc.isEntryEnabled()) Tr.entry(tc, "getWebServicesUrlPatterns", new Object[] {earFile, mod});

      List ret = new ArrayList();
      Class helperClazz = null;

      try
      {
         helperClazz = Class.forName("com.ibm.ws.websvcs.deploy.URLPatternHelper");
      }
      catch (ClassNotFoundException ex)
      {
         if (tc.isDebugEnabled()) Tr.debug(tc, "unable to find class: com.ibm.ws.websvcs.deploy.URLPatternHelper\n"+ex.getMessage());
         helperClazz = Class.forName("com.ibm.ws.webservices.deploy.PluginCfgHelper");
      }

      Method webServicesUrlPatterns = helperClazz.getMethod("getWebServicesUrlPatterns", new Class[] {EARFile.class, List.class, Module.class});

      ret = (List) webServicesUrlPatterns.invoke(null, new Object[] { earFile, wsRefs, mod });

      if (tc.isEntryEnabled()) Tr.exit(tc, "getWebServicesUrlPatterns");
      return ret;
   }

   //********************************************************************//
   // EJB processing                                                     //
   //********************************************************************//

   protected String  getRouterModuleName(EARFile earFile, EjbModule ejbModule)
             throws Exception
   {
      // Asks the plugin config helper, reflectively, for the web module that routes this EJB
      // module's web services; a null name means there is none.
      if (tc.isEntryEnabled()) Tr.entry(tc, "getRouterModuleName", new Object[] {earFile, ejbModule});

      // Prepare method call
      Class helperClazz = Class.forName("com.ibm.ws.webservices.deploy.PluginCfgHelper");
      Method getRouterModuleName= helperClazz.getMethod("getRouterModuleName", new Class[] {EARFile.class, EjbModule.class});

      String ret = (String) getRouterModuleName.invoke(null, new Object[] {earFile, ejbModule});

      if (tc.isEntryEnabled()) Tr.exit(tc, "getRouterModuleName", ret);
      return ret;
   }

   /**
    * First ApplicationServer among the server's components, or null.
    */
   protected ApplicationServer getAppServer(Server serverConfig) throws Exception
   {
      if (tc.isEntryEnabled()) Tr.entry(tc, "getAppServer", serverConfig);

      EList serverComponentList = serverConfig.getComponents();

      ApplicationServer apServerConfig = null;

      for (Iterator it = serverComponentList.iterator(); it.hasNext(); )
      {
         Object next = it.next();

         if (next instanceof ApplicationServer)
         {
            apServerConfig = (ApplicationServer) next;
            break;
         }
      }

      if (tc.isEntryEnabled()) Tr.exit(tc, "getAppServer", apServerConfig != null ? apServerConfig : "null");

      return apServerConfig;
   }

    //-------------------------------------------------
    // TreeBuilder
    //

    /**
     * Records one pending application change. The change values are 0 added, 1 deleted and 2
     * modified, matching the repository change types as this class uses them.
     * Change codes as rendered by toString: 0 added, 1 deleted, 2 modified. Any other value prints
     * as unknown.
     */
    protected class AppChange {
        /**
         * Name of the application as used for its tree node, and the repository change type.
         */
        public final String appName;
        public final int change;
        public AppChange( String appName, int change ) {
            this.appName = appName;
            this.change = change;
        }
        /**
         * Equal when both the name and the change type match; the cast throws for objects of other
         * types.
         */
        public boolean equals( Object o ) {
            AppChange c = (AppChange)o;
            return appName.equals( c.appName ) && change == c.change;
        }
        public String toString() {
            switch ( change ) {
                case ConfigChangeNotifier.ADDED: {
                    return "app doc added for app " + appName;
                }
                case ConfigChangeNotifier.DELETED: {
                    return "app doc deleted for app " + appName;
                }
                case ConfigChangeNotifier.MODIFIED: {
                    return "app doc modified for app " + appName;
                }
                default: {
                    return "unknown change to application " + appName;
                }
            }
        }
    }
    
	/**
	 * First WebContainer among the application server's components, or null.
	 */
	protected WebContainer getWebContainer( ApplicationServer server ) throws Exception {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getWebContainer", server );
		
		Iterator iter = server.getComponents().iterator();
		while ( iter.hasNext() ) {
			Object obj = iter.next();
			if ( obj instanceof WebContainer ) {
				if ( tc.isEntryEnabled() ) Tr.exit( tc, "getWebContainer", obj );
				return (WebContainer)obj;
			}
		}
		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getWebContainer", "null" );
		return null;
	}
    
    /**
     * Resolves a node under my cell.
     */
    protected ODCNode getNodeNode( String nodeName, boolean force ) {
        return getNodeNode( odcMyCell, nodeName, force );
    }

	/**
	 * Returns the existing node, reading it when absent. Before initialization my own node is
	 * re-read even when present; failures are warned about and return null.
	 */
	protected ODCNode getNodeNode( ODCNode parent, String nodeName, boolean force ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getNodeNode", new Object[]{ parent, nodeName, Boolean.valueOf( force ) } );

		ODCNode nodeNode = null;
		try {
			nodeNode = parent.getNode( odc.node, nodeName );
			if ( nodeNode == null ) {
				nodeNode = readNode( parent, nodeName, force );
			} else if ( !initialized && nodeNode.isOnMyNode() ) {
				nodeNode = readNode( parent, nodeName, force ); // refresh
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "getNodeNode", tc );
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getNodeNode", nodeNode );
		return nodeNode;
	}

	/**
	 * Reads the node first if needed; a null node gives a null server.
	 */
	protected ODCNode getServerNode( String nodeName, String serverName, boolean force ) {
		ODCNode nodeNode = getNodeNode( nodeName, force );

		return getServerNode( nodeNode, serverName, force );
	}

	/**
	 * Same pattern as getNodeNode: the existing server node is returned, a missing one is read
	 * with force as autoServer, and my own server is re-read before initialization.
	 */
	protected ODCNode getServerNode( ODCNode nodeParent, String serverName, boolean force ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getServerNode", new Object[]{ nodeParent, serverName, Boolean.valueOf( force ) } );
		ODCNode serverNode = null;
		try {
			if ( nodeParent != null ) {
				serverNode = nodeParent.getNode( odc.server, serverName );
				if ( serverNode == null ) {
					serverNode = readServer( odcMyCell, nodeParent, serverName, force );
				} else if ( !initialized && serverNode.isOnMyServer() ) {
					serverNode = readServer( odcMyCell, nodeParent, serverName, force ); // refresh
				}
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "getServerNode", tc );
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getServerNode", serverNode );
		return serverNode;
	}

	/**
	 * Existing cluster under the parent, or readCluster for a missing one; null when the parent is
	 * null or reading fails.
	 */
	protected ODCNode getClusterNode( ODCNode parent, String name ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getClusterNode", new Object[]{ parent, name } );

		ODCNode nodeNode = null;
		try {
			if ( parent != null ) {
				nodeNode = parent.getNode( odc.cluster, name );
				if ( nodeNode == null ) {
					nodeNode = readCluster( parent, name );
				}
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "getClusterNode", tc );
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getClusterNode", nodeNode );
		return nodeNode;
	}

	/**
	 * Excluded names return null without any lookup; otherwise the group node under my cell,
	 * reading it when missing, which creates an empty group for unknown names.
	 */
	protected ODCNode getVHostGroupNode( String name ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getVhostGroupNode", name );
		if ( vhostExcludes.contains( name ) ) {
			if ( tc.isEntryEnabled() ) Tr.exit( tc, "getVhostGroupNode", "excluded" );
			return null;
		}
		ODCNode ret = null;
		try {
			ret = odcMyCell.getNode( odc.vhostGroup, name );
			if ( ret == null ) {
				ret = readVirtualHostGroup( odcMyCell, name );
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "getVHostGroupNode", tc );
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getVhostGroupNode", ret );
		return ret;
	}

	/**
	 * Returns the cached node, or creates it, records it in appsRead before reading so the entry
	 * exists during the read, and reads the application from the repository. A thrown failure
	 * drops the cache entry so a later call tries again.
	 */
	protected ODCNode obtainAppNode( String appName ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "obtainAppNode", appName );

		ODCNode ret = null;
		ret = (ODCNode)appsRead.get( appName );
		if ( ret == null ) {
			try {
				ret = targetTree.createNode( appName, odc.application, odcMyCell );
				if ( ret != null ) {
					appsRead.put( appName, ret );
				}
				readApplication( odcMyCell, appName );
			} catch ( Throwable t ) {
				TrUtil.warning( t, this, "obtainAppNode:" + appName, tc );
				appsRead.remove( appName );
			}
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "obtainAppNode", ret );
		return ret;
	}
    
    /**
     * Same as the single-name form, but reads from a deployment and EAR the caller already holds;
     * stateChanged uses it with the runtime's EAR on STARTING, and the EAR is not closed here.
     */
    protected ODCNode obtainAppNode( String appName, ApplicationDeployment dep, Application app, String earName, EARFile earFile ) {
        if ( tc.isEntryEnabled() ) Tr.entry( tc, "obtainAppNode", new Object[] { appName, dep, app, earName, earFile } );
        
        ODCNode ret = null;
        ret = (ODCNode)appsRead.get( appName );
        if ( ret == null ) {
            try {
                ret = targetTree.createNode( appName, odc.application, odcMyCell );
                if ( ret != null ) {
                    appsRead.put( appName, ret );
                }
                readApplication( odcMyCell, appName, dep, app, earName, earFile );
            } catch( Throwable t ) {
                TrUtil.warning( t, this, "obtainAppNode:" + appName, tc );
                appsRead.remove( appName );
            }
        }
        
        if ( tc.isEntryEnabled() ) Tr.exit( tc, "obtainAppNode", ret );
        return ret;
    }

	/**
	 * Removes the application node of my cell and its appsRead entry; a null name does nothing and
	 * failures are warned about.
	 */
	protected void removeAppNode( String appname ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "removeAppNode", appname );
		if ( appname == null ) {
			if ( tc.isEntryEnabled() ) Tr.exit( tc, "removeAppNode - null" );
			return;
		}
		try {
			appsRead.remove( appname );
			ODCNode node = odcMyCell.getNode( odc.application, appname );
			appsRead.remove( appname );
			if ( node != null ) {
				node.remove();
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "removeAppNode", tc );
		}
		if ( tc.isEntryEnabled() ) Tr.exit( tc, "removeAppNode" );
	}

	/**
	 * Existing cluster under my cell, or readCluster when missing.
	 */
	protected ODCNode getClusterNode( String name ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getClusterNode", name );
		ODCNode clusterNode = null;
		try {
			clusterNode = odcMyCell.getNode( odc.cluster, name );
			if ( clusterNode == null ) {
				clusterNode = readCluster( odcMyCell, name );
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "getClusterNode", tc );
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getClusterNode", clusterNode );
		return clusterNode;
	}

	/**
	 * Creates or reuses the "<node>:<server>" cluster under my cell as a single-server, not-real
	 * cluster, reads the server with force if needed, copies its serverType and links it. Failures
	 * are warned about and whatever node was made is returned.
	 */
	protected ODCNode getFakeClusterNode( String nodeName, String serverName ) {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "getFakeClusterNode", new Object[]{ nodeName, serverName } );
		ODCNode clusterNode = null;
		String clusterName = nodeName + ":" + serverName;
		try {
			clusterNode = targetTree.createNode( clusterName, odc.cluster, odcMyCell );
			clusterNode.setProperty( odc.clusterType, "single-server" );
			clusterNode.setBooleanProperty( odc.clusterIsReal, false );
			ODCNode serverNode = getServerNode( nodeName, serverName, true );
			if ( serverNode != null ) {
				ODCPropertyDescriptor pdn = clusterNode.getType().getPropertyDescriptor( "serverType" );
				if ( pdn != null ) {
					clusterNode.setProperty( pdn, serverNode.getProperty( odc.serverType ) );
				}
				clusterNode.addNode( serverNode );
			}
		} catch ( Throwable t ) {
			TrUtil.warning( t, this, "getFakeClusterNode", tc );
		}
		if ( tc.isEntryEnabled() ) Tr.exit( tc, "getFakeClusterNode", clusterNode );
		return clusterNode;
	}
	//-------------------------------------------------------------------------
	// propertyChange
	//
	public void propertyChange( PropertyChangeEvent pce ) {
		// The new value must be a String state; it drives setMyServerState.
		String state = (String)pce.getNewValue();
		if ( tc.isDebugEnabled() ) Tr.debug( tc, "propertyChange server state: " + state );
		setMyServerState( state );
	}

	//--------------------------------------------------------
	// configChanged
	public void configChanged( ConfigRepositoryEvent rcre ) {
		// Applies one repository change event in a transaction. On failure the transaction is
		// rolled back and refresh runs, which only marks my server STARTED with its up weight and
		// reachable, unless this is a standby deployment manager; the tree itself is not rebuilt.
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "configChanged", rcre );

		synchronized ( targetTree ) {
			targetTree.beginTransaction( "TreeBuilder.configChanged" );
			try {
				handleConfigChange( rcre );
				targetTree.commitTransaction();
			} catch ( Throwable t ) {
			    TrUtil.warning( t, this, "TreeBuilder.configChanged", tc );
				// roll back the failed transaction
				targetTree.rollbackTransaction();
				// then rebuild the tree
				if ( tc.isEntryEnabled() ) Tr.debug( tc, "Fail to handle ConfigChange - starting to rebuild TargetTree" );
				try {
					refresh();
				} catch ( Exception e ) {
                    FFDCFilter.processException( e, "TreeBuilder.configChanged", "2473" );
				}
			}
		}
		if ( tc.isEntryEnabled() ) Tr.exit( tc, "configChanged" );
	}

	public void handleConfigChange( ConfigRepositoryEvent rcre ) throws Exception {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "handleConfigChange", rcre );
		// Handles each changed document of the event in order, skipping any non-delete that a
		// later delete of the same URI overrides; application changes are only collected in params
		// and applied afterwards by doConfigChangePostProcessing, which a proxy skips.
		ConfigChangeNotifier[] changes = rcre.getChanges();

		// dump all the changes to trace
		if ( tc.isEntryEnabled() ) {
			for ( int i = 0; i < changes.length; i++ ) {
				Tr.debug( tc, "\n" +
				        "i=" + i + " " +
				        "type=" + changes[ i ].getChangeType() + " " +
				        "uri=" + changes[ i ].getUri() );
			}
		}

		List l = new ArrayList();
		HashMap params = new HashMap();
		params.put( "app_changes", l );
		params.put( "servicepolicy_update_reqd", Boolean.FALSE );
		params.put( "nodegroup_update_reqd", Boolean.FALSE );

		// For the sequence MODIFIED a, DELETED a only the delete is handled; for DELETED a, ADDED
		// a both are.
		for ( int i = 0; i < changes.length; i++ ) {
			ConfigChangeNotifier ccn = changes[ i ];
			if ( tc.isDebugEnabled() ) Tr.debug( tc, "change=" + ccn );
			// if a change other than a delete is followed by a delete of the
			// same document in this transaction, ignore the earlier change
			if ( ccn.getChangeType() != ConfigChangeNotifier.DELETED &&
			        deletedLater( ccn.getUri(), i + 1, changes ) ) { // start at next event
				if ( tc.isDebugEnabled() ) Tr.debug( tc, "ignore this event because this document was deleted later in the same transaction" );
				continue;
			}
			handleDocChange( ccn, params );
		}
		// post-processing is skipped on proxies
		if (!Util.isProxy()) {
			doConfigChangePostProcessing( odcMyCell, params );
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "handleConfigChange" );
	}

	/**
	 * True when a DELETED change for exactly this URI appears at or after startIndex.
	 */
	protected boolean deletedLater( String uri, int startIndex, ConfigChangeNotifier[] changes ) {
		for ( int i = startIndex; i < changes.length; i++ ) {
			ConfigChangeNotifier ccn = changes[ i ];
			if ( ( ccn.getChangeType() == ConfigChangeNotifier.DELETED )
			        && ( ccn.getUri().equals( uri ) ) ) {
				return true;
			}
		}
		return false;
	}

	protected void handleDocChange( ConfigChangeNotifier ccn, HashMap params ) throws Exception {
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "handleDocChange", ccn );
		// Repeated slashes are collapsed and one leading slash dropped: "//cells//c1/cell.xml"
		// becomes "cells/c1/cell.xml".
		String uri = ccn.getUri().replaceAll( "//+", "/" );
		if ( uri.startsWith( "/" ) ) uri = uri.substring( 1 );
		if ( tc.isDebugEnabled() ) Tr.debug( tc, "change uri: " + uri );

        // proxies other than a DMZ ODR do not process document changes here
		if (!Util.isProxy() || Util.isDMZOdr()) {
		    
		
		// Checks run in this order and the first match wins: cell.xml, cluster.xml, node.xml under
		// a nodes directory, server.xml under my cell's nodes directory, serverindex.xml,
		// virtualhosts.xml, then anything under the applications directory.
		if ( uri.endsWith( "/cell.xml" ) ) {
			handleCellChange( uri, ccn.getChangeType() );
		} else if ( uri.endsWith( "/cluster.xml" ) ) {
			handleClusterChange( uri, ccn.getChangeType() );
		} else if ( uri.endsWith( "/node.xml" ) && uri.indexOf( "/nodes/" ) != -1 ) {
			handleNodeChange( uri, ccn.getChangeType() );
		} else if ( uri.startsWith( nodesDir ) && uri.endsWith( "/server.xml" ) ) {
			handleServerChange( uri, ccn.getChangeType() );
		} else if ( uri.endsWith( "/serverindex.xml" ) ) {
			handleServerIndexChange( uri, ccn.getChangeType() );
		} else if ( uri.endsWith( "/virtualhosts.xml" ) ) {
			// Any virtualhosts.xml change re-reads every virtual host group of my cell.
			readVirtualHostGroups( odcMyCell );
		} else if ( uri.startsWith( applicationsDir ) ) {
			List l = (List)params.get( "app_changes" );
			String appname = null;
            String fileSep = "/";
            // Application URIs are split on "/"; for
            // "cells/c1/applications/shop.ear/deployments/shop/deployment.xml", part 3 is
            // "shop.ear", part 4 "deployments" and part 5 "shop".
            String[] uriParts = uri.split(fileSep);
			String appdirName = uriParts[3];
			if (EditionHelper.isEditionSupportEnabled()) {
				// The edition metadata document queues the change type for every edition of the
				// application that has been read or, when this process owns the configuration, for
				// all of them; a delete of the document is ignored.
				if (uri.endsWith("ibm-edition-metadata.props")) {
					int changeType = ccn.getChangeType();
					if (changeType == ConfigChangeNotifier.DELETED) {
						// ignore the delete of the edition metadata
						return;
					}
					// Drops the ".ear" suffix: "shop.ear" gives "shop".
					EditionInfo[] info = EditionHelper.getApplicationEditions(appdirName.substring(0, appdirName.length() - 4));
					for (int i = 0; i < info.length; i++) {
						String editionAppName = EditionHelper.getCompositeName(info[i].getAppName(), info[i].getEdition());
						// Editions never read are skipped unless this process owns the
						// configuration.
						if (ownsConfig || appsRead.get(editionAppName) != null) {
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "change to application " + editionAppName);
							}
							boolean alreadyFlagged = false;
							// see if there is an entry for this app already
							for (int j = 0; j < l.size(); j++) {
								AppChange ac = (AppChange)l.get(j);
								if (editionAppName.equals(ac.appName)) {
									if (changeType == ac.change) {
										alreadyFlagged = true;
										if (tc.isDebugEnabled()) {
											Tr.debug(tc, "event already exists: " + ac);
										}
										break;
									}
								}
							}
							if (!alreadyFlagged) {
								AppChange newAc = new AppChange(editionAppName, changeType);
								l.add(newAc);
								if (tc.isDebugEnabled()) {
									Tr.debug(tc, "new event: " + newAc);
								}
							}
						} else if (tc.isDebugEnabled()) {
							Tr.debug(tc, "edition '" + editionAppName + "' not read; ignoring app change");
						}
					}
					return;
				}
				String deltaDirName = applicationsDir + appdirName + fileSep + "deltas" + fileSep;
				// Files under the application's deltas directory never queue a change.
				if (uri.indexOf(deltaDirName) != -1) {
					// ignore changes to delta files
					return;
				}
				// A changed "cells/c1/applications/shop.ear/shop.ear" gives "shop"; other files
				// take part 5, the edition directory name under deployments.
				if (uri.endsWith(".ear")) {
					// for an .ear file the app name is at index 4, without its extension
					appname = uri.split(fileSep)[4];
					appname = appname.substring(0, appname.length() - 4);
				} else {
					appname = uri.split(fileSep)[5];
				}
			} else {
				// Without editions the application name is the archive directory name minus
				// ".ear".
				appname = appdirName.substring( 0, appdirName.length() - 4 );
			}

			int changeType = ccn.getChangeType();
			if ( tc.isDebugEnabled() ) Tr.debug( tc, "change to application " + appname );
			// Only the deletion of deployment.xml removes an application; deleting any other
			// document of it is ignored.
			if ( changeType == ConfigChangeNotifier.DELETED &&
			        !uriParts[uriParts.length -1].equals( "deployment.xml" )) {
				if ( tc.isDebugEnabled() ) Tr.debug( tc, "ignoring delete of " + uri );
				return;
			}

			// A process that does not own the configuration only follows applications it has read.
			if ( !( ownsConfig || appsRead.get( appname ) != null ) ) {
				if ( tc.isDebugEnabled() ) Tr.debug( tc, "application '" + appname + "' not read; ignoring app change" );
				return;
			}

			// see if there is an entry for this app already
			boolean alreadyFlagged = false;
			// One entry per name and change type: a second MODIFIED of "shop" is dropped, while
			// ADDED and MODIFIED of "shop" are both kept and each reads the application.
			for ( int j = 0; j < l.size(); j++ ) {
				AppChange ac = (AppChange)l.get( j );
				if ( appname.equals( ac.appName ) ) {
					if ( changeType == ac.change ) {
						alreadyFlagged = true;
						if ( tc.isDebugEnabled() ) Tr.debug( tc, "event already exists: " + ac );
						break;
					}
				}
			}
			if ( !alreadyFlagged ) {
				AppChange newAc = new AppChange( appname, changeType );
				l.add( newAc );
				if ( tc.isDebugEnabled() ) Tr.debug( tc, "new event: " + newAc );
			}
		} else {
			if ( tc.isDebugEnabled() ) {
				Tr.debug( tc, "Could not process " + ccn );
			}
		}
		}
	}

	/**
	 * ADDED and MODIFIED both re-read the whole application; DELETED removes its node through
	 * handleAppNodeDeletion; other codes are ignored. Entries run in the order they were
	 * collected.
	 */
	protected void doConfigChangePostProcessing( ODCNode cell, HashMap params ) throws Exception {
		if ( tc.isDebugEnabled() ) Tr.debug( tc, "doConfigChangePostProcessing: processing application changes" );
		List l = (List)params.get( "app_changes" );
		// apply the collected application changes
		for ( Iterator i = l.iterator(); i.hasNext(); ) {
			AppChange ac = (AppChange)i.next();
			if ( tc.isDebugEnabled() ) Tr.debug( tc, "appchange:" + ac );

			switch ( ac.change ) {
				case ConfigChangeNotifier.ADDED: {
					readApplication( cell, ac.appName );
					break;
				}
				case ConfigChangeNotifier.MODIFIED: {
					readApplication( cell, ac.appName );
					break;
				}
				case ConfigChangeNotifier.DELETED: {
					ODCNode n = cell.getNode( odc.application, ac.appName );
					if ( n != null ) {
						handleAppNodeDeletion( n );
					}
					break;
				}
			}
		}
	}

	//-------------------------------------------------------------------
	// handleCellChange
	//
	protected void handleCellChange( String uri, int changeType ) throws Exception {
		// The cell name is part 1 of a uri beginning "cells". An added cell.xml reads the entire
		// cell, a modified one only re-applies cell.xml, and a delete is ignored; an unknown
		// change type throws, which makes configChanged roll back.
		if ( tc.isDebugEnabled() ) {
			Tr.debug( tc, "handleCellChange", new Object[]{ uri, Integer.valueOf( changeType ) } );
		}

		// extract the cell name
		String[] parts = uri.split( "/" );
		String cell = null;
		if ( parts.length > 1 && parts[ 0 ].equalsIgnoreCase( "cells" ) ) {
			cell = parts[ 1 ];
		}
		if ( tc.isDebugEnabled() ) Tr.debug( tc, "cellName=" + cell );
		if ( cell == null ) {
			return;
		}

		switch ( changeType ) {
			case ConfigChangeNotifier.ADDED: {
				// recreate the cell in the tree
				readCell( targetTree.getRoot(), cell );
				break;
			}
			case ConfigChangeNotifier.DELETED: {
				// don't do anything if cell.xml is deleted
				break;
			}
			case ConfigChangeNotifier.MODIFIED: {
				ODCNode cellNode = targetTree.getRoot().getNode( odc.cell, cell );

				if ( tc.isDebugEnabled() ) Tr.debug( tc, "cell=" + cellNode );
				// reread cell.xml
				if ( cellNode != null ) {
					readCellXml( cellNode );
				}
				break;
			}
			default: {
				throw new IllegalStateException( "unknown change type: " + changeType );
			}
		}

		if ( tc.isDebugEnabled() ) Tr.debug( tc, "handleCellChange complete" );
	}

	//-------------------------------------------------------------------
	// handleServerChange
	//
	protected void handleServerChange( String uri, int changeType ) throws Exception {
		// Names are taken counting back from the end: "cells/c1/nodes/n1/servers/s1/server.xml"
		// gives cell c1, node n1 and server s1; a path without cells, nodes and servers in those
		// positions is ignored.
		if ( tc.isEntryEnabled() ) Tr.entry( tc, "handleServerChange", new Object[]{ uri, Integer.valueOf( changeType ) } );

		// extract the cell, node and server names
		String[] parts = uri.split( "/" );
		String cell = null;
		String node = null;
		String server = null;
		if ( parts.length > 6 && parts[ parts.length - 7 ].equalsIgnoreCase( "cells" ) && parts[ parts.length - 5 ].equalsIgnoreCase( "nodes" ) && parts[ parts.length - 3 ].equalsIgnoreCase( "servers" ) ) {
			cell = parts[ parts.length - 6 ];
			node = parts[ parts.length - 4 ];
			server = parts[ parts.length - 2 ];
		}
		if ( cell == null ) {
			if ( tc.isEntryEnabled() ) Tr.exit( tc, "handleServerChange: cellName is ", cell );
			return;
		}
		if ( node == null ) {
			if ( tc.isEntryEnabled() ) Tr.exit( tc, "handleServerChange: nodeName is ", node );
			return;
		}
		if ( server == null ) {
			if ( tc.isEntryEnabled() ) Tr.exit( tc, "handleServerChange: serverName is ", server );
			return;
		}
		// A server this process would not read at build time is ignored here too.
		if ( !shouldReadServer( cell, node, server ) ) {
			if ( tc.isEntryEnabled() ) Tr.exit( tc, "handleServerChange", "ignore change" );
			return;
		}

		// look up the existing tree nodes without creating them
		ODCNode cellNode = targetTree.getRoot().getNode( odc.cell, cell );
		// Existing nodes are only looked up; nothing is created before the change type is known.
		ODCNode nodeNode = null;
        if ( cellNode != null ) {
            nodeNode = cellNode.getNode( odc.node, node );
        }
		ODCNode serverNode = null;
		if ( nodeNode != null ) {
			serverNode = nodeNode.getNode( odc.server, server );
		}


		if ( tc.isDebugEnabled() ) {
			Tr.debug( tc, "cell=" + cellNode + ", node=" + nodeNode + ", server=" + serverNode );
		}

		switch ( changeType ) {
			case ConfigChangeNotifier.DELETED: {
				// Removal unlinks the server from its node and deletes its single-server
				// "<node>:<server>" cluster if there is one; membership in a real cluster is left
				// to cluster.xml changes.
				if ( serverNode != null ) {
					nodeNode.removeNode( serverNode );
				}

				// make sure there's no single server fake cluster entry
				if ( cellNode != null && nodeNode != null && serverNode != null ) {
					String clusterName = nodeNode.getName() + ":" + serverNode.getName();
					ODCNode clusterEntry = cellNode.getChild( odc.cluster, clusterName );
					if ( tc.isDebugEnabled() ) Tr.debug( tc, "handleServerChange: clusterEntry=" + clusterEntry + " for clusterName=" + clusterName );
					if ( clusterEntry != null ) {
						cellNode.removeNode( clusterEntry );
					}
				}
				break;
			}
			case ConfigChangeNotifier.ADDED:
			case ConfigChangeNotifier.MODIFIED: {
				// Re-reads from the highest level missing in the tree: the whole cell, the node
				// with its servers, or just the server, which then places itself in a cluster
				// because autoServer is false.
				if ( cellNode == null ) {
					if ( tc.isDebugEnabled() ) {
						Tr.debug( tc, "Server change: Cell does not exist for the server: " + uri + ". Loading cell, node and server" );
					}
					readCell( targetTree.getRoot(), cell );
				} else if ( nodeNode == null ) {
					if ( tc.isDebugEnabled() ) {
						Tr.debug( tc, "Server change: Node does not exist for the server: " + uri + ". Loading node and server" );
					}
					nodeNode = readNode( cellNode, node, false );
				} else {
					serverNode = readServer( cellNode, nodeNode, server, false );
				}
				break;
			}
			default: {
				throw new IllegalStateException( "unknown change type: " + changeType );
			}
		}

		if ( tc.isEntryEnabled() ) Tr.exit( tc, "handleServerChange" );
	}

    /**
     * This class creates the runtime ODC tree, from the static model of the
     * Deployment Manager configuration. The class is responsible for populating the tree with nodes, and setting
     * the node properties. The class is also responsible for updating the tree if modifications are detected in
     * the configuration model.
     */

    /**
     * handleServerIndexChange is called when a serverindex.xml document has changed. On a mod
     * operation, the serverindex.xml document is read, and the transports of the servers already
     * known in the ODCTree are updated.
     * <p/>
     */
    protected void handleServerIndexChange(String uri, int changeType) throws Exception {
        // Only a modification for a node already in the tree is handled: each serverindex entry
        // whose server node exists gets its transports reconciled against the expanded node host
        // name, or the node name when none is set. Entries for servers not yet in the tree are
        // left to the server.xml change.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "handleServerIndexChange", new Object[] { uri, Integer.valueOf(changeType) });

        // Parse the URI
        String[] parts = uri.split("/");
        String cellName = null, nodeName = null;
        // Example: cells/jlbgcell01/nodes/jlbgnode01/serverindex.xml
        if (parts.length > 4 && parts[0].equalsIgnoreCase("cells")
            && parts[2].equalsIgnoreCase("nodes")) {
            cellName = parts[1];
            nodeName = parts[3];
        }

        if (tc.isDebugEnabled())
            Tr.debug(tc, "handling cell=" + cellName + " node=" + nodeName);

        if (cellName == null || nodeName == null) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "null cell=" + cellName + " node=" + nodeName);
            return;
        }
        if (!shouldReadNode(cellName, nodeName)) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "Not reading cell=" + cellName + " node=" + nodeName);
            return;
        }

        ODCNode targetRoot = targetTree.getRoot();
        ODCNode cellNode = targetRoot != null ? targetRoot.getNode(odc.cell, cellName) : null;
        ODCNode nodeNode = cellNode != null ? cellNode.getNode(odc.node, nodeName) : null;

        // change type 2: modified
        if (nodeNode != null && changeType == ConfigChangeNotifier.MODIFIED) {
            // Load ODC repository
            Repository repo = getRepository(cellNode.getName(),
                            nodeNode.getName(),
                            myServerName);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Repository=" + repo);
            // The node's serverindex.xml is read fresh from the repository, not through
            // getServerIndex or its cache.
            ServerIndex serverIndex = (ServerIndex)repo.getConfigRoot().getResource(ConfigRoot.NODE, "serverindex.xml")
                            .getContents().get(0);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "ServerIndex=" + serverIndex);

            // Variables of the node's config root are set before the host name is expanded.
            varMgr.setVariableMap(repo.getConfigRoot(), 1);
            String hostName = expandVariable(serverIndex.getHostName());
            EList serverList = serverIndex.getServerEntries();
            Iterator iter = serverList.iterator();
            while (iter.hasNext()) {
                ServerEntry serverEntry = (ServerEntry)iter.next();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "server entry for " + serverEntry);
                ODCNode server = nodeNode.getChild(odc.server, serverEntry.getServerName());
                if (server != null)
                    updateTransports(serverEntry, server, hostName != null ? hostName : nodeNode.getName());
                else if (tc.isDebugEnabled())
                    Tr.debug(tc, "Serverentry=" + serverEntry + " being added to config");
            }
        } else
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Not processing change - node: " + nodeNode + " changeType: " + changeType);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "handleServerIndexChange");
    }

    /**
     * handleClusterChange is called when a cluster.xml document has changed. The update may be an add,
     * delete, or mod operation. In the case of a mod operation, the cluster.xml document is read, and the new
     * definition of the cluster is applied to the ODCTree.
     * <p/>
     */
    protected void handleClusterChange(String uri, int changeType) throws Exception {
        // Cell and cluster names are parts 1 and 3, as in "cells/c1/clusters/HR/cluster.xml". For
        // anything but a delete, the new cluster.xml is loaded through the repository and the
        // change is dropped if it cannot be loaded. A node group named by the cluster is found or
        // created under the cell and linked to added clusters, and to modified ones whose type is
        // "static".
        if (tc.isEntryEnabled())
            Tr.entry(tc, "handleClusterChange", new Object[] { uri, Integer.valueOf(changeType) });

        // Parse the URI
        String[] parts = uri.split("/");
        String cellName = null, clusterName = null;
        // Example: cells/jlbgcell01/clusters/HRClust/cluster.xml
        if (parts.length > 3 && parts[0].equalsIgnoreCase("cells")
            && parts[2].equalsIgnoreCase("clusters")) {
            cellName = parts[1];
            clusterName = parts[3];
        }

        if (cellName == null) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "handleClusterChange: cellName is ", cellName);
            return;
        }
        if (clusterName == null) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "handleClusterChange: clusterName is ", clusterName);
            return;
        }

        // Retrieve the odcNode for the current cell
        ODCNode cellNode = targetTree.getRoot().getNode(odc.cell, cellName);
        ODCNode odcCluster = cellNode != null ? cellNode.getNode(odc.cluster, clusterName) : null;
        if (tc.isDebugEnabled())
            Tr.debug(tc, "cell=" + cellNode + ", cluster=" + odcCluster);
        // Retrieve the nodeGroup associated with the cluster
        String nodeGroupName;
        ODCNode odcNodeGroup = null;
        // change type 1: deleted
        if (changeType != ConfigChangeNotifier.DELETED)
        {
            //get the cluster resource object
            ServerCluster clusterR = (ServerCluster)loadRootObject(uri);
            // loadRootObject returns null on any load failure as well as for a missing document.
            if (clusterR == null) {
                // Code to handle the condition when a valid uri is passed as a parameter
                // but the object represented by the uri is not found.
                if (tc.isInfoEnabled())
                    Tr.info(tc, "Fail to add/change cluster: " + uri + " is not found");
                return;
            }
            // A cluster without a node group name, or an unknown cell, leaves odcNodeGroup null
            // and nothing is linked.
            nodeGroupName = clusterR.getNodeGroupName();
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Obtained nodeGroupName of cluster = " + nodeGroupName);
            if (nodeGroupName != null && cellNode != null) {
                odcNodeGroup = cellNode.getNode(odc.nodeGroup, nodeGroupName);
                // A node group not yet in the tree is created and handed to readNodeGroup, which
                // does nothing in this class.
                if (odcNodeGroup == null) {
                    //nodeGroup associated with cluster not found. Create nodeGroup so we can associate it with the cluster.
                    odcNodeGroup = targetTree.createNode(nodeGroupName, odc.nodeGroup, cellNode);
                    readNodeGroup(cellNode, odcNodeGroup.getPath(), nodeGroupName);
                }
            }
        }
        if (odcNodeGroup != null && tc.isDebugEnabled())
            Tr.debug(tc, "Obtained nodeGroup ODCNode. name=." + odcNodeGroup.getName() + " path=" + odcNodeGroup.getPath());

        switch (changeType) {
            case ConfigChangeNotifier.ADDED: // added
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "add cluster: " + cellName + "/" + clusterName);
                // An unknown cell is read whole; otherwise the cluster is read, its weight
                // listener registered and the node group linked.
                if (cellNode == null) {
                    readCell(targetTree.getRoot(), cellName);
                } else {
                    ODCNode cluster = readCluster(cellNode, clusterName);
                    clusterAdded(cluster);
                    if (odcNodeGroup != null)
                        cluster.addNode(odcNodeGroup);
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "cluster created. name=" + cluster.getName() + " path = " + cluster.getPath());
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "cluster children of type nodeGroup=" + cluster.childCount(odc.nodeGroup));
                }
                break;

            case ConfigChangeNotifier.DELETED: // deleted
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "del cluster: " + cellName + "/" + clusterName);
                // Deleting moves the cluster's modules to the null cluster and its servers to fake
                // clusters, through clusterRemoved.
                if (odcCluster != null)
                    clusterRemoved(odcCluster);
                break;

            case ConfigChangeNotifier.MODIFIED: // modified
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "mod cluster: " + cellName + "/" + clusterName);
                // A modification of a cluster not in the tree is treated like an addition.
                if (cellNode == null) {
                    readCell(targetTree.getRoot(), cellName);
                } else if (odcCluster == null) {
                    ODCNode cluster = readCluster(cellNode, clusterName);
                    clusterAdded(cluster);
                    if (odcNodeGroup != null)
                        cluster.addNode(odcNodeGroup);
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "cluster created. name=" + cluster.getName() + " path = " + cluster.getPath());
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "cluster children of type nodeGroup=" + cluster.childCount(odc.nodeGroup));
                } else {
                    // An existing cluster is reread in place and then linked again to its node
                    // group if it is static and has one.
                    readCluster(odcCluster);
                    clusterModified(odcCluster);
                    if (odcNodeGroup != null && odcCluster.getProperty(odc.clusterType).equals("static"))
                        odcCluster.addNode(odcNodeGroup);
                }
                break;

            default:
                throw new IllegalStateException("unknown change type: " + changeType);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "handleClusterChange");
    }

    /**
     * Add a cluster to the ODC tree.
     * 
     * @param cluster - An <code>ODCNode</code> representing the cluster.
     * @throws Exception
     */
    protected void clusterAdded(ODCNode cluster) throws Exception {
        // The registration itself is deferred to the shared timer by registerServerWeightListener.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "clusterAdded", cluster);

        // register server weight listeners for new cluster
        if (inDMgr || inNodeAgent)
            registerServerWeightListener(cluster.getName());

        if (tc.isEntryEnabled())
            Tr.exit(tc, "clusterAdded", cluster);
    }

    /**
     * Update an existing cluster in the ODC tree.
     * 
     * @param cluster - An <code>ODCNode</code> representing the cluster.
     * @throws Exception
     */
    protected void clusterModified(ODCNode cluster) throws Exception {
        // default implementation does nothing
    }

    /**
     * Remove a cluster from the ODC tree.
     * 
     * @param cluster - An <code>ODCNode</code> representing the cluster.
     * @throws Exception
     */
    protected void clusterRemoved(ODCNode cluster) throws Exception {
        // Captures the cluster's servers and modules before removing it, then links each module to
        // the null cluster and gives each server its own fake cluster if it no longer has one.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "clusterRemoved:" + cluster);

        ODCNode[] servers = cluster.getNodes(odc.server);
        ODCNode[] webModules = cluster.getNodes(odc.webModule);
        if (tc.isDebugEnabled())
            Tr.debug(tc, cluster + " has " + webModules.length + " webModules deployed on it");
        ODCNode[] ejbModules = cluster.getNodes(odc.ejbModule);
        if (tc.isDebugEnabled())
            Tr.debug(tc, cluster + " has " + ejbModules.length + " ejbModules deployed on it");
        cluster.remove();

        // move the modules of the removed cluster to the null cluster
        for (int i = 0; i < webModules.length; i++)
            getNullCluster().addNode(webModules[i]);
        for (int i = 0; i < ejbModules.length; i++)
            getNullCluster().addNode(ejbModules[i]);

        for (ODCNode odcNode : servers)
            addStandaloneServerToFakeCluster(odcNode);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "clusterRemoved:" + cluster);
    }

    /**
     * Cluster and server event types in a node agent, null elsewhere.
     */
    public ODCEventType[] interestEventTypes() {
        return interestEvents;
    }

    /**
     * In a node agent: an added cluster gets its weight listener, and any server event for an ODR
     * server asks the tree about its license file. Failures are warned about and reported, never
     * thrown.
     */
    public void handleEvent(ODCEvent event) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "handleEvent", event);

        try {
            ODCEventType type = event.getEventType();
            if (type == odc.cluster) {
                ODCEventNodeChange nodeChangeEvent = (ODCEventNodeChange)event;
                // Currently we do not do anything for removed clusters
                if (nodeChangeEvent.isAdd())
                    clusterAdded(nodeChangeEvent.getNode());
            } else
            if (type == odc.server) {
                ODCNode server = ((ODCEventNodeChange)event).getNode();
                if (Util.isODR((String)server.getProperty(odc.serverType)))
                    targetTree.perhapsRenameLicenseFile();
            }
        } catch (Throwable ex) {
            Tr.warning(tc, "OCSP_Exception", ex);
            FFDCFilter.processException(ex, getClass().getName(), "621", this);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "handleEvent");
    }

    /**
     * handleNodeChange is called when a node.xml document has changed. The update may be an add,
     * delete, or mod operation.
     *
     * @param uri - the path of the changed document.
     * @param changeType - 0 for added, 1 for deleted, 2 for modified.
     * @throws Exception
     */
    protected void handleNodeChange(String uri, int changeType) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "handleNodeChange", new Object[] { uri, Integer.valueOf(changeType) });

        // Parse the URI
        String[] parts = uri.split("/");
        String cellName = null, nodeName = null;
        // Example: cells/jlbgcell01/nodes/jlbgnode01/node.xml
        if (parts.length > 3 && parts[0].equalsIgnoreCase("cells")
            && parts[2].equalsIgnoreCase("nodes")) {
            cellName = parts[1];
            nodeName = parts[3];
        }

        if (cellName == null) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "handleNodeChange: cellName is ", cellName);
            return;
        }

        if (nodeName == null) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "handleNodeChange: nodeName is ", nodeName);
            return;
        }

        if (!shouldReadNode(cellName, nodeName)) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "handleNodeChange", "ignore change");
            return;
        }

        // Retrieve the odcNode for the current cell
        ODCNode cellNode = targetTree.getRoot().getNode(odc.cell, cellName);
        ODCNode odcNode = cellNode != null ? cellNode.getNode(odc.node, nodeName) : null;

        if (tc.isDebugEnabled())
            Tr.debug(tc, "cell=" + cellNode + ", node=" + odcNode);

        switch (changeType) {
            case ConfigChangeNotifier.ADDED: // added
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "add node: " + cellName + "/" + nodeName);
                if (cellNode == null)
                    readCell(targetTree.getRoot(), cellName);
                else
                    readNode(cellNode, nodeName, false);
                break;

            case ConfigChangeNotifier.DELETED: // deleted
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "del cluster: " + cellName + "/" + nodeName);
                if (odcNode != null) {
                    odcNode.remove();
                }
                break;

            case ConfigChangeNotifier.MODIFIED: // modified
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "mod cluster: " + cellName + "/" + nodeName);
                if (cellNode == null)
                    readCell(targetTree.getRoot(), cellName);
                else if (odcNode == null)
                    readNode(cellNode, nodeName, false);
                else {
                    Repository repo = getRepository(cellNode.getName(), nodeName, null);
                    Node node = (Node)repo.getConfigRoot().getResource(ConfigRoot.NODE, "node.xml").getContents().get(0);
                    initNode(repo, node, odcNode);
                }
                break;

            default:
                throw new IllegalStateException("unknown change type: " + changeType);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "handleClusterChange");
    }

    /**
     * Removes a node from the cell.
     * 
     * @param odcNode - An <code>ODCNode</code> to remove from the cell.
     * @throws Exception
     */
    protected void handleAppNodeDeletion(ODCNode odcNode) throws Exception {
        odcMyCell.removeNode(odcNode);
    }

    /**
     * Links the server to, or unlinks it from, the web modules of the given node that are
     * deployed on a cluster containing the server.
     * 
     * @param odcCluster - An <code>ODCNode</code> whose web modules are examined
     * @param odcServer - An <code>ODCNode</code> representing the server
     * @param addApp - true to link, false to unlink
     */
    protected void appOnServerChange(ODCNode odcCluster, ODCNode odcServer, boolean addApp) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "appOnServerChange", new Object[] { odcCluster, odcServer, new Boolean(addApp) });

        try {
            ODCNode[] odcWebModules = odcCluster.getNodes(odc.webModule);
            for (int k = 0; k < odcWebModules.length; k++) {
                ODCNode odcWebModule = odcWebModules[k];
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "webmodule=" + odcWebModule);
                ODCNode[] odcClusters = odcWebModule.getNodes(odc.cluster);
                for (int i = 0; i < odcClusters.length; i++) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "cluster=" + odcClusters[i]);
                    ODCNode[] odcServers = odcClusters[i].getNodes(odc.server);
                    for (int j = 0; j < odcServers.length; j++) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "server=" + odcServers[j]);
                        if (odcServer == odcServers[j]) {
                            if (addApp) {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "linking " + odcServer + " to " + odcWebModule);
                                odcServer.addNode(odcWebModule);
                            } else {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "unlinking " + odcServer + " from " + odcWebModule);
                                odcServer.removeNode(odcWebModule);
                            }
                        }
                    } // end for (server)
                } // end for (cluster)
            } // end for (web)
        } catch (Throwable ex) {
            TrUtil.warning(ex, this, "appOnServerChange", tc);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "appOnServerChange");
    }

    /**
     * <p>
     * Get the clone ID for the proxy server (ODR). The clone ID is generated from
     * the host and port of the first ODR http transport of the server, or from the
     * server long name when no such transport exists.
     * </p>
     * 
     * @param server is the ODCNode corresponding to the current server.
     * @return String representing the clone ID of the current server.
     * @throws ODCException
     */
    protected String getODRCloneId(ODCNode server) throws ODCException {
        String hostName = server.getLongName();
        Integer port = null;
        ODCNode[] transports = server.getChildren(odc.transport);
        for (int i = 0; i < transports.length; i++) {
            if (transports[i].getBooleanProperty(odc.transportODR) &&
                "http".equalsIgnoreCase((String)transports[i].getProperty(odc.transportProtocol))) {
                hostName = (String)transports[i].getProperty(odc.transportHost);
                port = (Integer)transports[i].getProperty(odc.transportPort);
                break;
            }
        }
        return Integer.toHexString((hostName + "-" + port).hashCode());
    }

    protected Method encodeString = null;
    String encodeFactoryClass = "com.ibm.ws.session.utils.EncodeCloneID";
    String encodeDefaultFactoryClass = "com.ibm.ws.webcontainer.util.EncodeCloneID";

    protected void setServerPropsByCluster(ODCNode server, ClusterMember member) throws ODCException {
        String cloneID = "";
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "setServerPropsByCluster: server=" + server + ", member="
                         + member + ", uniqueId=" + member.getUniqueId());
        }

        String cloneIDOverride = (String)overrideCloneIDs.get(server.getLongName());
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "override cloneid value is: " + cloneIDOverride);
        }
        if (cloneIDOverride != null) {
            cloneID = cloneIDOverride;
        }
        else
        if (member.getUniqueId() != null) {
            try {
                if (encodeString == null)
                    encodeString = 
                                    FactoryHelper.loadClass(encodeFactoryClass, encodeDefaultFactoryClass).getMethod("encodeString", new Class[] { String.class });
                cloneID = (String)encodeString.invoke(null, new Object[] { member.getUniqueId() });
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "cloneId from encodeString: " + cloneID);
                }
            } catch (Exception ex) {
                throw new ODCException(ex);
            }
        }

        if (Util.isProxy((String)server.getProperty(odc.serverType))) { // if it's ODR, apply ODR specific logic
            cloneID = getODRCloneId(server);
        }

        // Set the clone Id for the current server.
        server.setProperty(odc.serverCloneId, cloneID);

        // Set the weight of server from value in the cluster member
        Integer weight = new Integer(member.getWeight());
        setServerUpWeight(server, weight);
        server.setProperty(odc.serverStaticWeight, weight);

        if (server.getProperty(odc.serverState).equals("STARTED"))
            server.setProperty(odc.serverWeight, getServerUpWeight(server));
    }

    /**
     * <p>
     * Get the server weight for an ODC server.
     * A server without a recorded weight gets the default weight, which is then recorded.
     * <p>
     * 
     * @param server is an <code>ODCNode</code> representing an remote server.
     * @return the weight associated to the server.
     */
    protected Integer getServerUpWeight(ODCNode server) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getServerUpWeight", server);

        Integer weight = null;
        synchronized (serverUpWeights) {
            weight = (Integer)serverUpWeights.get(server.getPath());
            if (weight == null) { // New server
                // set default weight as initial weight.
                weight = DEFAULT_UP_WEIGHT;
                serverUpWeights.put(server.getPath(), weight);
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getServerUpWeight", weight);

        return weight;
    }

    /**
     * <p>
     * Set the server weight for an ODC server.
     * <p>
     * 
     * @param server is an <code>ODCNode</code> representing an remote server.
     * @param weight is the weight to record for the server.
     */
    protected void setServerUpWeight(ODCNode server, Integer weight) throws ODCException {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "setServerUpWeight: server=" + server + ",weight=" + weight);

        synchronized (serverUpWeights) {
            serverUpWeights.put(server.getPath(), weight);
        }
    }

    /**
     * Update the node properties from the configuration document.
     * <p>
     * Custom properties no longer present in the list are set back to their default value.
     * <p>
     * 
     * @param customProperties is an <code>EList</code> representing the node custom properties.
     * @param node is an <code>ODCNode</code> representing the ODC node, whose
     *            properties have been modified.
     */
    public void addCustomProperties(EList customProperties, ODCNode node)
    throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "addCustomProperties", node);

        ODCNodeType type = node.getType();

        ODCPropertyDescriptor[] propDesc = node.getPropertyDescriptors();
        HashSet currentCustomProperties = new HashSet();
        if (propDesc != null) {
            int length = propDesc.length;
            for (int i = 0; i < length; i++) {
                String propName = propDesc[i].getName();
                if (propName.startsWith("cp.") || propDesc[i].isCustom())
                    currentCustomProperties.add(propName);
            }
        }

        boolean specialServletUrisFound = false;
        Iterator it = customProperties.iterator();
        while (it.hasNext()) {
            Property property = (Property)it.next();

            try {
                String propertyName = property.getName().trim();

                String propertyValue = property.getValue();

                if (tc.isDebugEnabled())
                    Tr.debug(tc, "custom property: name=" + propertyName + ", value=" + propertyValue);

                if (node.is(odc.cell) && "ODCSpecialServletUris".equalsIgnoreCase(propertyName)) {
                    specialServletUrisFound = true;
                    setSpecialServletUris(node, propertyValue);
                    continue;
                }

                String propName = propertyName;
                ODCPropertyDescriptor pd = type.getPropertyDescriptor(propName);
                if (pd == null) {
                    propName = "cp." + propName;
                }
                if ((pd != null && pd.isCustom()) ||
                    propName.startsWith("cp.")
                   ) {
                    // wrap the value so that it is kept as a string
                    if (propName.equalsIgnoreCase("server.maintenancemode"))
                        node.setProperty(propName, new ODCPropertyValueWrapper(propertyValue, ODCPropertyValueWrapper.FORCE));

                    else
                        node.setProperty(propName, propertyValue);

                    currentCustomProperties.remove(propName);
                }
            } catch (Throwable ex) {
                TrUtil.warning(ex, this, "addCustomProperty", tc);
            }
        }

        // At this point, currentCustomProperties contains a set of custom properties that
        // have to be removed (they do not exist anymore).
        // set the property back to its default value.
        Iterator it1 = currentCustomProperties.iterator();
        while (it1.hasNext()) {
            String propName = (String)it1.next();

            if (tc.isDebugEnabled())
                Tr.debug(tc, "custom property: name=" + propName + " is removed");

            try {
                ODCPropertyDescriptor pd = type.getPropertyDescriptor(propName);
                if (pd != null && (pd.isCustom() || propName.startsWith("cp."))) {
                    Object value = pd.getDefaultValue();
                    if (value instanceof ODCPropertyValueWrapper)
                        value = ((ODCPropertyValueWrapper)value).getPropVal();
                    node.setProperty(pd, value);
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "custom property: name=" + propName + " is removed");
                }
            } catch (Throwable ex) {
                TrUtil.warning(ex, this, "addCustomProperty", tc);
            }
        }

        if (node.is(odc.cell) && !specialServletUrisFound)
            setSpecialServletUris(node, "/j_security_check,/ibm_security_logout");
        if (tc.isEntryEnabled())
            Tr.exit(tc, "addCustomProperties", node);
    }

    /**
     * Get the value of a single custom property.
     * <p>
     * 
     * @param customProperties is an <code>EList</code> representing the complete list of custom properties.
     * @param propertyName is the name of the property for which the value is to be returned.
     *            <p>
     * @return - the value of the property if the name was found in the custom properties,
     *         otherwise return value is null.
     */
    public static String getCustomValue(EList customProperties, String propertyName) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCustomValue", propertyName);

        Iterator it = customProperties.iterator();
        while (it.hasNext()) {
            Property property = (Property)it.next();
            if (property.getName().equals(propertyName)) {
                if (tc.isEntryEnabled())
                    Tr.exit(tc, "getCustomValue", property.getValue());
                return property.getValue();
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getCustomValue", "null");
        return null;
    }


            
    public void chainInitialized(ChainData chain){}
    public void chainDestroyed(ChainData chain){}
    public void chainUpdated(ChainData chain){}
    public void chainStarted(ChainData chain)
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "chainStarted", new Object[] { chain });
        try
        {
            addChannelChain(odcMyServer, chain);
        }
        catch (ChainNotInboundException e)
        {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "chain not inbound: " + e);
        }
        catch (NoCFEndPointException e)
        {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "no CF endpoint: " + e);
        }
        catch (Throwable t) { TrUtil.warning(t, this, "chainStarted", tc); }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "chainStarted ");
    }
    public void chainStopped(ChainData chain)
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "chainStopped", new Object[] { chain });
        try
        {
            ChannelFrameworkService cfw = (ChannelFrameworkService) WsServiceRegistry.getService(this, ChannelFrameworkService.class);
            if (cfw != null)
            {
                CFEndPoint ep = cfw.getEndPoint(chain.getName());
                if (tc.isDebugEnabled() ) Tr.debug(tc, "CFEndPoint=" , ep);
                if (ep != null)
                {
                    removeChannelChain(odcMyServer, ep);
                }
            }
        }
        catch (ChainNotInboundException e)
        {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "chain not inbound: " + e);
        }
        catch (NoCFEndPointException e)
        {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "no CF endpoint: " + e);
        }
        catch (Throwable t) { TrUtil.warning(t, this, "chainStopped", tc); }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "chainStopped ");
    }       
  
    protected void addChannelChain(ODCNode odcMyServer, ChainData chain)throws Exception
    {        
        if (tc.isEntryEnabled())
            Tr.entry(tc, "addChannelChain", new Object[]{odcMyServer, chain} );
        ChannelFrameworkService cfw = (ChannelFrameworkService) WsServiceRegistry.getService(this, ChannelFrameworkService.class);
        if (cfw == null)
        {
            if (tc.isEntryEnabled()) Tr.exit(tc, "addChannelChain", "ChannelFrameworkService not found");
            return;
        }
        CFEndPoint ep = cfw.getEndPoint(chain.getName());
        if (ep == null)
        {
            if (tc.isEntryEnabled()) Tr.exit(tc, "addChannelChain", "no CFEndPoint");
            return;
        }
        if (tc.isDebugEnabled() ) Tr.debug(tc, "CFEndPoint=" , ep);

        if (ep.isLocal())
        {
            if (tc.isEntryEnabled()) Tr.exit(tc, "addChannelChain", "chain is local");
            return;
        }

        if (chainExcludes.contains(ep.getName()) )
        {
            if (tc.isEntryEnabled()) Tr.exit(tc, "addChannelChain", "chain excluded");
            return;
        }
            
        if (vhostExcludes.contains(ep.getVhost()) )
        {
            if (tc.isEntryEnabled()) Tr.exit(tc, "addChannelChain", "vhost excluded");
            return;
        }
                      
        String transportName = CfUtil.getTransportName(ep);
		
		// Updates to the targetTree are made under its lock, inside a transaction.
		synchronized (this.targetTree)
		{
			this.targetTree.beginTransaction("TreeBuilder.addChannelChain");
			try
			{
				ODCNode transportNode = this.targetTree.createNode(transportName, odc.transport, odcMyServer, ep.isLocal());
				transportNode.setProperty(odc.transportProtocol, (ep.isSSLEnabled() ? "https" : "http"));
				transportNode.setProperty(odc.transportHost, ep.getAddress().getHostName());
				transportNode.setIntProperty(odc.transportPort, ep.getPort());
				transportNode.setBooleanProperty(odc.transportIsActive, true);
				transportNode.setBooleanProperty(odc.transportODR, isODRTransport(chain));
				ODCNode chainNode = this.targetTree.createNode(ep.getName(), odc.channelChain, transportNode, ep.isLocal());
				chainNode.setProperty(odc.channelChainCFEndpoint, ep);
				this.targetTree.commitTransaction();
			}
			catch (Throwable t)
			{
			    TrUtil.warning(t, this, "addChannelChain", tc);
			    this.targetTree.rollbackTransaction();
			}
		}
        
        if (tc.isEntryEnabled())
            Tr.exit(tc, "addChannelChain");
    }

    protected void removeChannelChain(ODCNode odcMyServer, CFEndPoint ep) throws Exception
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "removeChannelChain", new Object[] { odcMyServer, ep });
        
        String transportName = CfUtil.getTransportName(ep);
        
		// Updates to the targetTree are made under its lock, inside a transaction.
		synchronized (this.targetTree)
		{
	        this.targetTree.beginTransaction("TreeBuilder.removeChannelChain");
	        try
	        {
	    	    ODCNode transportNode = odcMyServer.getNode(odc.transport, transportName);
	    	    if (tc.isDebugEnabled()) Tr.debug(tc, "transport=" + transportNode);
	    	    if (transportNode != null)
	    	    {
	    	        ODCNode chainNode = transportNode.getNode(odc.channelChain, ep.getName());
	    	        if (tc.isDebugEnabled()) Tr.debug(tc, "chain=" + chainNode);
	    	        if (chainNode != null)
	    	            chainNode.remove();
	    	           
	    	        if (transportNode.getBooleanProperty(odc.transportIsConfig))
	    	        {
	    	            // The transport was configured, so leave it there
	    	            transportNode.setBooleanProperty(odc.transportIsActive, false);
	    	        }    
	    	        else
	    	        {
	    	            // The transport was not configured, so remove it
	    	            transportNode.remove();
	    	        }
	    	    }
	    		        
	    	    this.targetTree.commitTransaction();
	        }
	        catch (Throwable t)
	        {
	            TrUtil.warning(t, this, "removeChannelChain", tc);
	            this.targetTree.rollbackTransaction();
	        }
		}
        
        if (tc.isEntryEnabled())
            Tr.exit(tc, "removeChannelChain");
    }
 
    /**
     * Returns true if the specified ChainData contains a ODR channel
     * 
     * @param chain the chain to inspect
     * @return true if one of its channels is a proxy channel
     */
    protected boolean isODRTransport(ChainData chain)
    {
        if(tc.isEntryEnabled()) Tr.entry(tc, "isODRTransport");
        
        // return true if ChainData contains a proxy channel
        boolean isODR = false;
        
        ChannelData[] cdlist = chain.getChannelList();
        for (int i=0; i<cdlist.length; i++)
        {
            if (cdlist[i].getName().startsWith("PROXY"))
            {
                isODR = true;
                break ;
            }
        }
        if(tc.isEntryEnabled()) Tr.exit(tc, "isODRTransport","ChainData contians a proxy channel - " + isODR);
        return isODR;
    }

    protected boolean serverAppStateChange (String current, String transition) {
        boolean stateChange = false;
        if (tc.isEntryEnabled()) Tr.entry(tc, "serverAppStateChange", new Object[] {current, transition});

        if (transition.equals ("STARTING") || 
            transition.equals ("STARTED") || 
            !ApplicationQuiescer.isQuiesceState (current)) {

            // If the application's not something we know how to quiesce or it's in a final state, change the app server state
            stateChange = true;
        }
        if (stateChange == true) {
            if (tc.isEntryEnabled()) Tr.exit(tc, "serverAppStateChange", "change");
        } else {
                    if (tc.isEntryEnabled()) Tr.exit(tc, "serverAppStateChange", "no change");
        }

        return stateChange;
    }

    // Utility methods
    protected Set getNodes(ODCNode n, ODCNodeType nodeType) throws com.ibm.wsspi.odc.ODCException
    {
        Set m = new HashSet();
        ODCNode[] nodes = n.getNodes(nodeType);
        for (int i = 0; i < nodes.length; ++i)
            m.add(nodes[i]);
        return m;
    }    

    protected List getNames(ODCNode n, ODCNodeType nodeType) throws com.ibm.wsspi.odc.ODCException
    {
        List l = new LinkedList();
        ODCNode[] nodes = n.getNodes(nodeType);
        for (int i = 0; i < nodes.length; ++i)
            l.add(nodes[i].getName());
        return l;
    }

    protected void readNodeGroup (ODCNode odcCell, String objectName, String groupName)
        throws Exception {
    }

    protected void readCellXml(ODCNode odcCell) throws Exception
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "readCellXml", odcCell);
        
        Repository r = getRepository(odcCell.getName(), null, null);
        Resource resource = r.getConfigRoot().getResource(ConfigRoot.CELL, "cell.xml");
        Cell cell = (Cell) resource.getContents().get(0);
 
        initCell(cell, odcCell);
        odcCell.setBooleanProperty(odc.cellIsWebSphere, true);
        
        if (tc.isEntryEnabled())
            Tr.exit(tc, "readCellXml", odcCell);
    }

    protected String getEARPath(ODCNode odcApp, String appName) throws Exception
    {
        if (tc.isEntryEnabled()) Tr.entry(tc, "getEARPath", appName);
        
        String earPath = null;
        String earName = appName + ".ear";
        
        Repository r = getRepository(odcApp.getName(), null, null);
        ConfigRoot configRoot = r.getConfigRoot();
        configRoot.setValue(ConfigRoot.APPLICATION, earName);
        
        String deploymentRelPath = "deployments" + SEP + appName;
        String deploymentXMLRelPath = deploymentRelPath + SEP + "deployment.xml";
        
        // Try deployment.xml to resolve to the EAR and binaries
        try
        {
            Resource res = configRoot.getResource(ConfigRoot.APPLICATION, deploymentXMLRelPath);
            Deployment deployment = (Deployment) res.getContents().get(0);
            ApplicationDeployment appDeployment = (ApplicationDeployment) deployment.getDeployedObject();
            
            if (appDeployment.isUseMetadataFromBinaries())
                earPath = configRoot.getAbsolutePath(ConfigRoot.APPLICATION, "") + SEP + earName;
            else
                earPath = configRoot.getAbsolutePath(ConfigRoot.APPLICATION, "") + SEP + deploymentRelPath;
        }
        catch (Throwable t)
        {
            // Fall back to the plain EAR path below
            if (tc.isDebugEnabled()) Tr.debug(tc, "failed to read app through deployments", t);
        }
        
        // If not found from deployment.xml, try simple
        if (earPath == null)
            earPath = configRoot.getAbsolutePath(ConfigRoot.APPLICATION, "") + SEP + earName; 
        
        if(tc.isEntryEnabled()) Tr.exit(tc, "getEARPath", earPath);
        return earPath;
    }
    
    protected EARFile getEAR(String earPath) throws Exception {
        return getEAR(earPath, false);
    }

    protected EARFile getEAR(String earPath, boolean useJavaReflection) throws Exception {
        return getEAR(earPath, useJavaReflection, null);
    }

    protected EARFile getEAR(String earPath, boolean useJavaReflection, String altBinariesPath) throws Exception
    {
        if(tc.isEntryEnabled()) Tr.entry(tc, "getEAR", new Object[] { earPath, Boolean.valueOf(useJavaReflection), altBinariesPath });
        
        // Open the EAR read-only
        EPackage.Registry registry = EPackage.Registry.INSTANCE;
        EPackage pack = registry.getEPackage("http:///com/ibm/etools/commonarchive.ecore");
        CommonarchiveFactory factory = (CommonarchiveFactory) pack.getEFactoryInstance();
        ArchiveOptions archiveOptions = new ArchiveOptions();
        archiveOptions.setIsReadOnly(true);
        archiveOptions.setUseJavaReflection(useJavaReflection);
        if (altBinariesPath != null)
            archiveOptions.setAltBinariesPath(expandVariable(altBinariesPath));
        EARFile ear = factory.openEARFile(archiveOptions, earPath);
        
        // Load the metadata
        try {
            ear.getDeploymentDescriptor();
            // These calls are made for effect only, so that descriptor, binding and extension load
            // errors surface here rather than later; on such an error the archive is closed.
            ear.getBindings();
            ear.getExtensions();
        } catch (Exception e) {
            ear.close();
            throw e;
        }
        
        if(tc.isEntryEnabled()) Tr.exit(tc, "getEAR", ear);
        return ear;
    }

   public Object getProtocolMap (String clientProtocol){

   		if (clientProtocol != null && !clientProtocol.equalsIgnoreCase("ClientProtocol")) {
   			if (clientProtocol.equalsIgnoreCase("HTTP"))
   			    return sslOffLoad;
   			else if (clientProtocol.equalsIgnoreCase("HTTPS"))
   			    return sslOnLoad;
   		}
   		return sslDirect;
   }

	protected void setWebModuleProtocolMap(ODCNode odcWebModule, String clientProtocol) throws Exception{
		odcWebModule.setProperty(odc.webModuleProtocolMap, getProtocolMap(clientProtocol));
	}

    protected void initSet(String all, Set s) {
	    String[] l = all.split(",");
	    for (int i = 0; i < l.length; ++i)
	        s.add(l[i]);
	}

    protected static String normalizeContextRoot(String contextRoot)
	{
	    if (contextRoot == null)
		{
		    // A null context-root is normalized to "/". 
			contextRoot = "/";
		}

		// A context-root must start with '/'.
		if (!contextRoot.startsWith("/"))
		{
		    contextRoot = '/' + contextRoot;
		}

		// Context-root should have no trailing slash.
		if (contextRoot.endsWith("/"))
		{
		    // If context-root is '/', just simply return it now.
		    if (contextRoot.equals("/"))
			{
			    return contextRoot;
			}
			
			contextRoot = contextRoot.substring(0, contextRoot.length() - 1);
		}

		return contextRoot;
	}

    protected void setSpecialServletUris(ODCNode app, String specialServletUrisStr)
	throws com.ibm.wsspi.odc.ODCException
	{
		if (tc.isEntryEnabled())
		    Tr.entry(tc, "setSpecialServletUris", specialServletUrisStr);
		
		specialServletUrisStr = specialServletUrisStr.trim();
		Set uris = new HashSet();
		// None means there are no special URIs.
		if (!specialServletUrisStr.equalsIgnoreCase("none"))
		{
		    String[] l = specialServletUrisStr.split(",");
			for (int i = 0; i < l.length; ++i)
			    uris.add(TreeBuilder.normalizeContextRoot(l[i].trim()));
		}

		if (!uris.equals(specialServletUris))
		{
		    Set oldUris = new HashSet(specialServletUris);
			specialServletUris.clear();
			specialServletUris.addAll(uris);

			// Update the URIs of every web module of every application.
			ODCNode[] appChildNodes = app.getChildren(odc.application);
			for (int i = 0; i < appChildNodes.length; i++)
			{
			    ODCNode[] webModuleChildNodes = appChildNodes[i].getChildren(odc.webModule);
				for (int j = 0; j < webModuleChildNodes.length; j++)
				{
				    oldUris.removeAll(uris);

					ODCNode uri;
					Iterator it = oldUris.iterator();
					while (it.hasNext())
					{
					    uri = webModuleChildNodes[j].getChild(odc.uri, (String)it.next());
						if (uri != null)
						{
						    uri.remove();
						}
					}

					Iterator it1 = uris.iterator();
					while (it1.hasNext())
					{
					    String newUri = (String)(it1.next());
					    if (webModuleChildNodes[j].getChild(odc.uri, newUri) == null)
						{
						    // Add the URI where the web module does not have it yet.
							addURI(webModuleChildNodes[j], newUri);    
						}
					}
				}
			}

			if (tc.isEntryEnabled())
			    Tr.exit(tc, "setSpecialServletUris", "special servlet uris updated");
		}
		else
		{
		    if (tc.isEntryEnabled())
			    Tr.exit(tc, "setSpecialServletUris", "no change in defined special servlet uris");
		}
	}

    protected String getAppNameOfActiveEdition (final String nName, final String sName, final String aName) throws Exception
	{
	    if (tc.isEntryEnabled()) Tr.debug(tc, "getAppNameOfActiveEdition", new Object[] { nName, sName, aName });

		String appName = (String)ContextManagerFactory.getInstance().runAsSystem((new PrivilegedExceptionAction() { 
                public Object run() throws Exception { 
                    return getAppNameOfActiveEditionWithSecurity(nName, sName, aName); 
                } 
            } )); 


		if (tc.isEntryEnabled()) Tr.debug(tc, "getAppNameOfActiveEdition: " + appName);
		return appName;
	}

    protected String getAppNameOfActiveEditionWithSecurity (String nName, String sName, String aName) throws Exception
	{
	    if (tc.isEntryEnabled()) Tr.debug(tc, "getAppNameOfActiveEditionWithSecurity", new Object[] { nName, sName, aName });

		String compositeName = EditionHelper.getCompositeName(aName, EditionHelper.getActiveEditionOnServer(aName,
			getDeployedApplicationEditions(nName, sName, aName)));

		if (tc.isEntryEnabled()) Tr.debug(tc, "getAppNameOfActiveEditionWithSecurity: " + compositeName);
		return compositeName;
	}

    protected List getDeployedApplicationEditions(String nName, String sName, String aName) throws Exception
	{
	    Repository rep = getRepository(odcMyCell.getName(), nName, sName);
		ConfigRoot cfgr = rep.getConfigRoot();
		Resource res = cfgr.getResource(ConfigRoot.NODE, "serverindex.xml");
		ServerIndex servindex = (ServerIndex)res.getContents().get(0);
		String hostname = servindex.getHostName();
		if (hostname == null) hostname = nName;

		List sents = servindex.getServerEntries();
		ServerEntry sent = null;
		Iterator entriesIter = sents.iterator();
		while (entriesIter.hasNext()) {
			ServerEntry curEntry = (ServerEntry)entriesIter.next();
			if (tc.isDebugEnabled()) Tr.debug(tc, "server entry for " + curEntry.getServerName());

			if (curEntry.getServerName().equals(sName)) {
				sent = curEntry;
				break;
			} 
		}

		List appList = new ArrayList();
		if (sent != null) {
			appList = sent.getDeployedApplications();
		}
		return appList;
	}

    protected String getApplicationName(String dDir) {
        String name = dDir.substring(dDir.lastIndexOf('/')+1);
        int endingIndex = name.lastIndexOf(".ear");
        name = name.substring(0, endingIndex);
        return name;
    }

    protected boolean isApplicationsDirName(String name) {
        return (name.equals("applications") || name.equals("systemApps"));
    }

    protected ServerEntry getServerEntry (String indexFile) throws Exception {
        if (tc.isEntryEnabled()) Tr.entry(tc, "getServerEntry", indexFile);

        // Load the index file for this server.
        Repository repos = getRepository(myCellName, myNodeName, myServerName);
        Resource serverIndexResource = null;

        try {
            serverIndexResource = repos.getConfigRoot().getResource(ConfigRoot.NODE, indexFile);
        } catch (Exception e) {
            if (indexFile.equals("systemapps.xml")) {
                // This might just not be there.
                if (tc.isDebugEnabled()) Tr.debug(tc, "No systemapps.xml on node " + myNodeName);
                return null;
            } else {
                throw new ConfigurationWarning("Error loading " + indexFile, e);
            }
        }

        List serverEntryList = ((ServerIndex)serverIndexResource.getContents().get(0)).getServerEntries();
        int serverEntryListSize = serverEntryList.size();
        ServerEntry serverEntry = null;
        for (int x = 0; x < serverEntryListSize && serverEntry == null; x++) {
            ServerEntry curServerEntry = (ServerEntry)serverEntryList.get(x);
            if (curServerEntry.getServerName().equals(myServerName)) {
                serverEntry = curServerEntry;
            }
        }

        if (serverEntry == null) {
            if (indexFile.equals("systemapps.xml")) {
                // This might just not be there.
                if (tc.isDebugEnabled()) Tr.debug(tc, "No server " + myServerName + " in " + indexFile);
                return null;
            } else {
                throw new ConfigurationWarning("Error loading server " + myServerName + " in " + indexFile);
            }
        }
        
        if(tc.isEntryEnabled()) Tr.exit(tc, "getServerEntry", serverEntry);
        return serverEntry;
    }

    protected boolean isSystemApp(String appName) throws Exception {
        if (tc.isEntryEnabled()) Tr.entry(tc, "isSystemApp", appName);

        ServerEntry serverEntry = getServerEntry("systemapps.xml");
        if (serverEntry == null) {
            // There isn't one so it can't be a system application.
            return false;
        }

        List systemAppDeployments = serverEntry.getDeployedApplications();
        int systemAppDeploymentsSize = systemAppDeployments.size();
        for (int x = 0; x < systemAppDeploymentsSize; x++) {
            String systemAppDeploymentName = (String)systemAppDeployments.get(x);
            String systemAppName = getApplicationName(systemAppDeploymentName);
            if (appName.equals(systemAppName)) {
                if(tc.isEntryEnabled()) Tr.exit(tc, "isSystemApp", "true");
                return true;
            }
        }

        if(tc.isEntryEnabled()) Tr.exit(tc, "isSystemApp", "false");
        return false;
    }

    protected String getSystemAppDeploymentPath(Repository repos, String appName) throws Exception {
        if (tc.isEntryEnabled()) Tr.entry(tc, "getSystemAppDeploymentPath", appName);

        ServerEntry serverEntry = getServerEntry("systemapps.xml");
        if (serverEntry == null) { // no systemapps.xml, or no entry for this server in it
            if (tc.isEntryEnabled()) Tr.exit(tc, "getSystemAppDeploymentPath", null);
            return null;
        }
        List systemAppDeployments = serverEntry.getDeployedApplications();
        String systemAppPath = null;
        int systemAppDeploymentsSize = systemAppDeployments.size();
        for (int x = 0; x < systemAppDeploymentsSize; x++) {
            String systemAppDeploymentName = (String)systemAppDeployments.get(x);
            String systemAppName = getApplicationName(systemAppDeploymentName);
            if (appName.equals(systemAppName)) {
                systemAppPath = expandVariable(systemAppDeploymentName);
            }
        }
            
        if (tc.isEntryEnabled()) Tr.exit(tc, "getSystemAppDeploymentPath", systemAppPath);
        return systemAppPath;
    }

    protected String expandVariable(String s) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "expandVariable", s);
        String v = s;
        try {
            VariableMap varMap = (VariableMap)WsServiceRegistry.getService(this, VariableMap.class);
            if (varMap!=null) {
                v = varMap.expand(s);
            }
        } catch (Exception e){
            // Variable not found.
            v = s;
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "expandVariable", v);
        return v;
    }


    /**
     *  Timer task that registers a listener for cluster weight updates.
     * Deferred by a Timer. When it fires, it registers the given TreeBuilder for
     * "type.cluster.weight.update" notifications on one cluster identity.
     */
    protected class RegisterClusterWeightListenerTask extends TimerTask {

        private final Identity clusterID;
        private final TreeBuilder listener;

        /**
         *  Constructor which initializes cluster weight listener.
         */
        public RegisterClusterWeightListenerTask(Identity clusterID, TreeBuilder listener) {
            this.clusterID = clusterID;
            this.listener = listener;
        }

        /**
         *  Execute the timer task
         */
        @Override
        public void run() {
            if (tc.isEntryEnabled()) {
                Tr.entry(tc, "registerClusterWeightListenerTask");
            }
            ClusterServiceFactory.getClusterService().registerInterest(listener, clusterID, "type.cluster.weight.update");
            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "registerClusterWeightListenerTask");
            }
        }
    }




    /**
     *  controls whether node documents in the config repository should be read
     *  @param the cell name
     *  @param the node name
     *  @throws Exception in case of unexpected errors
     *  @return true, node should be read
     */
    protected boolean shouldReadNode(String cellName, String nodeName) throws Exception {
        if ( !cellName.equals(myCellName) ) {
            // not in my cell
            if ( tc.isDebugEnabled() )  Tr.debug(tc, "don't read node: not my cell");
            return false;
        }
        else if ( ownsConfig ) {
            // in my cell and I'm hosting the configuration
            if ( tc.isDebugEnabled() )  Tr.debug(tc, "read node: config owner");
            return true;
        }
        else if ( ! nodeName.equals(myNodeName) )  {
            // not my node
            if ( tc.isDebugEnabled() )  Tr.debug(tc, "don't read node: not my node");
            return false;
        }
        else {
            // read my node
            if ( tc.isDebugEnabled() )  Tr.debug(tc, "read node: my node");
            return true;
        }
    }


    /**
     *  controls whether server documents in the config repository should be read
     *  @param the cell name
     *  @param the node name
     *  @param the server name
     *  @throws Exception in case of unexpected errors
     *  @return true, server should be read
     */
    protected boolean shouldReadServer(String cellName, String nodeName, String serverName) throws Exception {
        if ( !cellName.equals(myCellName) ) {
            // not in my cell
            if ( tc.isDebugEnabled() )  Tr.debug(tc, "don't read server: not my cell");
            return false;
        }
        else if ( ownsConfig ) {
            // in my cell and I'm hosting the configuration
            if ( tc.isDebugEnabled() )  Tr.debug(tc, "read server: config owner");
            return true;
        }
        else if ( ! nodeName.equals(myNodeName) )  {
            // not my node
            if ( tc.isDebugEnabled() )  Tr.debug(tc, "don't read server: not my node");
            return false;
        }
        else if(Util.isNodeAgent() && this.NA_READ_CHILDREN){
            if(myServerName.equals(serverName)){
                // read my node agent
                if ( tc.isDebugEnabled() )  Tr.debug(tc, "nodeagent read server: my server");
                return true;
            }else if(NA_READ_CHILDREN_DELAY>-1){
                if(isInitialized()){
                    // read my child servers
                    if ( tc.isDebugEnabled() )  Tr.debug(tc, "nodeagent initialized read server: child server");
                    return true;
                }else{
                    if ( tc.isDebugEnabled() )  Tr.debug(tc, "nodeagent not initialized read server: not reading child server");
                    return false;
                }
            }else{
                // read my child servers
                if ( tc.isDebugEnabled() )  Tr.debug(tc, "nodeagent read server: child server");
                return true;
            }
        }
        else if ( ! serverName.equals(myServerName) )  {
            // not my server
            if ( tc.isDebugEnabled() )  Tr.debug(tc, "don't read server: not my server");
            return false;
        }
        else {
            // read my server
            if ( tc.isDebugEnabled() )  Tr.debug(tc, "read server: my server");
            return true;
        }
    }

    /**
     *  controls whether module documents in the config repository should be read
     *  @param application in question
     *  @param clusters the module is deployed to
     *  @param module in question
     *  @param pendingNodes to be used (v1)
     *  @throws ODCException in case of unexpected errors
     *  @return true, module should be read
     */
    protected boolean shouldReadModule(ODCNode application,ODCNode[] clusters,Module module,Set pendingNodes) throws ODCException{

        if(inDMgr) return true;

        boolean accept = false;

        ODCNode myServerInTree = TargetTree.getMyServer();
        ODCNode myRealCluster = myServerInTree.getParent(odc.cluster);

        for ( int i = 0; i < clusters.length; i ++) {
            if(myRealCluster.equals(clusters[i])){
                accept = true;
                break;
            }
        }

        if(!accept){

            ODCNode moduleNode = null;
            if ( module.isWebModule() ) {
                moduleNode = application.getChild(odc.webModule,module.getUri());
            }else if ( module.isEjbModule() ) {
                moduleNode = application.getChild(odc.ejbModule,module.getUri());
            }

            if(moduleNode != null){
                // a module not deployed to my cluster is dropped from the pending nodes
                pendingNodes.remove(moduleNode);
            }

            if ( tc.isDebugEnabled() )  Tr.debug(tc, "module "+module.getUri()+" not deployed to my cluster");
            return false;
        }
        return true;

    }



    /**
     *  determines whether this is my cell
     *  @param the cell name
     *  @throws Exception in case of unexpected errors
     *  @return true, if it is my cell
     */
    protected boolean isMyCell(String cellName) throws Exception {

        boolean myCellFlag = true;

        if ( !cellName.equals(myCellName) ) {
            myCellFlag = false;
            if ( tc.isDebugEnabled() ) Tr.debug(tc, "not my cell");
        }
        else {
            if ( tc.isDebugEnabled() ) Tr.debug(tc, "is my cell");
        }

        return myCellFlag;
    }

    /**
     *  determines whether this is my node
     *  @param the cell name
     *  @param the node name
     *  @throws Exception in case of unexpected errors
     *  @return true, if it is my node
     */
    protected boolean isMyNode(String cellName, String nodeName) throws Exception {

        if ( !isMyCell(cellName) ) {
            return false;
        }
        else if ( ! nodeName.equals(myNodeName) ) {
            if ( tc.isDebugEnabled() ) Tr.debug(tc, "not my node");
            return false;
        }
        else {
            if ( tc.isDebugEnabled() ) Tr.debug(tc, "is my node");
            return true;
        }
    }

    /**
     *  determines whether this is my server
     *  @param the cell name
     *  @param the node name
     *  @param the server name
     *  @throws Exception in case of unexpected errors
     *  @return true, if it is my server
     */
    protected boolean isMyServer(String cellName, String nodeName, String serverName) throws Exception {

        if ( !isMyNode(cellName, nodeName) ) {
            return false;
        }
        else if ( ! serverName.equals(myServerName) ) {
            if ( tc.isDebugEnabled() ) Tr.debug(tc, "not my server");
            return false;
        }
        else {
            if ( tc.isDebugEnabled() ) Tr.debug(tc, "is my server");
            return true;
        }
    }





     /**
     *   loads the specified root object from a Resource in the repository
     *   @param the uri
     *   @return the root object
     */
    protected Object loadRootObject( String uri ) {

        if( tc.isEntryEnabled() ) {
            Tr.entry(tc, "loadRootObject", uri);
        }

        Object rootObject = null;

        try {
            DocumentContentSource docSource =
                ConfigRepositoryFactory.getConfigRepository().
                    extract( uri );
            if ( docSource != null ) {
                ResourceSet rs = new WASResourceSetImpl();
                org.eclipse.emf.common.util.URI uriContext =
                   org.eclipse.emf.common.util.URI.createFileURI(
                      docSource.getDocument().getURI());
                Resource r = rs.createResource(uriContext);
                r.load(docSource.getSource(), new java.util.HashMap());
                rootObject = r.getContents().get(0);
            }
        }
        catch ( Exception e ){
            if( tc.isDebugEnabled() ){
                 Tr.debug(tc, "TreeBuilder::loadRootObject:: "
                             + "Exception caught loading URI "+uri
                             + ". Exception " + e.getClass().getName() + " "
                              + e.getMessage());
            }
            FFDCFilter.processException(e, "com.ibm.ws.odc.TreeBuilder",
                                        "598", null);
        }

        if( tc.isEntryEnabled() ) {
            Tr.exit(tc, "loadRootObject", rootObject);
        }

        return rootObject;
    }








    /**
     *   uses reflection to get a specific Resource
     *   @param the ConfigRoot
     *   @param the path
     *   @return the EMF Resource
     */
    protected Resource getResource(ConfigRoot root, String path) {

        if ( tc.isEntryEnabled() ) {
            Tr.entry(tc, "getResource");
        }

        Resource resource = null;

        // call getResourceAbsolute on ConfigRootImpl through reflection

        Class implClass = null;

        try {
            implClass = Class.forName(
                                "com.ibm.ws.runtime.service.ConfigRootImpl");
        }
        catch ( ClassNotFoundException e ){
            Tr.debug(tc, e.toString(), e);
        }

        Class [] parameters = {String.class};

        Object [] arguments = new Object[1];
        arguments[0] = path;

        Method accessMethod = null;

        try {
            accessMethod = implClass.getMethod("getResourceAbsolute",
                                               parameters);
            resource = (Resource) accessMethod.invoke(root, arguments);
        }
        catch ( NoSuchMethodException e ){
            Tr.debug(tc, e.toString(), e);
        }
        catch (IllegalAccessException e){
            Tr.debug(tc, e.toString(), e);
        }
        catch (InvocationTargetException e){
            Tr.debug(tc, e.toString(), e);
        }

        if ( tc.isEntryEnabled() ) {
            Tr.exit(tc, "getResource");
        }

        return resource;
    }







    /**
     *   get a specific ServerIndex, using the cache if available
     *   @param the ServerIndex node name
     *   @return the ServerIndex instance
     */
    protected ServerIndex getServerIndex(String nodeName) throws Exception {

        ServerIndex serverIndex = null;
        boolean useCache        = false;

        // first try to get it from the cache

        if ( serverIndexCache != null ) {
            serverIndex = (ServerIndex) serverIndexCache.get(nodeName);
            useCache = serverIndex == null;
        }

        if ( serverIndex == null ) {

            Repository serverIndexRep =
                getRepository(myCellName, nodeName, null );

            ConfigRoot serverIndexRoot =
                serverIndexRep.getConfigRoot();

            Resource serverIndexResource =
                    serverIndexRoot.getResource(ConfigRoot.NODE,
                                                "serverindex.xml");

            serverIndex =
                   (ServerIndex) serverIndexResource.getContents().get(0);
        }

        // add it to the cache for subsequent lookups

        if ( useCache && serverIndex != null) {
            serverIndexCache.put(nodeName, serverIndex);
        }

        return serverIndex;
    }


    /**
     *   sets a custom property on the given node, if there is one
     *   @return the property descriptor, or null when the node is null
     */
    public static synchronized ODCPropertyDescriptor setODCCustomProperty(ODCNode node, String name, String value)
            throws ODCException {
        if (node != null) {
            return node.setProperty(name, value);
        }
        return null;
    }




    protected synchronized ODCNode getNullCluster() throws ODCException {
        if (_nullClusterNode == null) {
            _nullClusterNode = targetTree.createNode(
                "null.cluster", odc.cluster, odcMyCell);
            _nullClusterNode.setProperty(odc.clusterType, "generic");
        }
        return _nullClusterNode;
    }
    private ODCNode _nullClusterNode = null;


    /**
     * this adds the server to its cluster.
     * the cluster could have a generic name or single-server name.
     */
    protected ODCNode addServerToCluster(ODCNode server) throws Exception {

        if (tc.isEntryEnabled()) Tr.entry(tc, "addServerToCluster - " + server);

        ODCNode cluster = null;

        String serverName = server.getName();
        String nodeName = server.getParent().getName();
        ODCNode cell = server.getParent().getParent();
        String cellName = cell.getName();



        String clustersDir = getDir(cellName, null, null);
        Repository rep = getRepository(cellName, null, null);


        if (tc.isDebugEnabled()) Tr.debug(tc, "reading clusters directory");
        clustersDir = joinDir(clustersDir, "clusters");
        File clustersDirF = new File(clustersDir);
        if ( clustersDirF.exists() ) {


            // eliminate non directories
            File[] dirs = clustersDirF.listFiles(directoryFilter);
            if (dirs == null) {
                throw new IOException("unable to read clusters directory: "+ clustersDir);
            }

            File clusterDirF = null;
            final String clusterXmlName = "cluster.xml";
            ServerCluster realCluster = null;
            String clusterDirName = null;
            String clusterXmlPath = null;

            for (int i = 0; i < dirs.length; i++) {
                try {
                    clusterDirF = dirs[i];
                    clusterDirName = clusterDirF.getName();
                    clusterXmlPath = "clusters" + SEP
                            + clusterDirName + SEP + clusterXmlName;

                    Iterator clusterItr =
                        rep.getConfigRoot().getResource(ConfigRoot.CELL,
                                clusterXmlPath).getContents().iterator();
                    while (clusterItr.hasNext()) {
                        realCluster = (ServerCluster)clusterItr.next();

                        for (Iterator memberItr =
                                realCluster.getMembers().iterator();
                                     memberItr.hasNext();) {
                            ClusterMember member = (ClusterMember)memberItr.next();
                            if (member.getNodeName().equals(nodeName) &&
                                member.getMemberName().equals(serverName)) {

                                // this is in the cluster
                                cluster = cell.getChild(odc.cluster, realCluster.getName());
                                if ( cluster == null ) {
                                    cluster = readCluster(cell, realCluster.getName());
                                }
                                cluster.addNode(server);
                                setServerPropsByCluster(server, member);
                            }
                        }
                    }
                }
                catch (Throwable t) {
                    TrUtil.error(t, this, "addServerToCluster", tc);
                }
            }
            if (cluster==null) {
                cluster = addStandaloneServerToFakeCluster(server);
            }
        }
        else {
            // this is not in a cluster
            cluster = addStandaloneServerToFakeCluster(server);
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "addServerToCluster", "added to cluster " + cluster.getPath());
        return cluster;
    }


    /**
     * this adds a server to the fake cluster.  ie the cluster that the server would
     * be created in if the server was a single server.  These fake clusters are named
     * "<nodeName>:<serverName>"
     */
    protected ODCNode addStandaloneServerToFakeCluster(ODCNode server) throws Exception {

        if (tc.isEntryEnabled()) Tr.entry(tc, "addStandaloneServerToFakeCluster - " + server);
        ODCNode cluster = server.getNode(odc.cluster);
        if (cluster == null) {
            ODCNode node = server.getParent();


            String clusterName = node.getName() + ":" + server.getName();

            cluster = targetTree.createNode(
                clusterName, odc.cluster, node.getParent());
            cluster.setProperty(odc.clusterType, "single-server");
            cluster.setBooleanProperty(odc.clusterIsReal, false);

            ODCPropertyDescriptor serverTypeDescriptor =
                    cluster.getType().getPropertyDescriptor("serverType");

            if ( serverTypeDescriptor != null ) {
                cluster.setProperty(serverTypeDescriptor,
                                server.getProperty(odc.serverType));
            }

            cluster.addNode(server);

            String cloneId;
            String serverType = (String) server.getProperty(odc.serverType);
            if(Util.isProxy(serverType)) {
                cloneId = getODRCloneId(server);
            } else {
                cloneId = Integer.toHexString(server.getPath().hashCode());
            }
            server.setProperty(odc.serverCloneId, cloneId);
        }
        else {
            if (tc.isDebugEnabled()) Tr.debug(tc, server + " already member of " + cluster);
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "addStandaloneServerToFakeCluster - " + cluster);

        return cluster;
    }




    /**
     *  On a cluster weight update, sets the desired weight on the matching server of my node.
     */

    public void notify(Identity waiter, String type, Object data) {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "notify", new Object[] { waiter, type, data });

        try {
            if (type.equals("type.cluster.weight.update") && data instanceof Identity) {
                Identity identity = (Identity) data;
                int weight = ClusterManagementFactory.getClusterManagement().getDesiredWeight(waiter, identity);
                String nodeName = (String) identity.getProperties().get("NODENAME");
                if (tc.isEntryEnabled())
                    Tr.debug(tc, "nodeName=" + nodeName);
                if(nodeName!= null && nodeName.equals(odcMyNode.getName())){
                    String serverName = (String) identity.getProperties().get("MEMBERNAME");
                    if (tc.isEntryEnabled())
                        Tr.debug(tc, "serverName=" + serverName);
                    ODCNode serverNode = odcMyNode.getNode(odc.server, serverName);
                    if (serverNode != null) {
                        //update server weight
                        ODCPropertyValueWrapper wrapper = new ODCPropertyValueWrapper(Integer.valueOf(weight), ODCPropertyValueWrapper.FORCE);
                        serverNode.setProperty(odc.serverWeight, wrapper);
                    }
                }
            }

        } catch (Throwable th) {
            TrUtil.warning(th, this, "notify", tc);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "notify");
    }


     protected void addClustersListener() throws Exception {
         if (tc.isEntryEnabled()) Tr.entry(tc, "addClustersListener");
         ODCNode[] clusterNodes = odcMyCell.getNodes(odc.cluster);
         for (int i = 0; i < clusterNodes.length; i++) {
             ODCNode clusterNode = clusterNodes[i];
             registerServerWeightListener(clusterNode.getName());
         }
         if (tc.isEntryEnabled()) Tr.exit(tc, "addClustersListener");
     }


    protected void registerServerWeightListener(String clusterName) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "registerServerWeightListener", clusterName);
        Identity clusterID = getClusterIdentityFromClusterName(myCellName, clusterName);
        timer.schedule(new RegisterClusterWeightListenerTask(clusterID, this), 0);
        if (tc.isEntryEnabled()) Tr.exit(tc, "registerServerWeightListener", clusterName);
    }


    public static Identity getClusterIdentityFromClusterName(String cellName, String clusterName) {
        Map props = new HashMap();
        props.put("CELLNAME", cellName);
        props.put("CLUSTERNAME", clusterName);
        return ClusterServiceFactory.getClusterService().getIdentity(props);
    }


    public void refresh() throws Exception {
        if(isStandByDmgr()) {
            return;
        }
        synchronized (targetTree) {
            targetTree.beginTransaction("Transition to ACTIVE");
            odcMyServer.setProperty(odc.serverState, "STARTED");
            odcMyServer.setProperty(odc.serverWeight, getServerUpWeight(odcMyServer));
            odcMyServer.setProperty(odc.serverReachable, new ODCPropertyValueWrapper(Boolean.valueOf(true),0));
            targetTree.commitTransaction();
        }
    }

    protected void setMyServerState(String newState) {

        if (tc.isEntryEnabled()) Tr.entry(tc, "setMyServerState", newState);
        if (newState.equals(myServerState)) {
            if (tc.isEntryEnabled()) Tr.exit(tc, "setMyServerState", "no change");
            return;
        }

        String oldState = myServerState;
        myServerState = newState;

        if (odcMyServer == null) {
            if (tc.isEntryEnabled()) Tr.exit(tc, "setMyServerState", "my server is null");
            return;
        }

        boolean startODCGroup = false;

        synchronized (targetTree) {
            try {
                targetTree.beginTransaction("TreeBuilder.setMyServerState");

                if (myServerState.equals("STARTED") && isStandByDmgr()) {
                    odcMyServer.setProperty(odc.serverState, "STARTED");
                } else {
                    odcMyServer.setProperty(odc.serverState, myServerState);
                }

                if (oldState.equals("STARTED")) {
                    //save serverWeight to serverUpWeight when server goes down.
                    Integer weightToSave = (Integer) odcMyServer.getProperty(odc.serverWeight);
                    if (weightToSave.intValue() != 0) {
                        setServerUpWeight(odcMyServer, weightToSave);
                    }
                    odcMyServer.setProperty(odc.serverWeight, DOWN_WEIGHT);

                } else if (myServerState.equals("STARTED")) {

                    if ( ! isStandByDmgr() ) {
                        odcMyServer.setProperty(odc.serverWeight, getServerUpWeight(odcMyServer));
                        odcMyServer.setProperty(odc.serverReachable,
                                new ODCPropertyValueWrapper(Boolean.valueOf(true), 0));
                    }
                    else {
                        // leave the standby dmgr out of routing, yet it still comes up and down
                        odcMyServer.setProperty(odc.serverWeight, DOWN_WEIGHT);
                    }

                    startODCGroup = true;
                }

                targetTree.commitTransaction();

                if (startODCGroup) {
                    startODCGroup();
                }
            }
            catch (Throwable t) {
                TrUtil.warning(t, this, "setMyServerState", tc);
                targetTree.rollbackTransaction();
            }
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "setMyServerState");
    }






    public boolean isStandByDmgr() {

        String result = System.getProperty("com.ibm.ws.xd.dmgr.standby");


        if (tc.isDebugEnabled()) Tr.debug(tc, "standby", "standbyDmgr=" + result);

        return result != null && result.equals("true");
    }

    
    
    
    
    
    public LocalEventListener getLocalEventListener() {
        return localEventListener;
    }
    
    
    
    
    
    static {
        platformHelper = PlatformHelperFactory.getPlatformHelper();
        isZos = platformHelper.isZOS();
        isZosServantOrCRA =
            (platformHelper.isZOS() && (platformHelper.isServantJvm() || platformHelper.isCRAJvm()));
    }


    //------------------------------------------------------
    // Configure and deploy events
    //------------------------------------------------------
    private class LocalEventListener implements DeployedObjectListener, PropertyChangeListener, ConfigChangeListener, ChainEventListener {
        private final ArrayList startupEventQueue = new ArrayList();
        private boolean processLocalEvents = false;

        public LocalEventListener() {}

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

            ODCUtil.manageTree(targetTree);

            if (tc.isEntryEnabled())
                Tr.exit(tc, "addLocalListeners");
        }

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

        public void processQueuedEvents() throws Exception {
            if (tc.isEntryEnabled())
                Tr.entry(tc, "processQueuedEvents");

            synchronized (startupEventQueue) {
                if (processLocalEvents) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "local events already being processed");
                    return;
                }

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
                            if (stop) {
                                if (ccItems.size() > 0)
                                    Tr.warning(tc, "STOPPING " + CNAME + ": queue size " + ccItems.size(), ccItems);
                                else if (tc.isDebugEnabled())
                                    Tr.debug(tc, "STOPPING " + CNAME);
                                break;
                            }
                            if (ccItems.size() > 0) {
                                event = ccItems.removeFirst();
                            } else {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "no queued config change to process");
                            }
                        }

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
}// end of class TreeBuilder
