package com.ibm.ws.odc.nd.cell;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.etools.commonarchive.CommonarchiveFactory;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.websphere.management.application.EditionHelper;
import com.ibm.websphere.models.config.appdeployment.ApplicationDeployment;
import com.ibm.websphere.models.config.appdeployment.Deployment;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.websphere.models.config.topology.cell.Cell;
import com.ibm.ws.exception.ConfigurationWarning;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.util.ApplicationQuiescer;
import com.ibm.ws.odc.nd.util.CfUtil;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.ws.runtime.service.VariableMap;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.channel.framework.exception.ChainNotInboundException;
import com.ibm.wsspi.channel.framework.exception.NoCFEndPointException;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCNodeType;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;
import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jst.j2ee.commonarchivecore.internal.helpers.ArchiveOptions;

/**
 * Keeps this server's transports and channel chains in the ODC tree in step with the channel
 * framework, and reads cell, deployment and server-index configuration for the tree.
 */
public class TreeBuilder extends TreeBuilderHelper implements ODCComponent, ClusterObserver, ODCListener 
{
    private static final TraceComponent tc = TrUtil.register(TreeBuilder.class);
    protected static final String SEP = File.separator;
    
    // Virtual hosts and chains that should be excluded from the runtime model.
    protected final Set vhostExcludes = new HashSet();
    /**
     * Filled from comma-separated lists by initSet. Entries are matched exactly against endpoint
     * names and vhosts.
     */
    protected final Set chainExcludes = new HashSet();

    // My cell node in the ODC tree.
    protected ODCNode odcMyCell = null;
    
    // My server node in the ODC tree.
    protected ODCNode odcMyServer = null;
    
    // The tree we are updating.
    protected ODCTreeImpl targetTree = null;   
            
    public void chainInitialized(ChainData chain){}
    public void chainDestroyed(ChainData chain){}
    public void chainUpdated(ChainData chain){}
    /**
     * Never throws. Chains that are not inbound or have no endpoint are only traced at debug
     * level, and any other failure is logged as a warning.
     */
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
    /**
     * The endpoint is looked up by chain name. If the framework service or the endpoint is
     * missing, nothing is removed.
     */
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
  
    /**
     * Returns without touching the tree when there is no framework service or endpoint, or when
     * the endpoint is local, excluded by chain name or on an excluded virtual host.
     */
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
                      
        // removeChannelChain derives the name the same way, so a later stop finds the node this
        // call creates.
        String transportName = CfUtil.getTransportName(ep);
		
