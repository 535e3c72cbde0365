package com.ibm.wsspi.odc;

import com.ibm.ws.odc.nd.ODCNodeTypeImpl;

import java.util.Map;
import java.util.LinkedHashMap;

/**
 * Holds the node types of the ODC tree, the edge types between them and their property
 * descriptors. Type names are the names used in node paths and in the tree XML, for example
 * "/cell/c1/node/n1/server/s1"; a property is named as its field here, except where noted.
 * <p>
 * The primary parent of each type is given where the type is defined, and a node of that type
 * requires such a parent. Further edges let a node have more parents: a server is a child of its
 * node and of its cluster, a web module of its application, its clusters and the servers that run
 * it.
 */
public class ODCHelper {

    /**
     * Made on first use by getInstance() and kept for the life of the class.
     */
    private static ODCHelper instance;

    /** Node types by name, in definition order. */
    private final Map nodeTypes = new LinkedHashMap();

    // node types
    /** The type of a tree's root. */
    public final ODCNodeType target = type("target", null);
    /**
     * Field initializers and the blocks below run in textual order. nodeTypes must come before the
     * first type() call, each parent type before its children, and every type before any edge or
     * property that names it, or null would be passed.
     */
    public final ODCNodeType cell = type("cell", target);
    public final ODCNodeType node = type("node", cell);
    public final ODCNodeType nodeGroup = type("nodeGroup", cell);
    public final ODCNodeType cluster = type("cluster", cell);
    /**
     * A server requires a node parent. Its cluster parent is an extra, non-required edge added
     * below.
     */
    public final ODCNodeType server = type("server", node);
    public final ODCNodeType transport = type("transport", server);
    public final ODCNodeType channelChain = type("channelChain", transport);
    public final ODCNodeType channel = type("channel", channelChain);
    public final ODCNodeType proxyContainer = type("proxyContainer", server);
    public final ODCNodeType serverApplication = type("serverApplication", server);
    public final ODCNodeType application = type("application", cell);
    public final ODCNodeType webModule = type("webModule", application);
    public final ODCNodeType ejbModule = type("ejbModule", application);
    public final ODCNodeType webService = type("webService", webModule);
    public final ODCNodeType webServiceOperation = type("webServiceOperation", webService);
    public final ODCNodeType webRouteWorkClass = type("webRouteWorkClass", application);
    public final ODCNodeType rule = type("rule", webRouteWorkClass);
    public final ODCNodeType vhostGroup = type("vhostGroup", cell);
    public final ODCNodeType vhost = type("vhost", vhostGroup);
    /** A URI's primary parent is its web module, but it is not required: a web service has URIs too. */
    public final ODCNodeType uri = type("uri", null);

    {
        // further edges, parent first
        edge(webModule, uri, false);
        // These edges are optional: a node still needs only its primary parent, so a server in no
        // cluster is valid. A URI has no primary parent, so it needs neither a web module nor a
        // web service.
        edge(webService, uri, false);
        edge(nodeGroup, node, false);
        edge(cluster, nodeGroup, false);
        edge(cluster, server, false);
        edge(cluster, webModule, false);
        edge(cluster, ejbModule, false);
        edge(server, webModule, false);
        edge(server, ejbModule, false);
        edge(proxyContainer, application, false);
        edge(proxyContainer, serverApplication, false);
        // A vhost group keeps its cell as primary parent and may also sit below any number of web
        // modules.
        edge(webModule, vhostGroup, false);
    }

    // cell
    public final ODCPropertyDescriptor cellIsWebSphere = prop(cell, "cellIsWebSphere", ODCPropertyType.BOOLEAN, Boolean.FALSE);

    // node; the hardware figures are set by other components and do not affect routing
    public final ODCPropertyDescriptor nodeHostName = prop(node, "nodeHostName", ODCPropertyType.STRING, null);
    public final ODCPropertyDescriptor nodeIsWebSphere = prop(node, "nodeIsWebSphere", ODCPropertyType.BOOLEAN, Boolean.FALSE);
    public final ODCPropertyDescriptor nodeSpeed = prop(node, "nodeSpeed", ODCPropertyType.INTEGER, null);
    public final ODCPropertyDescriptor nodeNumberOfCPUs = prop(node, "nodeNumberOfCPUs", ODCPropertyType.INTEGER, null);

    {
        // No fields keep these descriptors; they exist only on the type.
        prop(node, "nodePlatformType", ODCPropertyType.STRING, null);
        prop(node, "megahertz", ODCPropertyType.INTEGER, null);
        prop(node, "systemMemory", ODCPropertyType.LONG, null);
        prop(node, "instructionSetFactor", ODCPropertyType.STRING, null);
    }

