package com.ibm.ws.odc.nd.cell;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.models.config.properties.Property;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.websphere.models.config.topology.cluster.ClusterMember;
import com.ibm.websphere.models.config.topology.cluster.ServerCluster;
import com.ibm.websphere.models.config.topology.node.Node;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.ws.odc.util.FactoryHelper;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.wsspi.cluster.ClusterObserver;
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
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;

/**
 * This class creates the runtime ODC tree, from the static model of the
 * Deployment Manager configuration. The class is responsible for populating the tree with nodes, and setting
 * the node properties. The class is also responsible for updating the tree if modifications are detected in
 * the configuration model.
 */
public class TreeBuilder extends TreeBuilderHelper implements ODCComponent, ClusterObserver, ODCListener {
    private static final TraceComponent tc = TrUtil.register(TreeBuilder.class);

    /**
     * This single shared instance is both returned and stored for servers with no recorded weight.
     */
    protected static final Integer DEFAULT_UP_WEIGHT = new Integer(1);

    /**
     * Maps server node path to its up weight. It is always accessed under its own lock.
     */
    protected final HashMap serverUpWeights = new HashMap();

    protected ODCNode odcMyCell = null;
    protected ODCTreeImpl targetTree = null;
    protected ODCEventType[] interestEvents;
    protected HashMap overrideCloneIDs;

    /**
     * handleServerIndexChange is called when a serverindex.xml document has changed. On a mod
     * operation, the serverindex.xml document is read, and the transports of the servers already
     * known in the ODCTree are updated.
     * <p/>
     */
    protected void handleServerIndexChange(String uri, int changeType) throws Exception {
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

        // A URI that does not fit the cells/<cell>/nodes/<node> layout is ignored without error.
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
        if (nodeNode != null && changeType == 2) {
            // Load ODC repository
            Repository repo = getRepository(cellNode.getName(),
                            nodeNode.getName(),
                            myServerName);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Repository=" + repo);
            // The first content object of the node's serverindex.xml is taken as its ServerIndex.
            ServerIndex serverIndex = (ServerIndex)repo.getConfigRoot().getResource(3, "serverindex.xml")
                            .getContents().get(0);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "ServerIndex=" + serverIndex);

            EList serverList = serverIndex.getServerEntries();
            Iterator iter = serverList.iterator();
            while (iter.hasNext()) {
                ServerEntry serverEntry = (ServerEntry)iter.next();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "server entry for " + serverEntry);
                ODCNode server = nodeNode.getChild(odc.server, serverEntry.getServerName());
                // Only servers already in the tree get their transports refreshed. New entries are
                // only logged here.
                if (server != null)
                    updateTransports(serverEntry, server, serverIndex.getHostName() != null ? serverIndex.getHostName() : nodeNode.getName());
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
        if (changeType != 1)
        {
            //get the cluster resource object
            ServerCluster clusterR = (ServerCluster)loadRootObject(uri);
            if (clusterR == null) {
                // Code to handle the condition when a valid uri is passed as a parameter
                // but the object represented by the uri is not found.
                if (tc.isInfoEnabled())
                    Tr.info(tc, "Fail to add/change cluster: " + uri + " is not found");
                return;
            }
            nodeGroupName = clusterR.getNodeGroupName();
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Obtained nodeGroupName of cluster = " + nodeGroupName);
            if (nodeGroupName != null && cellNode != null) {
                odcNodeGroup = cellNode.getNode(odc.nodeGroup, nodeGroupName);
                // A node group named by the cluster but missing from the tree is created and read
                // first, so that the cluster can be linked to it.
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
            case 0: // added
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "add cluster: " + cellName + "/" + clusterName);
                // If the cell is not yet in the tree, the whole cell is read, and that reading
                // covers this cluster.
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

            case 1: // deleted
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "del cluster: " + cellName + "/" + clusterName);
                if (odcCluster != null)
                    clusterRemoved(odcCluster);
                break;

            case 2: // modified
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "mod cluster: " + cellName + "/" + clusterName);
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
                    // group if it is static.
                    readCluster(odcCluster);
                    clusterModified(odcCluster);
                    if (odcCluster.getProperty(odc.clusterType).equals("static"))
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
        if (tc.isEntryEnabled())
            Tr.entry(tc, "clusterRemoved:" + cluster);

        // The servers and modules are collected before remove(), so that the lists below reflect
        // the cluster's links as they were.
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

