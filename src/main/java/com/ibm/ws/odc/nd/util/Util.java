package com.ibm.ws.odc.nd.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.models.config.topology.cluster.ClusterMember;
import com.ibm.websphere.models.config.topology.cluster.ServerCluster;
import com.ibm.ws.odc.nd.cell.TreeBuilderHelper;
import com.ibm.ws.p2p.P2PBridgeHelper;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.ws.util.PlatformHelper;
import com.ibm.ws.util.PlatformHelperFactory;
import com.ibm.ws.xd.agent.config.manager.prefs.ConfigService;
import com.ibm.ws.xd.util.SecurityHelper;
import com.ibm.ws.xd.util.XD;
import com.ibm.ws.xd.util.XDPlatformHelper;
import com.ibm.wsspi.hamanager.bboard.BulletinBoardScopes;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * ODC framework utility code
 * 
 */
public class Util {

    private static final TraceComponent tc = TrUtil.register(Util.class);

    /** Process Type String is used for idenitfying Deployment Manager servers **/
    public static final String DEPLOYMENT_MANAGER_PROCESS = "DeploymentManager";

    /** Process Type String is used for idenitfying Node Agent servers **/
    public static final String NODE_AGENT_PROCESS = "NodeAgent";

    /** Process Type String is used for idenitfying Application Servers servers **/
    public static final String MANAGED_PROCESS = "ManagedProcess";

    /**
     * Process Type String is used for idenitfying Standalone Application
     * Servers servers
     **/
    public static final String STANDALONE_PROCESS = "UnManagedProcess";

    /** Process Type String is used for idenitfying Agents **/
    public static final String MIDDLEWARE_AGENT_PROCESS = "MIDDLEWARE_AGENT";

    /**
     * Server Type String is used for idenitfying Proxy servers running in
     * XDF/WXD mode
     **/
    public static final String PROXY_SERVER_TYPE = "PROXY_SERVER";

    /**
     * Server Type String is used for idenitfying Proxy servers running ODR mode
     **/
    public static final String ODR_TYPE = "ONDEMAND_ROUTER";

    /** Server Type String is used for idenitfying Application server **/
    public static final String APPLICATION_SERVER_TYPE = "APPLICATION_SERVER";

    /** URI for wxd templates */
    public static final String TEMPLATES_URI = "templates/servertypes/";

    /** ServerTypeMetadata property marking other (foreign) servers */
    public static final String IS_OTHERSERVER = "isOtherServer";

    /**
     * Add a local cache util methods to see if we are talking to application
     * servers, ODR, dmgr or nodeAgent
     **/
    private static String myProcessType = null;
    private static String myServerType = null;
    private static String myCellName = null;
    private static String myNodeName = null;
    private static String myServerName = null;

    /** List of foreign server types we manage */
    private static Set<String> foreignServerTypes = null;

    /**
     * Determine if my server type is application server
     * 
     */
    public static boolean isApplicationServer() {
        return Util.APPLICATION_SERVER_TYPE.equals(Util.getMyServerType());
    }

    /**
     * Determine if I am deployment manager server
     * 
     */
    public static boolean isDmgr() {
        return Util.isDmgr(Util.getMyProcessType());
    }

    /**
     * Determine if I am node agent server
     * 
     */
    public static boolean isNodeAgent() {
        return Util.isNodeAgent(Util.getMyProcessType());
    }

    /**
     * Determine if I am application server
     * 
     */
    public static boolean isManagedProcess() {
        return Util.isManagedProcess(Util.getMyProcessType());
    }

    /**
     * Determine if I am stand alone server
     * 
     */
    public static boolean isStandAlone() {
        return Util.isStandAlone(Util.getMyProcessType());
    }

    /**
     * Determine if I am ODR or proxy server
     * 
     */
    public static boolean isProxy() {
        return Util.isProxy(Util.getMyServerType());
    }

    /**
     * Determine if I am ODR server
     * 
     */
    public static boolean isODR() {
        return Util.isODR(Util.getMyServerType());
    }

    /**
     * Determine if a server process is a deployment manager
     * 
     */
    public static boolean isDmgr(String processType) {
        // These helpers throw NullPointerException on a null type; the constant is not used as the
        // receiver.
        return processType.equals(Util.DEPLOYMENT_MANAGER_PROCESS);
    }