    // cluster
    public final ODCPropertyDescriptor clusterType = prop(cluster, "clusterType", ODCPropertyType.STRING, null);
    /** A cluster is real unless it was made up for a server that belongs to none. */
    public final ODCPropertyDescriptor clusterIsReal = prop(cluster, "clusterIsReal", ODCPropertyType.BOOLEAN, Boolean.TRUE);
    public final ODCPropertyDescriptor clusterSpeedFactorOverrideSpec = prop(cluster, "clusterSpeedFactorOverrideSpec", ODCPropertyType.STRING, null);

    {
        // the server type of the cluster's members, looked up by name
        prop(cluster, "serverType", ODCPropertyType.STRING, null);
    }

    // server
    public final ODCPropertyDescriptor serverType = prop(server, "serverType", ODCPropertyType.STRING, null);
    public final ODCPropertyDescriptor serverSubType = prop(server, "serverSubType", ODCPropertyType.STRING, null);
    /** A server counts as STOPPED until its state is reported. */
    public final ODCPropertyDescriptor serverState = prop(server, "serverState", ODCPropertyType.STRING, "STOPPED");
    /** A server that was given no weight gets none of the load. */
    public final ODCPropertyDescriptor serverWeight = prop(server, "serverWeight", ODCPropertyType.INTEGER, Integer.valueOf(0));
    /** The configured weight, named "staticweight". */
    public final ODCPropertyDescriptor serverStaticWeight = prop(server, "staticweight", ODCPropertyType.INTEGER, null);
    public final ODCPropertyDescriptor serverCloneId = prop(server, "serverCloneId", ODCPropertyType.STRING, null);
    public final ODCPropertyDescriptor serverIsODR = prop(server, "serverIsODR", ODCPropertyType.BOOLEAN, Boolean.FALSE);
    public final ODCPropertyDescriptor serverReachable = prop(server, "serverReachable", ODCPropertyType.BOOLEAN, null);
    public final ODCPropertyDescriptor serverThreadPoolMin = prop(server, "serverThreadPoolMin", ODCPropertyType.INTEGER, null);
    public final ODCPropertyDescriptor serverThreadPoolMax = prop(server, "serverThreadPoolMax", ODCPropertyType.INTEGER, null);
    public final ODCPropertyDescriptor serverThreadPoolIsGrowable = prop(server, "serverThreadPoolIsGrowable", ODCPropertyType.BOOLEAN, null);
    public final ODCPropertyDescriptor sessionPersistenceMode = prop(server, "sessionPersistenceMode", ODCPropertyType.STRING, null);

    {
        // looked up by name
        prop(server, "isReal", ODCPropertyType.BOOLEAN, Boolean.TRUE);
        prop(server, "serverDisallowAllFileServing", ODCPropertyType.BOOLEAN, Boolean.FALSE);
        prop(server, "cloneSeparatorChange", ODCPropertyType.BOOLEAN, Boolean.FALSE);
        prop(server, "sessionAffinityCookies", ODCPropertyType.STRING, null);
        // set from the server's custom property of the same name
        server.createPropertyDescriptor("server.maintenancemode", ODCPropertyType.STRING, null, true);
    }

    // transport, channel chain and channel
    public final ODCPropertyDescriptor transportProtocol = prop(transport, "transportProtocol", ODCPropertyType.STRING, null);
    public final ODCPropertyDescriptor transportHost = prop(transport, "transportHost", ODCPropertyType.STRING, null);
    public final ODCPropertyDescriptor transportPort = prop(transport, "transportPort", ODCPropertyType.INTEGER, null);
    /**
     * Defaults to false, so a transport whose flag is never set counts as non-SSL.
     */
    public final ODCPropertyDescriptor transportSSL = prop(transport, "transportSSL", ODCPropertyType.BOOLEAN, Boolean.FALSE);
    public final ODCPropertyDescriptor transportIsActive = prop(transport, "transportIsActive", ODCPropertyType.BOOLEAN, null);
    public final ODCPropertyDescriptor transportIsConfig = prop(transport, "transportIsConfig", ODCPropertyType.BOOLEAN, null);
    public final ODCPropertyDescriptor transportODR = prop(transport, "transportODR", ODCPropertyType.BOOLEAN, null);
    public final ODCPropertyDescriptor transportClass = prop(transport, "transportClass", ODCPropertyType.STRING, null);
    /** The channel framework end point of the chain: a runtime object that stays local. */
    public final ODCPropertyDescriptor channelChainCFEndpoint = localProp(channelChain, "channelChainCFEndpoint");
    public final ODCPropertyDescriptor channelFactoryClass = prop(channel, "channelFactoryClass", ODCPropertyType.STRING, null);

