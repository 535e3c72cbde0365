package com.ibm.ws.odc.nd.cell;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.models.config.applicationserver.ApplicationServer;
import com.ibm.websphere.models.config.applicationserver.webcontainer.Cookie;
import com.ibm.websphere.models.config.applicationserver.webcontainer.SessionManager;
import com.ibm.websphere.models.config.applicationserver.webcontainer.WebContainer;
import com.ibm.websphere.models.config.channelservice.Chain;
import com.ibm.websphere.models.config.channelservice.TransportChannel;
import com.ibm.websphere.models.config.channelservice.TransportChannelService;
import com.ibm.websphere.models.config.channelservice.channels.TCPInboundChannel;
import com.ibm.websphere.models.config.channelservice.channels.UDPInboundChannel;
import com.ibm.websphere.models.config.ipc.EndPoint;
import com.ibm.websphere.models.config.ipc.Transport;
import com.ibm.websphere.models.config.process.Server;
import com.ibm.websphere.models.config.processexec.JavaProcessDef;
import com.ibm.websphere.models.config.processexec.JavaVirtualMachine;
import com.ibm.websphere.models.config.processexec.ProcessDef;
import com.ibm.websphere.models.config.properties.Property;
import com.ibm.websphere.models.config.serverindex.NamedEndPoint;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.ws.runtime.WSThreadPool;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.ws.util.ThreadPool;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.cluster.ClusterObserver;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCPropertyValueWrapper;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the ODC target tree nodes for one server from its configuration: transports, special
 * endpoints, session settings, the default thread pool and custom properties. It also observes
 * clusters and listens for ODC changes.
 */