    /**
     * Determine if a server processis a node agent
     * 
     */
    public static boolean isNodeAgent(String processType) {
        return processType.equals(Util.NODE_AGENT_PROCESS);
    }

    /**
     * Determine if a server process is a server
     * 
     */
    public static boolean isManagedProcess(String processType) {
        return processType.equals(Util.MANAGED_PROCESS);
    }

    /**
     * Determine if a server process is standalone server
     * 
     */
    public static boolean isStandAlone(String processType) {
        return processType.equals(Util.STANDALONE_PROCESS);
    }

    /**
     * Determine if a server type is a Proxy server
     * 
     */
    public static boolean isProxy(String serverType) {
        // Both XDF/WXD proxy servers and ODRs count as proxies.
        return (serverType.equals(Util.PROXY_SERVER_TYPE) || serverType.equals(Util.ODR_TYPE));
    }

    /**
     * Determine if a server is a DMZ ODR
     * 
     */
    public static boolean isDMZOdr() {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "isDMZOdr");
        }
        boolean rc = false;
        try {
            // NoSuchMethodError is caught so the call links against an XD class without isDMZOdr
            // and then reports false.
            rc = XD.isDMZOdr();
        } catch (NoSuchMethodError e) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Caught NoSuchMethodError");
        }
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "isDMZOdr", rc);
        }
        return rc;
    }

    /**
     * Determine if a server type is an ODR server
     * 
     */
    public static boolean isODR(String serverType) {
        return (serverType.equals(Util.ODR_TYPE));
    }

    /**
     * Return the process type of my current server
     * 
     */
    public static String getMyProcessType() {
        /** cache the process type since, it does not change **/
        if (Util.myProcessType == null) {
            // The lookups below are cached in static fields without synchronization; concurrent
            // first calls may each query, but they store the same value.
            try {
                Util.myProcessType = AdminServiceFactory.getAdminService().getProcessType();
            } catch (java.lang.NoClassDefFoundError e) {
                /**
                 * This is not a websphere process and therefore asume that we
                 * are MIDDLEWARE_AGENT
                 **/
                Util.myProcessType = Util.MIDDLEWARE_AGENT_PROCESS;
            } catch (NullPointerException e) {
                /** no admin service available */
                Util.myProcessType = "OFFLINE_PROCESS_TYPE";
            }
        }
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "my process type is " + Util.myProcessType);
        }
        return (Util.myProcessType);
    }

    /**
     * Return the server type of my current server
     * 
     */
    public static String getMyServerType() {

        /** cache the server type since, it does not change **/
        if (Util.myServerType == null) {
            try {
                Util.myServerType = AdminServiceFactory.getAdminService().getServerType();
            } catch (java.lang.NoClassDefFoundError e) {
                /** This is not a websphere process */
                Util.myServerType = ConfigService.getConfigService().getServerType();
            } catch (NullPointerException e) {
                /** no admin service available */
                Util.myServerType = "OFFLINE_SERVER_TYPE";
            }
        }
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "my server type is " + Util.myServerType);
        }
        return (Util.myServerType);
    }

    public static File getPerServerFile(String fileName) throws IOException {
        return getPerServerFile("", fileName);
    }

    /**
     * Method to retrieve a file for the current server. Retreival is based on
     * the servers name. A directory name cn point to an hierachical directory
     * off the root.
     * 
     * @return File object for the requested file in the PerServerFilters
     *         directory
     * @throws IOException
     */
    public static File getPerServerFile(String subDirectory, String fileName) throws IOException {
        File dir;
        File file;
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getPerServerFile", fileName);
        }
        PlatformHelper ph = PlatformHelperFactory.getPlatformHelper();
        if (ph != null) {
            // On z/OS servant or CRA JVMs there is no per-server filter file; callers must handle
            // a null return.
            if (ph.isBaseServantJvm() || ph.isCRAJvm()) {
                if (tc.isEntryEnabled()) {
                    Tr.exit(tc, "getPerServerFile", "in Z CRA or Servant Regtion");
                }
                return null;
            }
        } else {
            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "getPerServerFile", "could not reach Platform Helper");
            }
            return null;
        }
        String prop = System.getProperty("server.root");
        if (prop == null) {
            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "getPerServerFile", "server.root not set");
            }
            return null;
        }
        String fileHome = DoPrivUtil.getMyServerName();
        // subDirectory is appended directly to the server name with no separator, so callers must
        // supply a leading "/" themselves; the empty string yields the server's own directory. For
        // example server.root "/was", server "s1" and subDirectory "/x" give
        // "/was/installedFilters/wlm/s1/x".
        dir = new File(prop + "/installedFilters/wlm/" + fileHome + subDirectory);
        if (!DoPrivUtil.exists(dir)) {
            if (!DoPrivUtil.mkdirs(dir)) {
                throw new IOException("unable to create directory: " + dir.getAbsolutePath());
            }
        }
        // ".xml" is always appended, so fileName must be given without an extension.
        file = new File(dir, fileName + ".xml");
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getPerServerFile", file);
        }
        return file;
    }

    /**
     * Helper routine to make a unique name for an odc edge based on the 2 nodes
     * 
     * 
     */
    public static String makeEdgeLongName(ODCNode aThis, ODCNode otherNode) {
        return makeEdgeLongName(aThis.getPath(), otherNode.getPath());
    }

    /**
     * Helper routine to make a unique name for an odc edge based on the 2 node
     * paths
     * 
     * 
     */
    public static String makeEdgeLongName(String thisPath, String otherNodePath) {
        // For example paths "a/b" and "c/d" give "a/b::c/d"; the order of the arguments matters,
        // so swapping the nodes gives a different name.
        return thisPath + "::" + otherNodePath;
    }

    /**
     * Helper routine to decide if a server is routeable
     * 
     */
    public static boolean isRoutableServerType(String serverType) {

        /** return if not found **/
        if (serverType == null) {
            return false;
        }

        /**
         * routable server types are all servers except Proxies or anything that
         * ends with AGENT
         **/
        return (!Util.PROXY_SERVER_TYPE.equals(serverType) && !Util.ODR_TYPE.equals(serverType) && !serverType.endsWith("AGENT"));
    }

    /** cell (member) hashmap for knowedge of cell **/
    private static final HashMap cellMap = new HashMap();

    /**
     * Routine to query if a target cell is connected. This is determined by
     * whether there are servers available in that cell
     */
    public static synchronized boolean connectedToCell(String cell) {
        /** cache cell information to make a query of the registry once */
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "connectedToCell - cell=" + cell);
        }
        // With static routing enabled every cell is treated as connected, and nothing is cached.
        if (isStaticTargetTree()) {
            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "connectedToCell - true, static tree");
            }
            return true;
        }

        /**
         * cell is local, return true
         */
        if (cell.equals(getMyCellName())) {
            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "connectedToCell - true, mycell");
            }
            return true;
        }
        /**
         * fake cells, return true
         */
        if (cell.equals(System.getProperty("odc.foreign.cellName", "ForeignCell"))) {
            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "connectedToCell - true, fake cell ForeignCell");
            }
            return true;
        }
        Boolean answer = (Boolean) cellMap.get(cell);
        if (answer != null) {
            if (tc.isEntryEnabled()) {
                Tr.exit(tc, "connectedToCell - answer=" + answer);
            }
            return answer.booleanValue();
        }
        boolean found = false;
        try {

            BulletinBoardScopes t = (BulletinBoardScopes) WsServiceRegistry.getService(Util.class, BulletinBoardScopes.class);
            /** create a property */
            HashMap scopeProperties = new HashMap();
            /** check if we are in the registry */
            scopeProperties.put("cellName", cell);
            if (t.getRemoteScope(scopeProperties) != null) {
                found = true;
            }

        } catch (Exception e) {
            if (tc.isDebugEnabled()) {
                TrUtil.ffdc(e, Util.class, "connectedToCell", tc);
            }

        }
        // This second lookup overwrites the bulletin board result, so the cached answer reflects
        // only the P2P bridge cell list unless that lookup throws, in which case the earlier
        // result stands.
        try {
            found = P2PBridgeHelper.getCellNames().contains(cell);

        }
        /**
         * something went wrong, assume that we did not find the cell
         */
        catch (Exception e) {
            TrUtil.ffdc(e, Util.class, "connectedToCell", tc);
        }
        // Both positive and negative answers are cached per cell until removeCellMapMember evicts
        // the entry, so a cell that connects later stays false until it is removed.
        cellMap.put(cell, new Boolean(found));
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "connectedToCell - found=" + found);
        }
        return found;
    }

    public static synchronized void removeCellMapMember(String cellName) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "removeCellMapMember", cellName);
        }
        Object answer = cellMap.remove(cellName);
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "removeCellMapMember", answer);
        }
        return;
    }

    public static boolean isStaticTargetTree() {
        if (Util.tc.isEntryEnabled())
            Tr.entry(Util.tc, "isStaticTargetTree");
        boolean returnVal = false;
        String prop = System.getProperty("com.ibm.proxy.enable.static.routing");
        if (prop != null) {
            // if user set this property explicitly, then set to true only if
            // "true" string was used
            if (prop.equalsIgnoreCase("true")) {
                returnVal = true;
            } else if (prop.equalsIgnoreCase("false")) {
                returnVal = false;
            }
        }
        if (Util.tc.isEntryEnabled())
            Tr.exit(Util.tc, "isStaticTargetTree - " + returnVal);
        return returnVal;

    }

    public static String getMyServerName() {

        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getMyServerName");
        }

        if (Util.myServerName == null) {
            try {
                Util.myServerName = AdminServiceFactory.getAdminService().getProcessName();
            } catch (java.lang.NoClassDefFoundError e) {
                Util.myServerName = ConfigService.getConfigService().getServerName();
            } catch (NullPointerException e) {
                Util.myServerName = "OFFLINE_SERVER";
            }
        }
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getMyServerName - " + Util.myServerName);
        }
        return (Util.myServerName);

    }

    public static String getMyNodeName() {

        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getMyNodeName");
        }

        if (Util.myNodeName == null) {
            try {
                Util.myNodeName = AdminServiceFactory.getAdminService().getNodeName();
            } catch (java.lang.NoClassDefFoundError e) {
                Util.myNodeName = ConfigService.getConfigService().getNodeName();
            } catch (NullPointerException e) {
                Util.myNodeName = "OFFLINE_NODE";
            }
        }
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getMyNodeName - " + Util.myNodeName);
        }
        return (Util.myNodeName);
    }

    public static String getMyCellName() {

        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getMyCellName");
        }
        if (Util.myCellName == null) {
            try {
                Util.myCellName = AdminServiceFactory.getAdminService().getCellName();
            } catch (java.lang.NoClassDefFoundError e) {
                Util.myCellName = ConfigService.getConfigService().getCellName();
            } catch (NullPointerException e) {
                Util.myCellName = "OFFLINE_CELL";
            }
        }
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getMyCellName - " + Util.myCellName);
        }
        return (Util.myCellName);
    }

    public static String getClusterForServer(String cellName, String nodeName, String serverName) throws Exception {

        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getClusterForServer", new String[] { cellName, nodeName, serverName });
        }
        TreeBuilderHelper helper = TreeBuilderHelper.getInstance();
        String clustersLocation = helper.getDir(cellName, null, null);
        clustersLocation = helper.joinDir(clustersLocation, "clusters");
        File clustersDir = new File(clustersLocation);
        if (clustersDir.exists()) {
            /**
             * get the list of clusters
             **/
            File[] clusters = clustersDir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });

            if (clusters == null) {
                // listFiles returns null on an I/O error, which is reported as an exception
                // instead of being treated as having no clusters.
                throw new IOException("unable to read clusters directory: " + clustersLocation);
            }

            // The repository is fetched for each cluster directory, and any failure reading one
            // cluster.xml is logged as a warning and only that cluster is skipped.
            for (int j = 0; j < clusters.length; j++) {
                try {
                    Repository repos = TreeBuilderHelper.getInstance().getRepository(cellName, null, null);
                    String relativePath = "clusters" + File.separator + clusters[j].getName() + File.separator + "cluster.xml";
                    List clusterList = repos.getConfigRoot().getResource(ConfigRoot.CELL, relativePath).getContents();
                    for (java.util.Iterator i = clusterList.iterator(); i.hasNext();) {
                        ServerCluster cluster = (ServerCluster) i.next();
                        for (java.util.Iterator k = cluster.getMembers().iterator(); k.hasNext();) {
                            ClusterMember member = (ClusterMember) k.next();
                            String tempNode = member.getNodeName();
                            // A match needs both the member name and node name, since the same
                            // server name may exist on different nodes. The first matching cluster
                            // directory name is returned; null means no cluster holds the server
                            // or the clusters directory is missing.
                            if (member.getMemberName().equals(serverName) && tempNode.equals(nodeName)) {
                                if (tc.isEntryEnabled()) {
                                    Tr.exit(tc, "getClusterForServer - " + clusters[j].getName());
                                }
                                return clusters[j].getName();
                            }
                        }
                    }
                } catch (Throwable e) {
                    // skip one cluster.xml
                    TrUtil.warning(e, null, "getClusterForServer", tc);
                }
            }
        }
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getClusterForServer - null");
        }
        return null;

    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static synchronized boolean isManagedForeignServerType(String serverType) {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "isManagedForeignServerType", new Object[] { serverType });
        }

        // Foreign types are discovered from the config repository once and cached for the life of
        // the JVM; middleware agents skip discovery and always get the predefined list below.
        // Synchronized so two callers cannot both build and assign the set at once.
        if (Util.MIDDLEWARE_AGENT_PROCESS.equals(Util.getMyProcessType()) == false && Util.foreignServerTypes == null) {
            SecurityHelper.Subject s = null;
            try {
                // need server credentials in order to read from the repo
                s = SecurityHelper.pushServerCredentials();
                // get the server templates dir
                TreeBuilderHelper helper = TreeBuilderHelper.getInstance();
                String templatesLocation = helper.joinDir(helper.configRoot, TEMPLATES_URI);
                File templatesDir = new File(templatesLocation);
                if (templatesDir.exists()) {
                    // repository classes are accessed through reflection
                    Object oArgs[] = new Object[0];
                    Object oRepos = null;
                    Method getExtractMeth = null;

                    if (XDPlatformHelper.isZOS() == true) {
                        oRepos = Class.forName("com.ibm.ws.management.repository.ServantFileRepository").getMethod("getRepository").invoke(null, oArgs);
                        getExtractMeth = oRepos.getClass().getMethod("extract", new Class[] { String.class });
                    } else {
                        oRepos = Class.forName("com.ibm.websphere.management.repository.ConfigRepositoryFactory").getMethod("getConfigRepository").invoke(null, oArgs);
                        getExtractMeth = oRepos.getClass().getMethod("extract", new Class[] { String.class });
                    }

                    Class<?> dcsClass = Class.forName("com.ibm.websphere.management.repository.DocumentContentSource");
                    // method to get docInput stream
                    Method getSourceMeth = dcsClass.getMethod("getSource");
                    // method to get document
                    Method getDocumentMeth = dcsClass.getMethod("getDocument");
                    Method getURIMeth = Class.forName("com.ibm.websphere.management.repository.Document").getMethod("getURI");

                    ResourceSet resourceSet = (ResourceSet) Class.forName("com.ibm.websphere.resource.WASResourceSetImpl").getConstructor().newInstance(oArgs);
                    // iterate thru our Property you guessed it, with reflection
                    // here too
                    Class<?> propertyClass = Class.forName("com.ibm.websphere.models.config.properties.Property");
                    // get the following methods from reflected Property class
                    Method getNameMeth = propertyClass.getMethod("getName");
                    Method getValueMeth = propertyClass.getMethod("getValue");

                    // get a list of all server type directories
                    File[] serverTypeDirs = templatesDir.listFiles(new FileFilter() {
                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }
                    });
                    foreignServerTypes = new HashSet();
                    // listFiles returns null if the directory cannot be read; the resulting
                    // NullPointerException lands in the Throwable handler and falls back to the
                    // predefined types.
                    for (File serverTypeDir : serverTypeDirs) {
                        int idx = 0;
                        String serverTypeName = null;
                        String isOtherServer = null;
                        Object oDoc = getExtractMeth.invoke(oRepos, TEMPLATES_URI + serverTypeDir.getName() + "/servertype-metadata.xml");
                        // The EMF resource is keyed by the document URI so that load reads the
                        // stream from the extracted repository document rather than the file on
                        // disk.
                        Resource res = resourceSet.createResource(URI.createFileURI((String) getURIMeth.invoke(getDocumentMeth.invoke(oDoc, oArgs), oArgs)));
                        try (InputStream in = (InputStream) getSourceMeth.invoke(oDoc, oArgs)) {
                            res.load(in, new HashMap());
                        }
                        List props = res.getContents();

                        for (Object curProperty : props) {
                            String pName = (String) getNameMeth.invoke(curProperty, oArgs);
                            if ("name".equalsIgnoreCase(pName)) {
                                serverTypeName = (String) getValueMeth.invoke(curProperty, oArgs);
                                idx++;
                            } else if (IS_OTHERSERVER.equalsIgnoreCase(pName)) {
                                isOtherServer = (String) getValueMeth.invoke(curProperty, oArgs);
                                idx++;
                            }

                            // A metadata file counts only once both "name" and isOtherServer have
                            // been seen; idx counts matches, so a file that repeats one of the two
                            // and lacks the other also reaches 2 with the other still null, and
                            // the null check below then skips the type. The loop stops scanning a
                            // file's properties at that point.
                            if (idx == 2) {
                                if (serverTypeName != null && isOtherServer != null && isOtherServer.equalsIgnoreCase("true")) {
                                    if (tc.isDebugEnabled()) {
                                        Tr.debug(tc, "found foreign server: " + serverTypeName + " - " + isOtherServer);
                                    }
                                    foreignServerTypes.add(serverTypeName);
                                }
                                break;
                            }
                        }
                    }
                } else if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "templates/servertypes/ directory either doesn't exists or we can't read it: " + templatesDir.getAbsolutePath());
                }
            } catch (Throwable t) {
                if (tc.isDebugEnabled()) {
                    Tr.debug(tc, "Caught Throwable in isManagedForeignServerType: " + t.getMessage());
                    t.printStackTrace();
                }
                /*
                 * Reset foreignServerTypes to null so the predefined
                 * types are used instead.
                 */
                foreignServerTypes = null;
            } finally {
                // Pop only when the push succeeded, so a failure in pushServerCredentials does not
                // unbalance the credential stack.
                if (s != null) {
                    // we were previously running under server credentials so
                    // pop back
                    SecurityHelper.popServerCredentials(s);
                }
            }
        }
        // Reached on middleware agents, on discovery failure, or on first use; once non-null the
        // set is reused on every later call, even an empty set from a templates directory with no
        // foreign types.
        if (Util.foreignServerTypes == null) {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "using predefined foreign server types");
            }
            Util.foreignServerTypes = new HashSet();
            Util.foreignServerTypes.add("CUSTOMHTTP_SERVER");
            Util.foreignServerTypes.add("WASCE_SERVER");
            Util.foreignServerTypes.add("WEBLOGIC_SERVER");
            Util.foreignServerTypes.add("WASAPP_SERVER");
            Util.foreignServerTypes.add("TOMCAT_SERVER");
            Util.foreignServerTypes.add("JBOSS_SERVER");
            Util.foreignServerTypes.add("APACHE_SERVER");
            Util.foreignServerTypes.add("PHP_SERVER");
        }
        boolean rc = Util.foreignServerTypes.contains(serverType);
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "isManagedForeignServerType", rc);
        }
        return rc;
    }

    /**
     * Helper method to return foreign server children.
     * 
     */
    public static ODCNode[] getForeignServerChildren(ODCNode node, String serverState) throws ODCException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "getForeignServerChildren", new Object[] { node, serverState });
        }
        Set<ODCNode> rc = new HashSet<ODCNode>();
        ODCHelper odcHelper = ODCHelper.getInstance();
        // A null node or a node that is not of the node type yields an empty array rather than an
        // exception.
        if (node != null && node.getType().equals(odcHelper.node)) {
            ODCNode[] children = node.getChildren();
            for (ODCNode child : children) {
                if (Util.isManagedForeignServerType((String) child.getProperty(odcHelper.serverType))) {
                    // A null serverState returns every foreign server child; otherwise the state
                    // is compared ignoring case.
                    if (serverState != null) {
                        if (serverState.equalsIgnoreCase((String) child.getProperty(odcHelper.serverState))) {
                            rc.add(child);
                        }
                    } else {
                        rc.add(child);
                    }
                }
            }
        } else {
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "incorrect input argument");
            }
        }
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "getForeignServerChildren", rc);
        }
        // The result is a set, so duplicate children collapse and the array order is not defined.
        return rc.toArray(new ODCNode[rc.size()]);
    }

}