		// Updates to the targetTree are made under its lock, inside a transaction.
		synchronized (this.targetTree)
		{
			this.targetTree.beginTransaction("TreeBuilder.addChannelChain");
			try
			{
				// Local endpoints have already returned above.
				ODCNode transportNode = this.targetTree.createNode(transportName, odc.transport, odcMyServer, ep.isLocal());
				transportNode.setProperty(odc.transportProtocol, (ep.isSSLEnabled() ? "https" : "http"));
				transportNode.setProperty(odc.transportHost, ep.getAddress().getHostName());
				transportNode.setIntProperty(odc.transportPort, ep.getPort());
				// Marked active here; removeChannelChain clears this flag for configured
				// transports instead of removing them.
				transportNode.setBooleanProperty(odc.transportIsActive, true);
				transportNode.setBooleanProperty(odc.transportODR, isODRTransport(chain));
				ODCNode chainNode = this.targetTree.createNode(ep.getName(), odc.channelChain, transportNode, ep.isLocal());
				chainNode.setProperty(odc.channelChainCFEndpoint, ep);
				this.targetTree.commitTransaction();
			}
			catch (Throwable t)
			{
			    TrUtil.warning(t, this, "addChannelChain", tc);
			    // Rolling back means a failure part way through leaves neither a bare transport
			    // nor a partial chain node. The error is not rethrown.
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
	    	    // If the server has no transport of this name, the transaction commits without any
	    	    // change.
	    	    ODCNode transportNode = odcMyServer.getNode(odc.transport, transportName);
	    	    if (tc.isDebugEnabled()) Tr.debug(tc, "transport=" + transportNode);
	    	    if (transportNode != null)
	    	    {
	    	        ODCNode chainNode = transportNode.getNode(odc.channelChain, ep.getName());
	    	        if (tc.isDebugEnabled()) Tr.debug(tc, "chain=" + chainNode);
	    	        if (chainNode != null)
	    	            chainNode.remove();
	    	           
	    	        // The chain node is removed first. Only a transport created at runtime (not
	    	        // configured) is deleted along with it.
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
        
        // The match is a case-sensitive "PROXY" prefix on the channel name. A chain with no
        // channels is not ODR.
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

    /**
     * transition must not be null. Returns true for STARTING or STARTED, or whenever current is
     * not a quiesce state. Example: a quiesce state with transition "STOPPING" gives false, so the
     * server state is kept.
     */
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
        // A set drops duplicates and does not keep the node order.
        Set m = new HashSet();
        ODCNode[] nodes = n.getNodes(nodeType);
        for (int i = 0; i < nodes.length; ++i)
            m.add(nodes[i]);
        return m;
    }    

    protected List getNames(ODCNode n, ODCNodeType nodeType) throws com.ibm.wsspi.odc.ODCException
    {
        // Unlike getNodes, this keeps the node order and any duplicate names.
        List l = new LinkedList();
        ODCNode[] nodes = n.getNodes(nodeType);
        for (int i = 0; i < nodes.length; ++i)
            l.add(nodes[i].getName());
        return l;
    }

    protected void readNodeGroup (ODCNode odcCell, String objectName, String groupName)
        throws Exception {
    }

    /**
     * Assumes the first root object of cell.xml is a Cell. If the resource is empty, the get fails
     * and no cell properties are set.
     */
    protected void readCellXml(ODCNode odcCell) throws Exception
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "readCellXml", odcCell);
        
        Repository r = getRepository(odcCell.getName(), null, null);
        Resource resource = r.getConfigRoot().getResource(0, "cell.xml");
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
        // Level 1 is pointed at the EAR before any level-1 lookup below.
        configRoot.setValue(1, earName);
        
        String deploymentRelPath = "deployments" + SEP + appName;
        String deploymentXMLRelPath = deploymentRelPath + SEP + "deployment.xml";
        
        // Try deployment.xml to resolve to the EAR and binaries
        try
        {
            Resource res = configRoot.getResource(1, deploymentXMLRelPath);
            Deployment deployment = (Deployment) res.getContents().get(0);
            ApplicationDeployment appDeployment = (ApplicationDeployment) deployment.getDeployedObject();
            
            // Example for app "a": binaries metadata gives "<root>/a.ear", otherwise
            // "<root>/deployments/a".
            if (appDeployment.isUseMetadataFromBinaries())
                earPath = configRoot.getAbsolutePath(1, "") + SEP + earName;
            else
                earPath = configRoot.getAbsolutePath(1, "") + SEP + deploymentRelPath;
        }
        catch (Throwable t)
        {
            // Fall back to the plain EAR path below
            if (tc.isDebugEnabled()) Tr.debug(tc, "failed to read app through deployments", t);
        }
        
        // If not found from deployment.xml, try simple
        if (earPath == null)
            earPath = configRoot.getAbsolutePath(1, "") + SEP + earName; 
        
        if(tc.isEntryEnabled()) Tr.exit(tc, "getEARPath", earPath);
        return earPath;
    }
    
    protected EARFile getEAR(String earPath) throws Exception {
        return getEAR(earPath, false);
    }

    /**
     * Overloads default to no Java reflection and no alternate binaries path.
     */
    protected EARFile getEAR(String earPath, boolean useJavaReflection) throws Exception {
        return getEAR(earPath, useJavaReflection, null);
    }

    protected EARFile getEAR(String earPath, boolean useJavaReflection, String altBinariesPath) throws Exception
    {
        if(tc.isEntryEnabled()) Tr.entry(tc, "getEAR", new Object[] { earPath, Boolean.valueOf(useJavaReflection), altBinariesPath });
        
        // Open the EAR read-only
        EPackage.Registry registry = EPackage.Registry.INSTANCE;
        EPackage pack = (EPackage)registry.getEPackage("http:///com/ibm/etools/commonarchive.ecore");
        CommonarchiveFactory factory = (CommonarchiveFactory) pack.getEFactoryInstance();
        ArchiveOptions archiveOptions = new ArchiveOptions();
        archiveOptions.setIsReadOnly(true);
        archiveOptions.setUseJavaReflection(useJavaReflection);
        // Variables in the alternate binaries path are expanded before use.
        if (altBinariesPath != null)
            archiveOptions.setAltBinariesPath(expandVariable(altBinariesPath));
        EARFile ear = factory.openEARFile(archiveOptions, earPath);
        
        // Load the metadata
        ear.getDeploymentDescriptor();
        // These calls are made for effect only, so that descriptor, binding and extension load
        // errors surface here rather than later.
        ear.getBindings();
        ear.getExtensions();
        
        if(tc.isEntryEnabled()) Tr.exit(tc, "getEAR", ear);
        return ear;
    }
    
	protected Object sslDirect;
	protected Object sslOffLoad;
	protected Object sslOnLoad;
	

	/**
	 * Change codes as rendered by toString: 0 added, 1 deleted, 2 modified. Any other value prints
	 * as unknown.
	 */
	protected class AppChange 
	{
	   public final String appName;
	   public final int change;
	   