        ODCNode[] copy = servers;
        // Each former member becomes a standalone server in a fake cluster.
        for (ODCNode odcNode : copy)
            addStandaloneServerToFakeCluster(odcNode);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "clusterRemoved:" + cluster);
    }

    public ODCEventType[] interestEventTypes() {
        return interestEvents;
    }

    public void handleEvent(ODCEvent event) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "handleEvent", event);

        // Every Throwable is caught and reported, so a failure here never reaches the event
        // dispatcher.
        try {
            ODCEventType type = event.getEventType();
            // Event types are compared by identity with the odc constants.
            if (type == odc.cluster) {
                ODCEventNodeChange nodeChangeEvent = (ODCEventNodeChange)event;
                // Currently we do not do anything for removed clusters
                if (nodeChangeEvent.isAdd())
                    clusterAdded(nodeChangeEvent.getNode());
            } else
            if (type == odc.server) {
                ODCNode server = ((ODCEventNodeChange)event).getNode();
                // Any event for an ODR server, not only an add, can trigger the license file
                // check.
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

        // Nodes that this process does not read are skipped for every change type.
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
            case 0: // added
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "add node: " + cellName + "/" + nodeName);
                if (cellNode == null)
                    readCell(targetTree.getRoot(), cellName);
                else
                    readNode(cellNode, nodeName, false);
                break;

            case 1: // deleted
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "del cluster: " + cellName + "/" + nodeName);
                if (odcNode != null) {
                    odcNode.remove();
                }
                break;

            case 2: // modified
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "mod cluster: " + cellName + "/" + nodeName);
                // As with clusters, an unknown cell is read whole, and an unknown node is read as
                // if it had been added.
                if (cellNode == null)
                    readCell(targetTree.getRoot(), cellName);
                else if (odcNode == null)
                    readNode(cellNode, nodeName, false);
                else {
                    // The repository is opened with a null server name, unlike the serverindex
                    // path. The first content of node.xml is taken as the Node.
                    Repository repo = getRepository(cellNode.getName(), nodeName, null);
                    Node node = (Node)repo.getConfigRoot().getResource(3, "node.xml").getContents().get(0);
                    // An existing node is reinitialised in place rather than removed and
                    // recreated.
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
        // odcMyCell must be set before this call.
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

        // Errors are logged as warnings and never thrown to the caller.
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
                        // Servers are matched by identity. Only the given server object is linked
                        // or unlinked.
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
        // Only the first transport that is both ODR and http counts. Later matches are ignored
        // because of the break.
        for (int i = 0; i < transports.length; i++) {
            if (transports[i].getBooleanProperty(odc.transportODR) &&
                "http".equalsIgnoreCase((String)transports[i].getProperty(odc.transportProtocol))) {
                hostName = (String)transports[i].getProperty(odc.transportHost);
                port = (Integer)transports[i].getProperty(odc.transportPort);
                break;
            }
        }
        // The clone ID is the hex form of the hash of "host-port". Example: transport host "h1"
        // with port 80 hashes "h1-80". Without an ODR http transport, the long name is used and
        // port stays null, so a server long-named "srv" hashes "srv-null". A negative hash prints
        // as eight unsigned hex digits.
        return Integer.toHexString((hostName + "-" + port).hashCode());
    }

    /**
     * Looked up from the first class name, falling back to the second through FactoryHelper.
     */
    protected Method encodeString = null;
    String encodeFactoryClass = "com.ibm.ws.session.utils.EncodeCloneID";
    String encodeDefaultFactoryClass = "com.ibm.ws.webcontainer.util.EncodeCloneID";

    protected void setServerPropsByCluster(ODCNode server, ClusterMember member) throws ODCException {
        // If there is no override and no unique ID, the clone ID stays empty unless the proxy step
        // below sets it.
        String cloneID = "";
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "setServerPropsByCluster: server=" + server + ", member="
                         + member + ", uniqueId=" + member.getUniqueId());
        }

        // overrideCloneIDs must be set before this call. It is keyed by the server long name.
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
                // The encode method is looked up once and then reused. It is invoked with a null
                // target, so it must be static.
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

        // This test runs after the override and unique-ID steps and replaces their result, so for
        // proxy servers neither the override map nor the member's unique ID affects the clone ID.
        if (Util.isProxy((String)server.getProperty(odc.serverType))) { // if it's ODR, apply ODR specific logic
            cloneID = getODRCloneId(server);
        }

        // Set the clone Id for the current server.
        server.setProperty(odc.serverCloneId, cloneID);

        // Set the weight of server from value in the cluster member
        Integer weight = new Integer(member.getWeight());
        // The member weight is recorded before the state check below, so a server that is not yet
        // STARTED keeps it for when it starts.
        setServerUpWeight(server, weight);
        server.setProperty(odc.serverStaticWeight, weight);

        // Only a STARTED server gets its live weight set here. The state property must be
        // non-null, or equals throws.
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
        // The lookup and the first-time insert share one lock, so concurrent first reads of a new
        // server all get the same recorded weight.
        synchronized (serverUpWeights) {
            // Weights are keyed by node path, not by name. A server at a new path starts again
            // from the default.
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
        // Starts with every custom property the node has now, meaning names with the "cp." prefix
        // or a custom descriptor. Each name still present in the document is removed from this set
        // below, so what remains afterwards is exactly what was deleted from the configuration.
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

                // On a cell, this property is applied through setSpecialServletUris and never
                // stored as a node property. The name match ignores case.
                if (node.is(odc.cell) && "ODCSpecialServletUris".equalsIgnoreCase(propertyName)) {
                    specialServletUrisFound = true;
                    setSpecialServletUris(node, propertyValue);
                    continue;
                }

                String propName = propertyName;
                ODCPropertyDescriptor pd = type.getPropertyDescriptor(propName);
                // Names unknown to the node type are stored under a "cp." prefix. For example,
                // "foo" becomes "cp.foo". This matches the prefix used to seed the removal set.
                if (pd == null) {
                    propName = "cp." + propName;
                }
                // Known properties that are not custom are skipped, so a configuration entry can
                // never overwrite a built-in property here.
                if ((pd != null && pd.isCustom()) ||
                    propName.startsWith("cp.")
                   ) {
                    // wrap the value so that it is kept as a string
                    if (propName.equalsIgnoreCase("server.maintenancemode"))
                        node.setProperty(propName, new ODCPropertyValueWrapper(propertyValue, 1));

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
                    // Defaults held in a wrapper are unwrapped before being set, so the node
                    // receives the plain value.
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

        // If a cell has no ODCSpecialServletUris entry, the security check and logout URIs are
        // applied as the default, so removing the property resets the value rather than keeping
        // the old one.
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
            // The match is exact and case-sensitive, with no trimming, unlike addCustomProperties.
            // The first entry with the name wins. An empty list or no match returns null.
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

}
