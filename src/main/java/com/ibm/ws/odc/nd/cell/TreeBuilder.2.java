package com.ibm.ws.odc.nd.cell;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.application.EditionHelper;
import com.ibm.websphere.models.config.serverindex.NamedEndPoint;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.websphere.models.config.topology.cell.Cell;
import com.ibm.websphere.models.config.topology.node.Node;
import com.ibm.websphere.plugincfg.generator.VariableManager;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCPropertyValueWrapper;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Builds the ODC tree for this cell from the configuration repository: the cell, then its
 * clusters, nodes, servers, transports and applications. It also answers whether an application or
 * server is still defined in that configuration.
 */
public class TreeBuilder extends TreeBuilderHelper implements ODCComponent, ClusterObserver, ODCListener {
    private static final TraceComponent tc = TrUtil.register(TreeBuilder.class);

    protected static final String SEP = File.separator;

    protected final VariableManager varMgr = new VariableManager();

    protected ODCNode odcMyCell = null;
    protected ODCNode odcMyNode = null;

    protected ODCTreeImpl targetTree = null;


    /** Reads Cell data from active repository */
    protected ODCNode readCell(ODCNode parent, String cellName) throws Exception {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "readCell", new Object[] { parent, cellName });

        final ODCNode cell = targetTree.createNode(cellName, odc.cell, parent);

        if (tc.isDebugEnabled())
            Tr.debug(tc, "myCell=" + myCellName + "; cell=" + cellName);

        if (cell.isOnMyCell()) {
            odcMyCell = cell;
            TargetTree.setMyCell(cell);
        }

        Repository repos = getRepository(cell.getName(), null, null);

        Cell cellConfig = (Cell) repos.getConfigRoot().getResource(0, "cell.xml").getContents().get(0);
        initCell(cellConfig, cell);

        cell.setBooleanProperty(odc.cellIsWebSphere, true);

        String cellInfo = getDir(cell.getName(), null, null);

        readVirtualHostGroups(cell);

        // read clusters
        if (tc.isDebugEnabled())
            Tr.debug(tc, "reading clusters directory");

        String dir = joinDir(cellInfo, "clusters");
        File f = new File(dir);

        // A missing directory is simply skipped. One that exists but cannot be listed aborts the
        // whole cell read.
        if (f.exists()) {
            File[] files = f.listFiles(directoryFilter);
            if (files == null)
                throw new IOException("unable to read clusters directory: " + dir);

            for (int i = 0; i < files.length; i++) {
                // A failure in one cluster is only logged, so the remaining clusters are still
                // read. Even Errors are caught.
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
            ODCNode[] nodeChildren = odcMyNode.getChildren();
            for (int j = 0, mx = nodeChildren.length; j < mx; j++) {
                // Only servers not already under a cluster are grouped into the display cluster.
                if (nodeChildren[j].getParent(odc.cluster) == null) {
                    addStandaloneServerToFakeCluster(nodeChildren[j]);
                }
            }
        }

        // Applications are read only in a deployment manager or application server.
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

                    // "myapp.ear" becomes "myapp"; names without that suffix are used unchanged.
                    String appName = (earName.endsWith(".ear")) ? earName.substring(0, earName.length() - 4) : earName;

                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "application root name: " + appName);

                    boolean editionFound = false;