	   public AppChange (String appName, int change)
	   {
		   this.appName = appName;
		   this.change = change;
	   }

	   public boolean equals (Object o)
	   {
		   AppChange ac = (AppChange)o;
		   return appName.equals(ac.appName) && change == ac.change;
	   }
	   
	   public String toString ()
	   {
		   switch (change)
		   {
		   case 0: return "app doc added for app " + appName;
		   case 1: return "app doc deleted for app " + appName;
		   case 2: return "app doc modified for app " + appName;
		   default: return "unknown change to application " + appName;
		   }
	   }
	}

   /**
    * Case-insensitive. "HTTP" maps to sslOffLoad and "HTTPS" to sslOnLoad. Null, the literal
    * "ClientProtocol" and any other value map to sslDirect.
    */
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

    /**
     * Entries are not trimmed: "a, b" adds "a" and " b". Entries already present are not added
     * twice.
     */
    protected void initSet(String all, Set s) {
	    String[] l = all.split(",");
	    for (int i = 0; i < l.length; ++i)
	        s.add(l[i]);
	}

    /**
     * Special servlet URIs currently applied to the web modules.
     */
    protected Set specialServletUris = new HashSet();

    /**
     * Examples: null becomes "/", "app/" becomes "/app", and "/" stays "/". Only one trailing
     * slash is removed, so "/a//" becomes "/a/".
     */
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

    /**
     * The string must not be null. Each entry is trimmed and normalized, and the tree is touched
     * only when the resulting set differs from the current one.
     */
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
			// The field is replaced before the tree is updated. If a tree call below throws, the
			// field still holds the new set.
			specialServletUris.clear();
			specialServletUris.addAll(uris);

			// Update the URIs of every web module of every application.
			ODCNode[] appChildNodes = app.getChildren(odc.application);
			for (int i = 0; i < appChildNodes.length; i++)
			{
			    ODCNode[] webModuleChildNodes = appChildNodes[i].getChildren(odc.webModule);
				for (int j = 0; j < webModuleChildNodes.length; j++)
				{
				    // After this, oldUris holds only the URIs no longer listed, so URIs kept in
				    // both sets stay in place.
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
					    // The check keeps repeated updates from adding the same URI twice.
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

		// The lookup runs under the system identity, so the configuration reads do not depend on
		// the caller's credentials.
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

		// The result combines the application name with the edition that is active on this server.
		String compositeName = EditionHelper.getCompositeName(aName, EditionHelper.getActiveEditionOnServer(aName,
			getDeployedApplicationEditions(nName, sName, aName)));

		if (tc.isEntryEnabled()) Tr.debug(tc, "getAppNameOfActiveEditionWithSecurity: " + compositeName);
		return compositeName;
	}

    /**
     * Returns an empty list when serverindex.xml has no entry for sName. Otherwise it returns the
     * entry's deployed-application list, which is not copied.
     */
    protected List getDeployedApplicationEditions(String nName, String sName, String aName) throws Exception
	{
	    Repository rep = getRepository(odcMyCell.getName(), nName, sName);
		ConfigRoot cfgr = rep.getConfigRoot();
		Resource res = cfgr.getResource(3, "serverindex.xml");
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

    /**
     * The part after the last '/' must contain ".ear", and it is cut before the last occurrence.
     * Example: "x/apps/foo.ear" gives "foo". Backslash paths are not split.
     */
    protected String getApplicationName(String dDir) {
        String name = dDir.substring(dDir.lastIndexOf('/')+1);
        int endingIndex = name.lastIndexOf(".ear");
        name = name.substring(0, endingIndex);
        return name;
    }

    protected boolean isApplicationsDirName(String name) {
        return (name.equals("applications") || name.equals("systemApps"));
    }

    /**
     * systemapps.xml is optional, so a missing file or server there gives null. For any other
     * index file, the same cases throw ConfigurationWarning. The first entry whose name matches
     * this server is used.
     */
    protected ServerEntry getServerEntry (String indexFile) throws Exception {
        if (tc.isEntryEnabled()) Tr.entry(tc, "getServerEntry", indexFile);

        // Load the index file for this server.
        Repository repos = getRepository(myCellName, myNodeName, myServerName);
        Resource serverIndexResource = null;

        try {
            serverIndexResource = repos.getConfigRoot().getResource(3, indexFile);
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

        // A null entry means no system apps are defined.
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

        // When several entries match, the last one wins. The result is null if none match, and is
        // variable-expanded otherwise.
        ServerEntry serverEntry = getServerEntry("systemapps.xml");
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

    /**
     * Returns the input unchanged when the VariableMap service is absent or expansion throws.
     */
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


}
