package com.ibm.ws.odc.nd.cell;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.websphere.management.application.EditionHelper;
import com.ibm.websphere.models.config.appdeployment.ApplicationDeployment;
import com.ibm.websphere.plugincfg.generator.VariableManager;
import com.ibm.ws.exception.RuntimeError;
import com.ibm.ws.exception.RuntimeWarning;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCNodeImpl;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.XmlParser;
import com.ibm.ws.odc.nd.util.CellPropertyListener;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.ws.runtime.deploy.DeployedApplication;
import com.ibm.ws.runtime.deploy.DeployedModule;
import com.ibm.ws.runtime.deploy.DeployedObject;
import com.ibm.ws.runtime.deploy.DeployedObjectEvent;
import com.ibm.ws.util.PlatformHelper;
import com.ibm.ws.wsgroup.nd.odc.ODCGroup;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCTree;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import javax.management.ObjectName;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile;

/**
 * Builds the ODC target tree from the cell configuration and keeps it current from deployed-object
 * state changes, cluster changes and, in the node agent, ODC tree events.
 */
public class TreeBuilder extends TreeBuilderHelper implements ODCComponent, ClusterObserver, ODCListener {

    public static final String SPEED_FACTOR_OVERRIDE_SPEC = "SpeedFactorOverrideSpec";

    protected static final String TYPE_CLUSTER_WEIGHT_UPDATE = "type.cluster.weight.update";
    private static final TraceComponent tc = TrUtil.register(TreeBuilder.class);

    public static final String NULL_CLUSTER = "null.cluster";

    protected static final String SEP = File.separator;

    protected static final String WEB_INF = "WEB-INF";

    protected static final Integer DOWN_WEIGHT = new Integer(0);
    protected static final Integer DEFAULT_UP_WEIGHT = new Integer(1);
    protected static final Integer ANY_PORT = new Integer(-1);

    protected static final boolean isZos;
    protected static final boolean isZosServantOrCRA;

    protected static final boolean JAVAX_WSDL_VERBOSE =
                    Boolean.getBoolean("javax.wsdl.verbose");

    protected static final String CUSTOMPROP_SPECIAL_SERVLET_URIS = "ODCSpecialServletUris";

    /**
     * This is a daemon timer, so pending tasks do not keep the JVM alive.
     */
    protected final static Timer timer = new Timer(true);

    final protected static PlatformHelper platformHelper;

    // local working instance data
    protected final Set vhostExcludes = new HashSet();
    protected final Set chainExcludes = new HashSet();

    protected final Set upNodes = new HashSet();

    protected final HashMap serverUpWeights = new HashMap();

    protected final VariableManager varMgr = new VariableManager();

    protected final HashMap appsRead = new HashMap();
    protected ODCNode odcMyCell = null;
    protected ODCNode odcMyNode = null;
    protected ODCNode odcMyServer = null;

    protected ODCNode odcMyProxyContainer = null;
    protected final String nodesDir;

    protected String myServerState = "STARTING";

    protected ODCTreeImpl targetTree = null;

    protected boolean listenersAdded = false;
    protected ObjectName appManagementName = null;

    protected boolean initialized = false;
    protected HashMap serverIndexCache = null;

    // worker thread used to handle config changes
    protected ConfigChangeWorker ccWorker = null;
    protected static final boolean CCWORKER_DISABLED;

    protected final LocalEventListener localEventListener = new LocalEventListener();
    protected Object sslDirect;
    protected Object sslOffLoad;
    protected Object sslOnLoad;

    // ODC events of interest - instantiated in constructor
    protected ODCEventType[] interestEvents;

    public static final String APP_CHANGES = "app_changes";

    public static final String SERVICEPOLICY_UPDATE_REQD = "servicepolicy_update_reqd";

    public static final String NODEGROUP_UPDATE_REQD = "nodegroup_update_reqd";

