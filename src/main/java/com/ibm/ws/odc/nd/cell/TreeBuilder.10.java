package com.ibm.ws.odc.nd.cell;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.repository.ConfigRepositoryFactory;
import com.ibm.websphere.management.repository.DocumentContentSource;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.websphere.models.config.topology.cluster.ClusterMember;
import com.ibm.websphere.models.config.topology.cluster.ServerCluster;
import com.ibm.websphere.resource.WASResourceSetImpl;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.management.service.ConfigChangeListener;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.ws.runtime.deploy.DeployedObjectListener;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.ws.util.PlatformHelper;
import com.ibm.ws.util.PlatformHelperFactory;
import com.ibm.wsspi.channel.framework.ChainEventListener;
import com.ibm.wsspi.cluster.ClusterManagementFactory;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.cluster.ClusterServiceFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCPropertyValueWrapper;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jst.j2ee.application.Module;

public class TreeBuilder extends TreeBuilderHelper implements ODCComponent, ClusterObserver, ODCListener {

    /**
     *  Timer task that registers a listener for cluster weight updates.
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
            // Registers the builder for cluster weight updates, which arrive through notify.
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
        // A process that owns the configuration reads every node in its cell; any other process
        // reads only its own node.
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
        // The checks run in order: cell first, then config owner, then node, then the node-agent
        // rule, and last the server name.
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

        // In the deployment manager every module is read; elsewhere only modules deployed to the
        // cluster that holds my server are read.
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
            // Only web and EJB modules are looked up, so a rejected module of another kind leaves
            // pendingNodes unchanged.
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

        // isMyNode and isMyServer build on each other, so a wrong cell fails all three checks.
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
            // Returns null when the repository has no document for the URI, or when extracting or
            // loading it fails. Failures are reported to FFDC and not rethrown.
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
                // Only the first object in the resource's contents is returned.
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

        // Looks up getResourceAbsolute by name on ConfigRootImpl and calls it on root. Any
        // reflection failure is traced, and the method then returns null.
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
            // The cache is filled only on a miss. When there is no cache map, every call reads
            // serverindex.xml from the repository again.
            useCache = serverIndex == null;
        }

        if ( serverIndex == null ) {

            Repository serverIndexRep =
                getRepository(myCellName, nodeName, null );

            ConfigRoot serverIndexRoot =
                serverIndexRep.getConfigRoot();

            Resource serverIndexResource =
                    serverIndexRoot.getResource(3,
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

    
    
    
    
    protected final static String SEP = File.separator;

    /**
     * Weight 0 marks a server that is not up. The same value is used for the standby deployment
     * manager.
     */
    protected final static Integer DOWN_WEIGHT = new Integer(0);

    protected final static boolean isZos;
    protected final static boolean isZosServantOrCRA;

    /**
     * The daemon timer thread does not keep the JVM alive and is shared by every TreeBuilder.
     */
    protected final static Timer timer = new Timer(true);
    protected final static PlatformHelper platformHelper;


    protected ODCNode odcMyCell             = null;
    protected ODCNode odcMyNode             = null;
    protected ODCNode odcMyServer           = null;
    protected String myServerState          = "STARTING";

    protected ODCTreeImpl targetTree = null;
    
    protected HashMap serverIndexCache      = null;

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case.
     */
    protected static final boolean CCWORKER_DISABLED =
        Boolean.getBoolean("ODCDisableConfigChangeWorker");
        
    protected final LocalEventListener localEventListener = new
            LocalEventListener();

    protected final boolean NA_READ_CHILDREN;

    protected final long NA_READ_CHILDREN_DELAY;
    
    
    
    
    private class LocalEventListener implements DeployedObjectListener,
                                                PropertyChangeListener,
                                                ConfigChangeListener,
                                                ChainEventListener{
        
        private final ArrayList startupEventQueue = new ArrayList();
        
        private boolean processLocalEvents = true;

        public LocalEventListener() {}

    }