    // application
    public final ODCPropertyDescriptor appRoot = prop(application, "appRoot", ODCPropertyType.STRING, null);
    public final ODCPropertyDescriptor appEdition = prop(application, "appEdition", ODCPropertyType.STRING, null);
    public final ODCPropertyDescriptor appState = prop(application, "appState", ODCPropertyType.STRING, null);
    public final ODCPropertyDescriptor appLastChangeTime = prop(application, "appLastChangeTime", ODCPropertyType.LONG, null);
    public final ODCPropertyDescriptor appSessionAffinityCookie = prop(application, "appSessionAffinityCookie", ODCPropertyType.STRING, null);
    public final ODCPropertyDescriptor appSessionOverride = prop(application, "appSessionOverride", ODCPropertyType.BOOLEAN, Boolean.FALSE);
    /** Applications are taken as WebSphere applications unless their source says otherwise. */
    public final ODCPropertyDescriptor appIsWebSphere = prop(application, "appIsWebSphere", ODCPropertyType.BOOLEAN, Boolean.TRUE);
    /** Required: every application must say whether it is a system application. */
    public final ODCPropertyDescriptor applicationIsSystem = prop(application, "applicationIsSystem", ODCPropertyType.BOOLEAN, null);
    /**
     * Set on the per-server node, apart from appState on the application node under the cell.
     */
    public final ODCPropertyDescriptor serverApplicationState = prop(serverApplication, "serverApplicationState", ODCPropertyType.STRING, null);

    // web module and what hangs below it
    public final ODCPropertyDescriptor webModuleContextRoot = prop(webModule, "webModuleContextRoot", ODCPropertyType.STRING, null);
    public final ODCPropertyDescriptor webModuleFileServingEnabled = prop(webModule, "webModuleFileServingEnabled", ODCPropertyType.BOOLEAN, null);
    public final ODCPropertyDescriptor webModuleServeServletsByName = prop(webModule, "webModuleServeServletsByName", ODCPropertyType.BOOLEAN, null);
    public final ODCPropertyDescriptor webModuleRoutingEnabled = prop(webModule, "webModuleRoutingEnabled", ODCPropertyType.BOOLEAN, null);
    public final ODCPropertyDescriptor webModuleId = prop(webModule, "webModuleId", ODCPropertyType.STRING, null);
    /** The protocol map constant of the routing client: a runtime object that stays local. */
    public final ODCPropertyDescriptor webModuleProtocolMap = localProp(webModule, "webModuleProtocolMap");
    public final ODCPropertyDescriptor SOAPAction = prop(webServiceOperation, "SOAPAction", ODCPropertyType.STRING, null);
    public final ODCPropertyDescriptor ruleAction = prop(rule, "ruleAction", ODCPropertyType.STRING, null);

    {
        // applicationIsSystem is made required here, after its field is set; earlier it would
        // still be null. sessionAffinityCookies has a separate descriptor on each type that has
        // it, server included.
        prop(application, "sessionAffinityCookies", ODCPropertyType.STRING, null);
        prop(webModule, "sessionAffinityCookies", ODCPropertyType.STRING, null);
        ((ODCNodeTypeImpl) application).addRequiredProperty(applicationIsSystem);
    }

    // virtual hosts
    public final ODCPropertyDescriptor vhostHost = prop(vhost, "vhostHost", ODCPropertyType.STRING, null);
    public final ODCPropertyDescriptor vhostPort = prop(vhost, "vhostPort", ODCPropertyType.INTEGER, null);

    /**
     * Types are compared by identity. Nodes and events must therefore use the types of the one
     * instance from getInstance(); a second instance builds types that match none of them.
     */
    protected ODCHelper() {
    }

    /**
     * Synchronized so that two threads starting together cannot build two sets of types.
     */
    public static synchronized ODCHelper getInstance() {
        if (instance == null) instance = new ODCHelper();
        return instance;
    }

    /** Returns the node type of the given name, or null when there is none. */
    public ODCNodeType getNodeType(String name) {
        // Takes the name as it appears in node paths and tree XML, for example "server".
        return (ODCNodeType) this.nodeTypes.get(name);
    }

    /** Defines a node type; a node of this type requires a parent of the primary parent type. */
    private ODCNodeType type(String name, ODCNodeType primaryParent) {
        // A repeated name replaces the earlier map entry, so getNodeType finds only the last one.
        ODCNodeTypeImpl type = new ODCNodeTypeImpl(name);
        this.nodeTypes.put(name, type);
        // Only the primary edge is required. target and uri have no primary parent.
        if (primaryParent != null) edge(primaryParent, type, true);
        return type;
    }

    /**
     * Recorded on the parent type. When required, a child node must have a parent of this type.
     */
    private void edge(ODCNodeType parent, ODCNodeType child, boolean required) {
        ((ODCNodeTypeImpl) parent).addChildType((ODCNodeTypeImpl) child, required);
    }

    private ODCPropertyDescriptor prop(ODCNodeType type, String name, ODCPropertyType valueType, Object defaultValue) {
        return ((ODCNodeTypeImpl) type).createPropertyDescriptor(name, valueType, defaultValue, false, true);
    }

    private ODCPropertyDescriptor localProp(ODCNodeType type, String name) {
        // OBJECT-typed with no default, for runtime values such as a chain's end point.
        return ((ODCNodeTypeImpl) type).createPropertyDescriptor(name, ODCPropertyType.OBJECT, null, false, false);
    }
}
