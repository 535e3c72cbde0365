package com.ibm.ws.odc.nd.cell;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.websphere.management.application.EditionHelper;
import com.ibm.websphere.models.config.appdeployment.ApplicationDeployment;
import com.ibm.websphere.models.config.appdeployment.Deployment;
import com.ibm.websphere.models.config.host.HostAlias;
import com.ibm.websphere.models.config.host.VirtualHost;
import com.ibm.websphere.models.config.topology.cluster.ClusterMember;
import com.ibm.websphere.models.config.topology.cluster.ServerCluster;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Builds and reconciles target tree nodes for virtual host groups, clusters and applications from
 * the cell configuration repository.
 */
public class TreeBuilder extends TreeBuilderHelper
 implements ODCComponent, ClusterObserver, ODCListener
{   
    private static final TraceComponent tc = TrUtil.register(TreeBuilder.class);
    protected static final String SEP = File.separator;
    /**
     * Stored as vhostPort when an alias port is empty, "*" or null after expansion; -1 stands for
     * any port.
     */
    protected static final Integer ANY_PORT = new Integer(-1);
    /**
     * Virtual host group names listed here are never added to the tree.
     */
    protected final Set vhostExcludes = new HashSet();
    protected ODCTreeImpl targetTree = null;

    /**
     * Read the virtual host groups for the entire cell. 
     */      
    protected void readVirtualHostGroups(ODCNode cell) throws Exception
    {
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "readVirtualHostGroups", cell);
        }
        
        // Names of the group nodes now in the tree. Whatever is left after the loop below no
        // longer exists in virtualhosts.xml.
        List vhostnames = getNames(cell, odc.vhostGroup);
                               
        /* Read all virtual host groups currently available.
         * As we process them, remove them from our list.
         * At the end of the loop, our list will represent any persisted virtual host groups
         * that no longer exist and will thus need to be removed from the target tree.
         */
        Iterator it = getRepository(cell.getName(), null, null)
        .getConfigRoot().getResource(0, "virtualhosts.xml")
        .getContents().iterator();
        while (it.hasNext())
        { 
            VirtualHost host = (VirtualHost)it.next();
            // The name is dropped from the stale list before the exclusion check. An excluded
            // group already in the tree is therefore neither refreshed nor removed.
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
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "readVirtualHostGroup", new Object[] {cell, name});
        }   
        
        Iterator it = getRepository(cell.getName(), null, null)
        .getConfigRoot().getResource(0, "virtualhosts.xml")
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
        // With no configured group of that name, an empty group node is created, so callers still
        // get a node.
        return targetTree.createNode(name, odc.vhostGroup, cell);       
    }

    /**
     * Read a single virtual host group.
     */      
    protected ODCNode readVirtualHostGroup(ODCNode cell, VirtualHost vhost) throws Exception
    {
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "readVirtualHostGroup", new Object[] {cell, vhost});
        }   
        // Excluded groups return null, which readVirtualHostGroup(cell, name) passes on to its
        // caller.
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
        
        // Names of the vhosts already under this group. Each alias processed below is dropped from
        // the list, and the rest are removed afterwards.
        List vhostnames = getNames(vhostNode, odc.vhost);
         
        Iterator ait = vhost.getAliases().iterator();
        while (ait.hasNext())
        {   
            HostAlias alias = (HostAlias)ait.next();
            // The node name keeps the raw hostname and unexpanded port, such as "*:80" or
            // "host:${PORT}". The properties below hold the normalized values. Stale-entry removal
            // matches on this raw name, so both must be built the same way.
            String name = alias.getHostname() + ":" + alias.getPort();
            if (tc.isDebugEnabled()) Tr.debug(tc, "processing vhost " + name);
            
            String hostname = alias.getHostname();
            // An empty or "*" hostname is stored as null, meaning any host.
            if (hostname != null && (hostname.equals("") || hostname.equals("*"))) hostname = null;
            
            String strPort = expandVariable(alias.getPort());
            Integer port;
            if (strPort != null && !strPort.equals("") && !strPort.equals("*"))
            {
                // A port that is non-numeric after expansion throws NumberFormatException out of
                // this method. Groups already processed stay as they are.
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
     * Checks the name only against virtualhosts.xml, not against the tree.
     */
    public boolean virtualHostGroupExists(ODCNode cell,  ODCNode vhostGroup) throws Exception {
        
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "virtualHostExists", new Object[] {cell, vhostGroup});
        } 
        
        boolean vhostGroupExists = false;
               
        Iterator it = getRepository(cell.getName(), null, null)
        .getConfigRoot().getResource(0, "virtualhosts.xml")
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
    
    public boolean virtualHostExists(ODCNode cell, ODCNode vhost) throws Exception
    {
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "virtualHostExists", new Object[] {cell, vhost});
        } 
        boolean vhostExists = false;
        
        String parentName;

        // A vhost without a vhostGroup parent is reported as not existing.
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
        // The vhost node must carry a vhostPort property, as readVirtualHostGroup always sets one.
        // A null port fails at comparePort.toString() below.
        Integer comparePort = (Integer)vhost.getProperty(odc.vhostPort);        
        
        Iterator it = getRepository(cell.getName(), null, null)
        .getConfigRoot().getResource(0, "virtualhosts.xml")
        .getContents().iterator();
        
        boolean foundParent = false;
        
        // Only the first group whose name matches the parent group is searched; later groups with
        // the same name are ignored.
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
                        // A wildcard port becomes "-1" so it can match the stored ANY_PORT. Ports
                        // are compared as strings, so an alias port "080" does not match a stored
                        // 80.
                        strPort = ANY_PORT.toString();
                    }

                    // A wildcard alias host matches only a vhost node whose host property is null,
                    // never a named host.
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
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "readCluster", new Object[] {node, name});
        }
        
        // Target tree cluster type is always static.
        ODCNode cluster = targetTree.createNode(name, odc.cluster, node);    
        // Members are read before clusterType is set, so the type is "static" even when reading
        // members fails.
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
        if (tc.isEntryEnabled())
        {
            Tr.entry(tc, "readCluster", cluster);
        }
        try 
        {       
            Set servers = getNodes(cluster, odc.server);
            // The repository is looked up by the parent's name, so the cluster node must sit
            // directly under its cell. For cluster "c1" on Unix the path is
            // "clusters/c1/cluster.xml".
            Repository rep = getRepository(cluster.getParent().getName(), null, null);
            String path = "clusters" + SEP + cluster.getName() + SEP + "cluster.xml";

            Iterator cit = rep.getConfigRoot().getResource(0, path).getContents().iterator();
            while (cit.hasNext()) {
                ServerCluster affectedCluster = (ServerCluster)cit.next();
                Iterator mit = affectedCluster.getMembers().iterator();
                boolean speedFactorCopied = false;
                while (mit.hasNext()) {
                    ClusterMember member = (ClusterMember)mit.next();
                    String node = member.getNodeName();
                    String name = member.getMemberName();
                    if (tc.isDebugEnabled()) Tr.debug(tc, "cluster member: node=" + node + ",server=", name);
                    // Assumes every member has a node name; a null name fails here.
                    boolean myNode = node.equals(myNodeName);

                    // In the deployment manager every member is handled; elsewhere only members on
                    // this node are. Tree servers of members on other nodes stay in the set and
                    // are detached as orphans below.
                    if (inDMgr || myNode)
                    {
                        ODCNode manNode = getServerNode(node, name, true);
                        if (manNode != null)
                        {
                            // A failed remove means the server was not yet in this cluster, so it
                            // must leave its previous cluster before being added.
                            if (!servers.remove(manNode))
                            {
                                if (tc.isDebugEnabled()) Tr.debug(tc, "adding server " 
                                        + manNode.getPath() + " to cluster " + cluster.getPath());
                                // Remove the server from its previous cluster
                                ODCNode fakeClusterNode = manNode.getNode(odc.cluster);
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
                            // Cluster-based server properties are refreshed for every local
                            // member, new or already present.
                            setServerPropsByCluster(manNode, member);
                            // Only the first member per ServerCluster with a non-empty speed
                            // factor spec sets the cluster value; later members do not override
                            // it.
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

                    getFakeClusterNode(orphan.getParent().getName(), orphan.getName());

                }
            }
            /*
             * Set the cluster's serverType based on the first of its children.
             */ 
            ODCNode[] nodes = cluster.getChildren(odc.server);
            // The serverType comes from the first server child only. It is left unchanged when
            // there are no servers or the cluster type has no such property.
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
     * Returns true only when the member's type declares cp.SpeedFactorOverrideSpec and its value
     * is non-empty. The value is then set both as a cluster property and as a transient property.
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
     * Reads the application into this process's own cell.
     */
    public void readApplication(String appName) {
        readApplication(TargetTree.getMyCell(), appName);
    }
    
    /**
     * Read a single application
     */
    protected ODCNode readApplication(ODCNode node, String appName)
    {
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
                earURL = getSystemAppDeploymentPath(rep, appName);
                appDeployment = (ApplicationDeployment) ((Deployment) getResource(configRoot,
                        earURL + SEP + "deployment.xml").getContents().get(0)).getDeployedObject();
                // The binaries location is used only when metadata does not come from the
                // binaries.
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
                    // The archive name must be set in config root slot 1 before resources are read
                    // from slot 1. With editions it uses the base name from names[0], not the full
                    // edition name.
                    String[] names = EditionHelper.getAppAndEdition(appName);
                    configRoot.setValue(1, names[0] + ".ear");
                }
                else
                {
                    configRoot.setValue(1, appName + ".ear");
                }
                String deploymentDir = "deployments" + SEP + appName;
                String deploymentPath = deploymentDir + SEP + "deployment.xml";
                try
                {
                    appDeployment = (ApplicationDeployment) ((Deployment) configRoot
                        .getResource(1, deploymentPath)
                        .getContents().get(0)).getDeployedObject();
                    if (!appDeployment.isUseMetadataFromBinaries())
                    {
                        // Without metadata from binaries, the archive is read from the repository
                        // deployment directory.
                        earURL = configRoot.getAbsolutePath(1, "") + SEP + deploymentDir;
                        if (tc.isDebugEnabled()) Tr.debug(tc, 
                            "not using metadata from binaries, loading ear from: " + earURL);
                        binariesURL = expandVariable(appDeployment.getBinariesURL());
                        if (tc.isDebugEnabled()) Tr.debug(tc, "binariesURL (deployment.xml): " + binariesURL);
                        // binariesURL resolves in order: the expanded deployment value, then <slot
                        // 1 path>/<appName>.ear, then null if neither file exists.
                        if (binariesURL != null && !new File(binariesURL).exists())
                        {
                            binariesURL = configRoot.getAbsolutePath(1, "") + SEP + appName + ".ear";
                            if (tc.isDebugEnabled()) Tr.debug(tc, "binariesURL (relative): " + binariesURL);
                            if (!new File(binariesURL).exists())
                            {
                                binariesURL = null;  
                                if (tc.isDebugEnabled()) Tr.debug(tc, "binariesURL cannot be resolved; using null");
                            }
                        }
                        // binariesURL is passed on only when it differs from earURL; an identical
                        // value becomes null.
                        if (earURL.equals(binariesURL))
                        {
                            binariesURL = null;
                            if (tc.isDebugEnabled()) Tr.debug(tc, "earURL and binariesURL are identical; setting binariesURL to " + binariesURL);
                        }
                    }
                    else if (!appDeployment.isZeroEarCopy() && !appDeployment.isZeroBinaryCopy())
                    {
                        earURL = configRoot.getAbsolutePath(1, "") + SEP + appName + ".ear";
                        if (tc.isDebugEnabled()) Tr.debug(tc, 
                            "using metadata from binaries, not Zero*Copy, loading ear from: " + earURL);
                    }
                    else
                    {
                        earURL = expandVariable(appDeployment.getBinariesURL());
                        if (tc.isDebugEnabled()) Tr.debug(tc, 
                            "using metadata from binaries, is Zero*Copy, loading ear from: " + earURL);
                    }
                }
                catch (FileNotFoundException e)
                {
                    // Fall back to the system applications directory
                    binariesURL = null;
                    ConfigRoot systemConfigRoot = rep.getConfigRoot();
                    earURL = expandVariable("${WAS_INSTALL_ROOT}" + SEP + "systemApps" + SEP + appName + ".ear");
                    String failedPath = deploymentPath;
                    String systemDeploymentPath = earURL + SEP + "deployment.xml";
                    if (tc.isDebugEnabled()) Tr.debug(tc, "Failed to load from: " + failedPath + ", trying: " + systemDeploymentPath);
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
                    registerLooseConfig(appName, appDeployment, systemApp);
                }
            }
            
            ear = getEAR(earURL, false, binariesURL);
            app = readApplication(node, appName, appDeployment, 
                ear.getDeploymentDescriptor(), earURL, ear);           
        } 
        catch (Throwable e)
        {  
            if (tc.isDebugEnabled()) e.printStackTrace(System.out);
            try
            {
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
            // The archive is closed whether reading succeeded or failed.
            if (ear != null) ear.close();
        }
        if (tc.isEntryEnabled())
        {
            Tr.exit(tc, "readApplication", app);
        }    
        return app;
    }
}