public class TreeBuilder extends TreeBuilderHelper implements
        ODCComponent, ClusterObserver, ODCListener {
    private static final TraceComponent tc = TrUtil.register(TreeBuilder.class);

    protected ODCNode odcMyServer = null;
    protected ODCNode odcMyProxyContainer = null;

    protected String myServerState = "STARTING";

    protected ODCTreeImpl targetTree = null;

    protected HashMap overrideCloneIDs; // String longServerName + String clone ID
    
    /**
     * Returns null when neither read rule below matches. Throws ODCException when serverindex.xml
     * has no entry for the server, or when server.xml has no content. The serverType property is
     * set from serverindex first and may later be replaced by GENERIC_SERVER_TYPE.
     */
    protected ODCNode readServer(ODCNode odcCell, ODCNode odcParent, String serverName, boolean autoServer) throws Exception {
        if (tc.isEntryEnabled()) Tr.entry(tc, "readServer", new Object[] { odcParent, serverName, new Boolean(autoServer) });

        Repository rep = getRepository(odcCell.getName(), odcParent.getName(), serverName);

        // When serverindex has no host name, the node name stands in. Transports whose configured
        // host is blank or "*" inherit this value.
        String hostname = getServerIndex(odcParent.getName()).getHostName();
        if (hostname == null) {
            hostname = odcParent.getName();
        }

        ServerEntry serverEntry = getServerEntry(odcCell, odcParent, serverName);
        if (serverEntry == null) throw new ODCException("no server entry for " + serverName + " was found in serverindex.xml");

        String serverType = serverEntry.getServerType();

        String type = null;
        type = AdminServiceFactory.getAdminService().getServerType();

        if (tc.isDebugEnabled()) Tr.debug(tc, "my server type=" + type);
        // A server is read if this process is a node agent owning it as a middleware server, or if
        // shouldReadServer agrees. Here isOwnedMiddlewareServer always returns false, so
        // shouldReadServer alone decides unless a subclass overrides it.
        if (  (type.equalsIgnoreCase("NODE_AGENT")
                && isOwnedMiddlewareServer(odcCell.getName(), odcParent.getName(), serverType))
                || shouldReadServer(odcCell.getName(), odcParent.getName(), serverName)) {
        } else {
            if (tc.isEntryEnabled()) Tr.exit(tc, "readServer", "should not read");
            return null;
        }

        
        ODCNode odcServer = targetTree.createNode(serverName, odc.server, odcParent);

        // Only the node for the local server is published as "my server". This happens right after
        // creation, so it is registered before any of its properties are filled in.
        if (odcServer.isOnMyServer()) {
            initMyServer(odcServer);
        }
        
        odcServer.setProperty(odc.serverType, serverType);

        odcServer.setProperty(odc.serverIsODR, new Boolean(Util.isODR(serverType)));

        // proxy servers get a proxy container instead of the serverindex transports
        if (Util.isProxy(serverType)) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "is proxy");
            // Proxy servers get a container node named "proxy" in place of WebContainer
            // transports. The local server's container is also registered globally.
            ODCNode pc = targetTree.createNode("proxy", odc.proxyContainer, odcServer);
            if (odcServer.isOnMyServer()) {
                odcMyProxyContainer = pc;
                TargetTree.setMyProxyContainer(pc);
            }
        } else {
            updateTransports(serverEntry, odcServer, hostname);
        }

        // Special endpoints are processed for every server type, proxies included. This is how
        // PROXY_HTTP_ADDRESS and the SIP addresses become transport nodes.
        List servEpList = serverEntry.getSpecialEndpoints();
        Iterator iter = servEpList.iterator();
        while (iter.hasNext()) {
            NamedEndPoint nep = (NamedEndPoint)iter.next();
            processServerEndpoint(nep, odcServer, hostname);
        }

        // Only the first content object of server.xml is used as the Server.
        List servContents = rep.getConfigRoot().getResource(4, "server.xml").getContents();
        Server server = null;
        if (servContents.size() > 0) {
            server = (Server)servContents.get(0);
        } else {
            throw new ODCException("no resources for: " + odcCell.getName() + ":" + odcParent.getName() + ":" + serverName);
        }
        
        // GENERIC_SERVER_TYPE overwrites the serverType property set from serverindex. If several
        // JVMs define it, the last one wins. The local serverType variable keeps the serverindex
        // value, and that value drives the cluster and non-WAS steps below.
        List procDefs = null;
        List jvmEntries = null;
        List sysProps = null;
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

        ApplicationServer appServer = getAppServer(server);
        if (appServer != null) {
            if (tc.isDebugEnabled()) Tr.debug(tc, "processing appserver config: " + appServer.getName());
            
            // The pool sizes come from this process's channel framework service, not from the read
            // server's configuration.
            setDefaultThreadPool(odcServer);

            WebContainer wc = getWebContainer(appServer);
            if (wc != null) {
        	
                // by default no session persistence...
                odcServer.setProperty(odc.sessionPersistenceMode, "NONE");
                // If several SessionManager services exist, the last one determines the
                // persistence mode and the cookie.
                for (int j = 0; j < wc.getServices().size(); j++) {
                    Object service = wc.getServices().get(j);
                    if (service instanceof SessionManager) {
                        SessionManager sessionManager = (SessionManager)service;
                        odcServer.setProperty(odc.sessionPersistenceMode, sessionManager.getSessionPersistenceMode().getName());

                        Cookie ck = sessionManager.getDefaultCookieSettings();
                        ODCPropertyDescriptor sessionAffinityCookieP = odcServer.getType().getPropertyDescriptor("sessionAffinityCookies");
                        // The affinity cookie name is set only for an enabled manager with default
                        // cookie settings. Otherwise it is explicitly set to null.
                        if(ck != null && sessionManager.isEnable()) {
                            odcServer.setProperty(sessionAffinityCookieP, ck.getName());
                        } else {
                            odcServer.setProperty(sessionAffinityCookieP, null);
                        }

                    }
                }
        	
            // Each WebContainer transport becomes a node named protocol.port; for example, SSL on
            // port 9443 gives "https.9443". Such nodes are marked configured but not yet active.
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
            // The clone ID override is dropped before the properties are scanned, so a deleted
            // HttpSessionCloneId leaves no stale entry. The loop below re-adds it when the
            // property is still present.
            overrideCloneIDs.remove(odcServer.getLongName());
        		
            Iterator k = wc.getProperties().iterator();
            
            boolean senatorial_disallowSet = false;
            ODCPropertyDescriptor pd = null;
            pd = odcServer.getType().getPropertyDescriptor("serverDisallowAllFileServing");

            // "_missing_" marks an absent property and "_null_" a property without a value.
            // Neither equals "true", so both give false at the check below.
            String CSC_str = "_missing_";
            ODCPropertyDescriptor CSC_pd = odcServer.getType().getPropertyDescriptor("cloneSeparatorChange");
            while (k.hasNext()) {
                Property property = (Property)k.next();
                if (property.getName().equals("HttpSessionCloneId")) {
                    String cName = property.getValue();
                    overrideCloneIDs.put(odcServer.getLongName(), cName);
                    odcServer.setProperty(odc.serverCloneId, cName);
                } else if (property.getName().equals("com.ibm.ws.webcontainer.disallowAllFileServing")) {
                    if (pd != null) {
                        String value = property.getValue();                                 
                        // new Boolean(String) is true only for "true", ignoring case. Any other
                        // text, including null, gives false.
                        odcServer.setProperty(pd, new ODCPropertyValueWrapper(new Boolean(value), 1));
                        senatorial_disallowSet = true;  
                    }
                } else if (property.getName().equals("CloneSeparatorChange")) {
                    CSC_str = property.getValue();
          	    if (CSC_str == null) {
                            CSC_str = "_null_";
         	    }
                }
            } // while k
            
            // When the property is absent, false is written explicitly so the descriptor always
            // holds a value after a read.
            if (senatorial_disallowSet == false) {
                    if (pd != null) { // this causes it to hold default value, which is false
                            odcServer.setProperty(pd, new ODCPropertyValueWrapper(Boolean.valueOf(false), 1));
                    }
            }
            if (tc.isDebugEnabled()) Tr.debug(tc, "CloneSeparatorChange: csc=" + CSC_pd + ", val=" + CSC_str + ", server=" + odcServer.getPath() + ", isInitialized=" + isInitialized());
            // CloneSeparatorChange is applied only to the local server and only before
            // initialization completes. Later rereads of the configuration do not change it.
            if (!isInitialized() && odcServer.isOnMyServer() && CSC_pd != null) {
                 odcServer.setBooleanProperty(CSC_pd, CSC_str.equalsIgnoreCase("true"));
            }
            } //  wc != null

            addCustomProperties(appServer.getProperties(), odcServer);
        }
        
        if (tc.isDebugEnabled()) Tr.debug(tc, "readingCluster=" + autoServer + ", serverType=" + serverType);

        // Servers read as part of a cluster (autoServer) and node agents are not added to a
        // cluster here.
        if (!autoServer && !serverType.equals("NODE_AGENT")) {
            addServerToCluster(odcServer);
        }
        
        // Hook for subclasses. It does nothing in this class. server is non-null at this point.
        processNonWasServer(odcServer, server, serverType, hostname);
        
        if (tc.isEntryEnabled()) Tr.exit(tc, "readServer", odcServer);
        return odcServer;
    }

    /**
     * Always false in this class. Subclasses can override it to let a node agent read servers it
     * owns.
     */
    protected boolean isOwnedMiddlewareServer(String cellName, String nodeName, String serverType) {
        if (tc.isEntryEnabled()) Tr.entry(tc, "isOwnedMiddleWareServer", new Object[] { cellName, nodeName, serverType });

        if (tc.isEntryEnabled()) Tr.entry(tc, "isOwnedMiddleWareServer - false");
        return false;
    }

    /**
     * Publishes the node in TargetTree's static state and gives it the current myServerState,
     * which starts as "STARTING".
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
        // PROXY_HTTP_ADDRESS and PROXY_HTTPS_ADDRESS match case-sensitively; the other names
        // ignore case. Unknown endpoint names, and endpoints whose chain is disabled, return null.
        String key = nep.getEndPointName();
        // The port as text forms the node name; for example, port 5060 gives "sip.5060".
        String key2 = nep.getEndPoint().getPort() + "";

        if (tc.isEntryEnabled()) Tr.entry(tc, "processServerEndpoint " + key);

        String host = hostname(nep, hostname);

        ODCNode odcTport = null;
        if (key.equals("PROXY_HTTP_ADDRESS")) {
            if (isTransportEnabled(odcParent, key)) {
                odcTport = targetTree.createNode("http." + key2, odc.transport, odcParent);
                odcTport.setProperty(odc.transportProtocol, "http");
                odcTport.setProperty(odc.transportHost, host);
                odcTport.setIntProperty(odc.transportPort, nep.getEndPoint().getPort());
                // Only proxy addresses are flagged as ODR transports. The WebContainer and SIP
                // endpoints record the endpoint class instead.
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

                // A SIP endpoint yields two nodes on the same port, "sip." and "sipu.". Only the
                // second is returned and handled by the common block below, so the first gets its
                // configured and inactive flags here.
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
        
        // Every created transport starts as configured but inactive. Only http and https
        // transports get a default channel chain; SIP protocols do not.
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

    /**
     * The endpoint's own host is used unless it is null or "*". An empty host is returned as is.
     */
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
     * Returns true unless a disabled chain in the server's TransportChannelService contains a TCP
     * or UDP inbound channel whose endpoint name equals transportName. Missing server.xml content,
     * or any exception while reading it, also gives true. server.xml is reloaded on every call.
     */
    protected boolean isTransportEnabled(ODCNode odcServer, String transportName) {
    	if (tc.isEntryEnabled()) Tr.entry(tc, "isTransportEnabled ", new Object[] { odcServer, transportName });
        boolean enabled = true;
        try {
            ODCNode odcNode = odcServer.getParent(odc.node);
            Repository rep = getRepository(odcNode.getParent(odc.cell).getName(), odcNode.getName(), odcServer.getName());
            List servContents = rep.getConfigRoot().getResource(4, "server.xml").getContents();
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
                                        // The channel type is matched on the model's instance
                                        // class name before casting. Other channel types are
                                        // skipped.
                                        if ("com.ibm.websphere.models.config.channelservice.channels.TCPInboundChannel".equals(transportChannel.eClass().getInstanceClassName())) {
                                            TCPInboundChannel tcpChannel = (TCPInboundChannel)transportChannel;
                                            if (transportName.equals(tcpChannel.getEndPointName())) {
                                                if (tc.isDebugEnabled()) Tr.debug(tc, "disabled tcp channel: " + tcpChannel.getName());
                                                enabled = false;
                                                // The break leaves only the channel loop. The chain
                                                // and service loops stop because enabled is now
                                                // false.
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
    
    protected void processNonWasServer(ODCNode serverNode, Server server, String serverType, String hostname) throws Exception {
    }
    
    /**
     * Writes the minimum size, maximum size and growable flag of the default thread pool onto the
     * server node. Nothing is written when the channel framework service, the pool or its backing
     * pool is missing.
     */
    protected void setDefaultThreadPool(ODCNode server) throws Exception {
    	if (tc.isEntryEnabled()) Tr.exit(tc, "setDefaultThreadPool", server);
    	ChannelFrameworkService cfs = (ChannelFrameworkService) WsServiceRegistry.getService(this, ChannelFrameworkService.class);
    	if (cfs != null) {
    		// Casting through Object allows the cast to a type unrelated to the declared return
    		// type. A ClassCastException follows if the runtime object is not a WSThreadPool.
    		WSThreadPool wsThreadPool = (WSThreadPool) (Object) cfs.getDefaultThreadPool();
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
}