    public static final String APPLICATION_SERVER = "APPLICATION_SERVER";
    public static final String TOMCAT_SERVER = "TOMCAT_SERVER";

    // set from com.ibm.proxy.enable.static.routing; when true the target tree is
    // also loaded from static XML files after it has been built
    protected boolean isStaticTargetTree = false;

    protected HashMap overrideCloneIDs;

    protected Set specialServletUris = new HashSet();

    /**
     * These finals are assigned in both constructor branches. Outside the node agent they are
     * always false and -1.
     */
    protected final boolean NA_READ_CHILDREN;
    protected final long NA_READ_CHILDREN_DELAY;

    public TreeBuilder() throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "constructor");

        // The tree is a shared singleton. This builder registers itself with it before any other
        // setup.
        targetTree = (ODCTreeImpl) TargetTree.getTree();
        targetTree.setTreeBuilder(this);

        // ProtocolMap is resolved reflectively. If it is not on the classpath, the constructor
        // throws. The argument to get is ignored for static fields.
        Class pmClass = Class.forName("com.ibm.wsspi.dwlm.client.ProtocolMap");
        sslDirect = pmClass.getField("DIRECT").get(pmClass);
        sslOffLoad = pmClass.getField("SSL_OFFLOAD").get(pmClass);
        sslOnLoad = pmClass.getField("SSL_ONLOAD").get(pmClass);

        // This path is relative and always uses '/', not SEP.
        nodesDir = "cells/" + myCellName + "/nodes/";

        // Both properties are comma-separated lists. Their defaults exclude the admin host and the
        // admin inbound chains.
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

        if (inNodeAgent) {
            // The node agent is only interested in cluster and server events.
            interestEvents = new ODCEventType[] { odc.cluster, odc.server };

            // whether the node agent should read server children
            NA_READ_CHILDREN = "true".equalsIgnoreCase(System.getProperty("ODCNodeAgentReadChildren", "true").trim());

            if (tc.isDebugEnabled())
                Tr.debug(tc, "NodeAgent will read server children: " + NA_READ_CHILDREN);

            // delay before reading server children; a non-numeric value disables the delayed read
            String delayIn = System.getProperty("ODCNodeAgentReadChildrenDelay", "5000").trim();
            // Only plain non-negative digits are accepted. For example, "5000" gives 5000 ms,
            // while "5s", "-1" or "" give -1, which disables the delayed read. A digit string
            // beyond the long range makes parseLong throw out of the constructor.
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

        if (tc.isEntryEnabled())
            Tr.entry(tc, "start");

        // add the local listeners before init() so events arriving during initialization are kept
        localEventListener.addLocalListeners();

        new CellPropertyListener().start();

        init();

        // Only the node agent listens to tree events, and only after init has built the tree.
        if (inNodeAgent)
            targetTree.addListener(this);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "start");
    }

    public void stop() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "stop");

        // Each shutdown step has its own try, so a failing ODCGroup stop does not keep the local
        // listeners registered.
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

        targetTree.stop();

        // stop any remaining timers
        timer.cancel();

        if (tc.isEntryEnabled())
            Tr.exit(tc, "stop");
    }

    protected void init() throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "init");

        // initialized is set only after a successful commit, so a failed init can be retried by
        // calling init again. A second call after success does nothing.
        if (initialized) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "init", "already initialized");
            return;
        }

        long startTime = System.currentTimeMillis();

        // The property only has an effect when it is "true" or "false" (case-insensitive). Any
        // other value leaves static routing off.
        isStaticTargetTree = false;

        // Tree mutations hold the tree monitor and run inside a transaction, so other threads
        // never see a half-built tree. Every exit path must either commit or roll back.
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
                if (System.getProperty("targetTreeXmlPath") != null)
                    targetTreeXmlPath = System.getProperty("targetTreeXmlPath");

                // The cache exists only for the build. It is released after commit, but a failed
                // build leaves it in place.
                serverIndexCache = new HashMap();

                // Always need to build the target tree at first
                buildTargetTree();

                if (isStaticTargetTree)
                    // populate the tree further from the static xml files
                    loadStaticTargetTree(targetTreeXmlPath);

                targetTree.commitTransaction();

                initialized = true;
                serverIndexCache = null;
            } catch (Throwable e) {
                TrUtil.warning(e, this, "init", tc);

                targetTree.rollbackTransaction();
            }
        }

        // This is logged even after a rollback, and then counts whatever nodes the tree still
        // holds.
        Tr.info(tc, "INIT " + (System.currentTimeMillis() - startTime) +
                    " ms. nodes:" + targetTree.getAllNodes().length);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "init");
    }

    public void processQueuedEvents() throws Exception {
        localEventListener.processQueuedEvents();
    }

    protected void startODCGroup() throws Exception {
        ODCGroup.getInstance(targetTree).start();
    }

    protected void stopODCGroup() throws Exception {
        ODCGroup.getInstance(targetTree).stop();
    }

    // modules can be started/stopped independently of their containing application
    public void stateChanged(DeployedObjectEvent doe) throws RuntimeError, RuntimeWarning {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "stateChanged", doe);

        String property = doe.getPropertyName();
        // Only "state" changes are handled. getPropertyName must not return null, or equals throws
        // before any tree work.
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
        ModuleFile moduleFile = depObj.getModuleFile();

        // The casts rely on EAR events carrying a DeployedApplication and WAR or EJB jar events
        // carrying a DeployedModule. EAR and WAR events whose ApplicationDeployment is null fall
        // through to the final else and are ignored. EJB jars are accepted without that check.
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

        appName = dapp.getName();

        // resolve the name of the active edition
        if (EditionHelper.isEditionSupportEnabled())
        {
            try {
                // odcMyNode and odcMyServer must already be set by initMyNodes. The original
                // exception is not chained into the RuntimeError.
                appName = getAppNameOfActiveEdition(odcMyNode.getName(), odcMyServer.getName(), appName);
            } catch (Exception e) {
                throw new RuntimeError("Could not determine active application edition");
            }
        }

        // The first serverApplication node under this server whose name equals the base name, or
        // starts with it and contains "-edition", is taken. When none matches, the
        // edition-resolved appName is used instead.
        String tempAppName = getAppNameOfRunningEdition(dapp.getName());

        if (null == tempAppName)
        {
            tempAppName = appName;
        }

        if (tc.isDebugEnabled())
            Tr.debug(tc, "config=" + appName + " state=" + tempAppName);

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
            // The literal "null" is only a placeholder. Application-level events never use
            // moduleName.
            moduleName = "null";
        }

        Object newValue = doe.getNewValue();

        synchronized (targetTree) {
            targetTree.beginTransaction("TreeBuilder.stateChanged");

            try {
                if (dmod == null) { // app state changed

                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "app " + appName + " state changed to " + newValue);

                    // create reference "node" for application
                    if (newValue.equals("STARTING")) {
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

                            ODCNode anode = odcMyCell.getNode(odc.application, tempAppName);

                            if (anode != null) {
                                ODCNode[] cn = anode.getChildren(odc.webModule);
                                for (int i = 0; i < cn.length; i++) {
                                    // Only this server's children are removed, never the
                                    // cell-level application node or its module children. A module
                                    // that stops on its own is not removed here, because the
                                    // module branches only react to STARTED.
                                    odcMyServer.removeChild(cn[i]);
                                }

                                // also remove EJB modules
                                ODCNode[] ejbNodes = anode.getChildren(odc.ejbModule);
                                for (int i = 0; i < ejbNodes.length; i++) {
                                    odcMyServer.removeChild(ejbNodes[i]);
                                }
                            }
                        } else {
                            // Any other state (for example INSTALLED) is recorded on the
                            // serverApplication node, creating it if needed.
                            ODCNode appNode = targetTree.createNode(appName, odc.serverApplication,
                                                            odcMyServer);
                            appNode.setProperty(odc.serverApplicationState, newValue);
                        }
                    } // end else

                } else if (moduleFile.isWARFile()) { // web or ejb module state change
                    // Nothing happens if the application or module node is not in the tree yet,
                    // for example when STARTED arrives before the application's STARTING event has
                    // built it.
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
                        ODCNode node = (ODCNode) appList[c];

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
        if (tc.isEntryEnabled())
            Tr.entry(tc, "loadStaticTargetTree", targetTreeXmlPath);

        if (targetTreeXmlPath == null) {
            // Example: configRoot "/opt/p1/config/" loses its trailing separator, giving parent
            // "/opt/p1" and path "/opt/p1/etc/<server>/". configRoot must not be empty, or
            // charAt(-1) throws. A root whose only separator is at index 0, such as "/config", is
            // rejected.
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

        File file = new File(targetTreeXmlPath);
        if (!file.exists() || !file.isDirectory()) {
            String message = targetTreeXmlPath + " is not found or is not a directory";
            if (tc.isDebugEnabled())
                Tr.debug(tc, message);
            throw new Exception(message);
        }

        if (tc.isDebugEnabled())
            Tr.debug(tc, "Target Tree xml path is found: " + targetTreeXmlPath);

        // Every entry in the directory is parsed, in listFiles order. A subdirectory makes
        // FileInputStream throw, which rolls back the whole init.
        File[] files = file.listFiles();
        if (files.length == 0)
        {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "No tree files found in path " + targetTreeXmlPath);
            throw new Exception("No tree files found in path " + targetTreeXmlPath);
        }

        for (int i = 0; i < files.length; i++) {
            FileInputStream fig = new FileInputStream(files[i]);
            XmlParser parser = new XmlParser(targetTree, odc);

            //Populate the tree in memory from xml
            if (tc.isDebugEnabled())
                Tr.debug(tc, "start parsing file: " + files[i].getAbsolutePath());
            parser.parse(fig, false, null);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "end parsing file: " + files[i].getAbsolutePath());

            fig.close();
        }

        // First, setting up myCell, myNode, myServer
        initMyNodes(targetTree);

        if (odcMyProxyContainer != null)
            initProxyContainer(odcMyProxyContainer, targetTree);

        // Finally: check stand-alone servers and add them to a cluster
        checkStandAloneServers(targetTree);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "loadStaticTargetTree", targetTreeXmlPath);

    }

    protected void initMyNodes(ODCTree targetTree) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "initMyNodes", targetTree);

        // Each lookup depends on the previous one. A missing cell, node or server throws, which
        // rolls back init.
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

        // The proxy container is optional. If it is absent, odcMyProxyContainer keeps its previous
        // value.
        ODCNode proxyContainer = odcMyServer.getNode(odc.proxyContainer);
        if (proxyContainer != null) {
            odcMyProxyContainer = proxyContainer;
            TargetTree.setMyProxyContainer(odcMyProxyContainer);
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "initMyNodes", targetTree);
    }

    protected void initProxyContainer(ODCNode pc, ODCTree targetTree) throws ODCException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "initProxyContainer", targetTree);

        // This works on a snapshot of all nodes and compares node types by name.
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
        if (tc.isEntryEnabled())
            Tr.entry(tc, "checkStandAloneServers", targetTree);

        ODCNodeImpl[] odtNodes = ((ODCTreeImpl) targetTree).getAllNodes();

        for (int i = 0; i < odtNodes.length; i++) {
            String typeName = odtNodes[i].getType().getName();

            if (typeName.equals(odc.server.getName())) {
                ODCNodeImpl node = (ODCNodeImpl) odtNodes[i];

                // Node agents are never clustered. Only servers with no cluster parent are passed
                // to addServerToCluster.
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

}