    /**
     * The null cluster is created once, on first use, under the instance lock and then shared. It
     * hangs under my cell with cluster type "generic".
     */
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
        // When the cell has no clusters directory, the server goes straight into its single-server
        // cluster.
        if ( clustersDirF.exists() ) {


            // eliminate non directories
            File[] dirs = clustersDirF.listFiles(directoryFilter);
            // listFiles returns null on an I/O error, and that is treated as a failure rather than
            // as an empty directory.
            if (dirs == null) {
                throw new IOException("unable to read clusters directory: "+ clustersDir);
            }

            File clusterDirF = null;
            final String clusterXmlName = "cluster.xml";
            ServerCluster realCluster = null;
            String clusterDirName = null;
            String clusterXmlPath = null;

            // Every clusters subdirectory is scanned. A failure on one directory is logged and the
            // scan goes on with the next, so one bad cluster.xml does not stop the others.
            for (int i = 0; i < dirs.length; i++) {
                try {
                    clusterDirF = dirs[i];
                    clusterDirName = clusterDirF.getName();
                    clusterXmlPath = "clusters" + SEP
                            + clusterDirName + SEP + clusterXmlName;

                    Iterator clusterItr =
                        rep.getConfigRoot().getResource(0,
                                clusterXmlPath).getContents().iterator();
                    while (clusterItr.hasNext()) {
                        realCluster = (ServerCluster)clusterItr.next();

                        for (Iterator memberItr =
                                realCluster.getMembers().iterator();
                                     memberItr.hasNext();) {
                            ClusterMember member = (ClusterMember)memberItr.next();
                            // A member matches only when both its node name and member name equal
                            // the server's.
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
                    if (cluster==null) {
                        cluster = addStandaloneServerToFakeCluster(server);
                    }
                }
                catch (Throwable t) {
                    TrUtil.error(t, this, "addServerToCluster", tc);
                }
            }
        }
        else {
            // this is not in a cluster
            cluster = addStandaloneServerToFakeCluster(server);
        }

        // cluster must be non-null here or the exit trace fails.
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
        // If the server already has a cluster, that cluster is returned unchanged and no clone ID
        // is assigned.
        ODCNode cluster = server.getNode(odc.cluster);
        if (cluster == null) {
            ODCNode node = server.getParent();


            // For node "node1" and server "server1" the single-server cluster is named
            // "node1:server1" and is created under the cell.
            String clusterName = node.getName() + ":" + server.getName();

            cluster = targetTree.createNode(
                clusterName, odc.cluster, node.getParent());
            cluster.setProperty(odc.clusterType, "single-server");
            cluster.setBooleanProperty(odc.clusterIsReal, false);

            ODCPropertyDescriptor serverTypeEvent =
                    cluster.getType().getPropertyDescriptor("serverType");

            // The server type is copied only when the cluster's type declares a "serverType"
            // property.
            if ( serverTypeEvent != null ) {
                cluster.setProperty(serverTypeEvent,
                                server.getProperty(odc.serverType));
            }

            cluster.addNode(server);

            // Proxy servers get their clone ID from getODRCloneId. Any other server gets the hex
            // hash of its path, so a path whose hashCode is 255 gives "ff".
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
            // Only cluster weight updates whose data is an Identity are handled; any other
            // notification is ignored.
            if (type.equals("type.cluster.weight.update") && data instanceof Identity) {
                Identity identity = (Identity) data;
                int weight = ClusterManagementFactory.getClusterManagement().getDesiredWeight(waiter, identity);
                String nodeName = (String) identity.getProperties().get("NODENAME");
                if (tc.isEntryEnabled())
                    Tr.debug(tc, "nodeName=" + nodeName);
                // Only members of my own node are updated. Identities with no NODENAME or a
                // different node are skipped.
                if(nodeName!= null && nodeName.equals(odcMyNode.getName())){
                    String serverName = (String) identity.getProperties().get("MEMBERNAME");
                    if (tc.isEntryEnabled())
                        Tr.debug(tc, "serverName=" + serverName);
                    ODCNode serverNode = odcMyNode.getNode(odc.server, serverName);
                    if (serverNode != null) {
                        //update server weight
                        ODCPropertyValueWrapper wrapper = new ODCPropertyValueWrapper(Integer.valueOf(weight),1);
                        serverNode.setProperty(odc.serverWeight, wrapper);
                    }
                }
            }

        } catch (Throwable th) {
            // Any failure is logged as a warning and never reaches the cluster service that called
            // notify.
            TrUtil.warning(th, this, "notify", tc);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "notify");
    }


     protected void addClustersListener() throws Exception {
         if (tc.isEntryEnabled()) Tr.entry(tc, "addClustersListener");
         // One weight listener is registered for each cluster currently under my cell; clusters
         // added later are not covered by this call.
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
        // Registration is queued on the shared timer with no delay, so it runs on the timer thread
        // rather than in the caller.
        timer.schedule(new RegisterClusterWeightListenerTask(clusterID, this), 0);
        if (tc.isEntryEnabled()) Tr.exit(tc, "registerServerWeightListener", clusterName);
    }


    /**
     * The identity is looked up by the properties CELLNAME and CLUSTERNAME only.
     */
    public static Identity getClusterIdentityFromClusterName(String cellName, String clusterName) {
        Map props = new HashMap();
        props.put("CELLNAME", cellName);
        props.put("CLUSTERNAME", clusterName);
        return ClusterServiceFactory.getClusterService().getIdentity(props);
    }


    public void refresh() throws Exception {
        // A standby deployment manager is never moved to the active state here.
        if(isStandByDmgr()) {
            return;
        }
        // State, weight and reachability are changed under the tree lock in one transaction, so
        // listeners see all three change together.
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
        // Setting the current state again changes nothing, and no transaction is opened.
        if (newState.equals(myServerState)) {
            if (tc.isEntryEnabled()) Tr.exit(tc, "setMyServerState", "no change");
            return;
        }

        String oldState = myServerState;
        // The new state is recorded before the null check, so a state set before my server node
        // exists is still kept and later compared against.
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

                // Before the server leaves STARTED, its current weight is saved as the up-weight
                // so a later return to STARTED can restore it. A weight of 0 is not saved, so the
                // down weight never overwrites an earlier saved up-weight.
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

                    // The ODC group is started only on a transition into STARTED, and only after
                    // the transaction that sets state and weight has been committed.
                    startODCGroup = true;
                }

                targetTree.commitTransaction();

                if (startODCGroup) {
                    startODCGroup();
                }
            }
            catch (Throwable t) {
                TrUtil.warning(t, this, "setMyServerState", tc);
                // Any failure in the transaction, including in startODCGroup, is logged and the
                // transaction is rolled back.
                targetTree.rollbackTransaction();
            }
        }

        if (tc.isEntryEnabled()) Tr.exit(tc, "setMyServerState");
    }






    public boolean isStandByDmgr() {

        // Only the exact, case-sensitive value "true" marks a standby deployment manager. An unset
        // property means it is not a standby.
        String result = System.getProperty("com.ibm.ws.xd.dmgr.standby");


        if (tc.isDebugEnabled()) Tr.debug(tc, "standby", "standbyDmgr=" + result);

        return result != null && result.equals("true");
    }

    
    
    
    
    
    public LocalEventListener getLocalEventListener() {
        return localEventListener;
    }
    
    
    
    
    
    static {
        // The platform flags are computed once, when the class loads.
        platformHelper = PlatformHelperFactory.getPlatformHelper();
        isZos = platformHelper.isZOS();
        isZosServantOrCRA =
            (platformHelper.isZOS() && (platformHelper.isServantJvm() || platformHelper.isCRAJvm()));
    }

    private static final TraceComponent tc = TrUtil.register(TreeBuilder.class);
}