                    if (com.ibm.websphere.management.application.EditionHelper.isEditionSupportEnabled()) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "edition support enabled");

                        File depDir = new File(files[i].getAbsolutePath() + File.separator + "deployments");
                        File[] editions = depDir.listFiles(directoryFilter);

                        // A missing deployments directory skips this application entirely, with no
                        // plain application node. An empty one leaves editionFound false, so the
                        // single node named appName is added instead.
                        if (editions == null) {
                            Tr.warning(tc, "ODC_AppDeploymentsDirNotFound", earName);
                            continue;
                        }

                        for (int k = 0; k < editions.length; k++) {
                            editionFound = true;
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
        if (tc.isEntryEnabled())
            Tr.entry(tc, "readNode", new Object[] { parent, node, Boolean.valueOf(readServers) });

        // Returns null when this node is filtered out, so callers must allow for that.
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
        // The variable map is loaded from this node's configuration before its host name is
        // expanded below.
        varMgr.setVariableMap(nodeRepos.getConfigRoot(), 1);

        Node nodeCfg = (Node) nodeRepos.getConfigRoot().getResource(3, "node.xml").getContents().get(0);
        initNode(nodeCfg, nd);

        String hostName = getServerIndex(node).getHostName();
        // When the server index has no host name, the node name is used instead.
        if (hostName == null)
            hostName = nd.getName();

        Tr.debug(tc, "retrieved hostname as: " + hostName);

        hostName = expandVariable(hostName);
        Tr.debug(tc, "expanded hostname to: " + hostName);

        nd.setProperty(odc.nodeHostName, hostName);

        // read servers
        String dir = joinDir(getDir(parent.getName(), node, null), "servers");
        File f = new File(dir);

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
     * This overload marks the node as WebSphere only when resources.xml can be resolved, and a
     * failed lookup is only traced. The two-argument overload always marks it.
     */
    protected void initNode(Repository nodeRepos, Node nodeCfg, ODCNode nd) throws Exception {

        Resource res = null;

        try {
            res = nodeRepos.getConfigRoot().getResource(3, "resources.xml");
        } catch (Exception ex) {
            // a failed lookup is only traced
            if (tc.isDebugEnabled())
                Tr.debug(tc, ex.getLocalizedMessage());
        }

        if (res != null)
            nd.setBooleanProperty(odc.nodeIsWebSphere, true);

        addNodeCustomProperties(nodeCfg, nd);
    }

    protected void initNode(Node nodeCfg, ODCNode nd) throws Exception {
        nd.setBooleanProperty(odc.nodeIsWebSphere, true);
        addNodeCustomProperties(nodeCfg, nd);
    }

    protected void addNodeCustomProperties(Node nodeCfg, ODCNode nd) throws Exception {
        addCustomProperties(nodeCfg.getProperties(), nd);
    }

    protected void updateTransports(ServerEntry svrEntry, ODCNode server, String hostName) throws Exception {
        // Names are matched ignoring case here, and a mismatch throws before the tree is touched.
        if (!svrEntry.getServerName().equalsIgnoreCase(server.getName()))
            throw new ODCException(svrEntry + " does not match " + server);

        if (tc.isEntryEnabled())
            Tr.entry(tc, "updateTransports: " + server.getName());

        // Starts with every transport now in the tree, and each endpoint still configured is
        // struck off. For example, tree A, B, C with config A, C leaves B to be dropped or marked.
        List ids = getNames(server, odc.transport);

        Iterator iter = svrEntry.getSpecialEndpoints().iterator();
        while (iter.hasNext()) {
            NamedEndPoint nep = (NamedEndPoint) iter.next();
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
                // A transport with no isActive property counts as inactive and is removed.
                boolean active = (prop == null) ? false : prop.booleanValue();
                // An active transport stays in the tree but is flagged as no longer configured.
                // Only inactive ones are removed.
                if (active) {
                    // if the transport is active we can't remove it, so just mark it as
                    // a non-config transport
                    trans.setProperty(odc.transportIsConfig, new ODCPropertyValueWrapper(Boolean.valueOf(false),
                                                                                         1));
                } else {
                    trans.remove();
                }
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "updateTransports: " + server.getName());
    }

    public boolean applicationExists(String appName) throws ODCException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "applicationExists", new Object[] { appName });

        Repository repos;
        try {
            // Requires readCell to have run for this process's own cell first, because odcMyCell
            // stays null until then.
            repos = getRepository(odcMyCell.getName(), null, null);
        } catch (Exception ex) {
            throw new ODCException(ex);
        }

        ConfigRoot cr = repos.getConfigRoot();

        // With edition support, only the application part of the name picks the .ear directory.
        // The full appName is still used for the deployments subdirectory below.
        if (EditionHelper.isEditionSupportEnabled()) {
            String[] appAndEdition = EditionHelper.getAppAndEdition(appName);
            cr.setValue(1, appAndEdition[0] + ".ear");
        } else {
            cr.setValue(1, appName + ".ear");
        }

        String deployEditionDir = "deployments" + File.separator + appName;

        String dep = deployEditionDir + File.separator + "deployment.xml";

        // Any failure to load deployment.xml is reported as false with a warning rather than
        // thrown. Only a failed repository lookup becomes an ODCException.
        try {
            cr.getResource(1, dep).getContents().get(0);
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
        ODCPropertyDescriptor pd = server.getType().getPropertyDescriptor("isReal");
        // Only servers whose type defines isReal and whose value is false skip the check. Without
        // the descriptor the configuration is consulted.
        if (pd != null && !server.getBooleanProperty(pd)) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "serverExists - server is not real - assume true");
            return true;
        }

        ODCNode node = server.getParent(odc.node);
        ODCNode cell = node.getParent(odc.cell);

        return serverExists(cell, node, server.getName());
    }

    public boolean serverExists(ODCNode cell, ODCNode node, String serverName) throws ODCException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "serverExists", new Object[] { cell, node, serverName });

        // This is an identity check against the cell node that readCell created, not a name match.
        // Servers of any other cell are reported as existing without any lookup.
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

            // Unlike updateTransports, the name must match exactly, including case. The first
            // match wins, and null means the node has no such server.
            if (entry.getServerName().equals(serverName)) {
                se = entry;
                break;
            }
        }

        return se;
    }
}
