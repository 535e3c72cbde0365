// Stand-in for the host's server process: plays one process of a cell, named by system properties:
// odc.cellName, odc.nodeName, odc.serverName, odc.processType (DeploymentManager, NodeAgent,
// ManagedProcess, UnManagedProcess), odc.serverType (e.g. DEPLOYMENT_MANAGER, APPLICATION_SERVER,
// ONDEMAND_ROUTER), the configuration folder was.repository.root and the install root
// was.install.root (or user.install.root); trace.spec sets the trace. start puts the server in
// state STARTING, registers the host's runtime services with WsServiceRegistry, starts the ODC
// service, watches the cell's configuration folder for changes (every was.repository.pollInterval
// ms, default 1000; 0 does not watch), starts the applications that the configuration maps to this
// server and the inbound transport chains of its server.xml, and puts the server in state STARTED;
// stop does the reverse. main runs the process until the JVM is stopped. An install root that does
// not exist yet is made as a fresh install: its properties/version folder holds the product tag
// file of a stand-alone install.
package com.ibm.ws.runtime;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.etools.commonarchive.ArchiveOptions;
import com.ibm.etools.commonarchive.CommonarchiveFactory;
import com.ibm.etools.commonarchive.CommonarchivePackage;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.repository.ConfigRepository;
import com.ibm.websphere.management.repository.ConfigRepositoryFactory;
import com.ibm.websphere.models.config.appdeployment.ApplicationDeployment;
import com.ibm.websphere.models.config.appdeployment.Deployment;
import com.ibm.websphere.models.config.appdeployment.DeploymentTarget;
import com.ibm.websphere.models.config.appdeployment.DeploymentTargetMapping;
import com.ibm.websphere.models.config.appdeployment.ModuleDeployment;
import com.ibm.websphere.models.config.appdeployment.ServerTarget;
import com.ibm.websphere.models.config.channelservice.Chain;
import com.ibm.websphere.models.config.channelservice.TransportChannel;
import com.ibm.websphere.models.config.channelservice.TransportChannelService;
import com.ibm.websphere.models.config.channelservice.channels.TCPInboundChannel;
import com.ibm.websphere.models.config.host.HostAlias;
import com.ibm.websphere.models.config.host.VirtualHost;
import com.ibm.websphere.models.config.process.ThreadPool;
import com.ibm.websphere.models.config.serverindex.NamedEndPoint;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.websphere.models.config.topology.cluster.ClusterMember;
import com.ibm.websphere.models.config.topology.cluster.ServerCluster;
import com.ibm.websphere.plugincfg.generator.VariableManager;
import com.ibm.ws.management.service.Admin;
import com.ibm.ws.odc.nd.ODCManagerImpl;
import com.ibm.ws.runtime.deploy.DeployedApplication;
import com.ibm.ws.runtime.deploy.DeployedModule;
import com.ibm.ws.runtime.service.ApplicationMgr;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.RepositoryFactory;
import com.ibm.ws.runtime.service.Server;
import com.ibm.ws.runtime.service.VariableMap;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

public class ServerProcess {

    private static final TraceComponent tc = Tr.register(ServerProcess.class, "Runtime", null);

    /** The chain groups whose listeners the ODC service registers: web container and proxy. */
    public static final String WEB_CONTAINER_CHAINS = "com.ibm.ws.runtime.WebContainerImpl";
    public static final String PROXY_CHAINS = "com.ibm.ws.proxy.channel.http.WSHttpProxyInboundChannelFactory";

    private final Server server = new Server("STOPPED");
    private final ChannelFrameworkService channels = new ChannelFrameworkService();
    private final ApplicationMgr applications = new ApplicationMgr();
    private final ODCManagerImpl odc = new ODCManagerImpl();
    private final List<String> chains = new ArrayList<String>();
    private final List<String> apps = new ArrayList<String>();
    private final String identity;
    private boolean stopped;

    private ServerProcess(String identity) {
        this.identity = identity;
    }

    /** Starts the process that the system properties name; IllegalStateException names any missing one. */
    public static ServerProcess start() throws Exception {
        List<String> missing = new ArrayList<String>();
        for (String p : new String[] { AdminService.CELL, AdminService.NODE, AdminService.SERVER, AdminService.PROCESS_TYPE,
                AdminService.SERVER_TYPE, ConfigRepositoryFactory.ROOT_PROPERTY })
            if (System.getProperty(p) == null)
                missing.add(p);
        String installRoot = System.getProperty("was.install.root", System.getProperty("user.install.root"));
        if (installRoot == null)
            missing.add("was.install.root");
        if (!missing.isEmpty())
            throw new IllegalStateException("set the system properties " + missing);
        install(new File(installRoot));
        System.setProperty("was.install.root", installRoot);
        System.setProperty("server.root", System.getProperty("server.root", System.getProperty("user.install.root", installRoot)));

        ServerProcess p = new ServerProcess(System.getProperty(AdminService.CELL) + "/" + System.getProperty(AdminService.NODE)
                + "/" + System.getProperty(AdminService.SERVER));
        p.run();
        return p;
    }

    /** Makes a fresh install root: the product tag file of a stand-alone install in properties/version. */
    private static void install(File root) throws Exception {
        if (root.exists())
            return;
        File version = new File(root, "properties" + File.separator + "version");
        if (!version.mkdirs() || !new File(version, "WXD.SA.sys2").createNewFile())
            throw new IllegalStateException("cannot make the install root " + root);
    }

    private void run() throws Exception {
        String root = System.getProperty(ConfigRepositoryFactory.ROOT_PROPERTY);
        String installRoot = System.getProperty("was.install.root");
        Map<String, String> variables = new HashMap<String, String>();
        variables.put("WAS_INSTALL_ROOT", installRoot);
        variables.put("USER_INSTALL_ROOT", System.getProperty("user.install.root", installRoot));
        variables.put("APP_INSTALL_ROOT", variables.get("USER_INSTALL_ROOT") + File.separator + "installedApps");
        variables.put("WAS_CELL_NAME", System.getProperty(AdminService.CELL));
        variables.put("WAS_NODE_NAME", System.getProperty(AdminService.NODE));
        variables.put("WAS_SERVER_NAME", System.getProperty(AdminService.SERVER));

        server.setState("STARTING");
        CommonarchivePackage.register();
        WsServiceRegistry.addService(Server.class, server);
        WsServiceRegistry.addService(Admin.class, new Admin());
        WsServiceRegistry.addService(ApplicationMgr.class, applications);
        WsServiceRegistry.addService(ChannelFrameworkService.class, channels);
        WsServiceRegistry.addService(VariableMap.class, new VariableMap(variables));
        ConfigRoot config = RepositoryFactory.createRepository(root, System.getProperty(AdminService.CELL),
                System.getProperty(AdminService.NODE), System.getProperty(AdminService.SERVER)).getConfigRoot();
        addChains(config);
        addApplications(config);

        odc.start();
        long interval = Long.getLong("was.repository.pollInterval", 1000);
        if (interval > 0)
            ConfigRepository.startWatching(new File(root), new File(config.getAbsolutePath(ConfigRoot.CELL, "")), interval);
        for (String app : apps)
            applications.startApplication(app);
        for (String chain : chains)
            channels.startChain(chain);
        server.setState("STARTED");
        Tr.info(tc, "Server " + identity + " started; install root " + installRoot + ", configuration " + new File(root).getAbsolutePath());
    }

    /**
     * Adds to the channel framework each enabled chain of this server's transport channel service
     * whose TCP channel listens on one of the server's named end points: a chain with a PROXY
     * channel to the proxy group, others to the web container group. A chain is on SSL when a
     * channel's name starts with SSL, and on the virtual host that has an alias for its port. A
     * thread pool among the services is the channel framework's default thread pool.
     */
    private void addChains(ConfigRoot config) throws Exception {
        File serverXml = new File(config.getAbsolutePath(ConfigRoot.SERVER, "server.xml"));
        ServerIndex index = (ServerIndex) config.getResource(ConfigRoot.NODE, "serverindex.xml").getContents().get(0);
        ServerEntry entry = null;
        for (ServerEntry e : index.getServerEntries())
            if (e.getServerName().equals(System.getProperty(AdminService.SERVER)))
                entry = e;
        if (entry == null || !serverXml.isFile())
            return;
        List hosts = config.getResource(ConfigRoot.CELL, "virtualhosts.xml").getContents();
        new VariableManager().setVariableMap(config, 2); // this server's variables, for its host name
        VariableMap variables = (VariableMap) WsServiceRegistry.getService(this, VariableMap.class);
        for (Object service : ((com.ibm.websphere.models.config.process.Server) config.getResource(ConfigRoot.SERVER, "server.xml").getContents().get(0)).getServices()) {
            if (service instanceof ThreadPool)
                channels.setDefaultThreadPool((ThreadPool) service);
            if (!(service instanceof TransportChannelService))
                continue;
            for (Chain chain : ((TransportChannelService) service).getChains()) {
                NamedEndPoint endPoint = null;
                boolean proxy = false, ssl = false;
                List<ChannelData> channelData = new ArrayList<ChannelData>();
                for (TransportChannel channel : chain.getTransportChannels()) {
                    channelData.add(new ChannelData(channel.getName()));
                    proxy |= channel.getName().startsWith("PROXY");
                    ssl |= channel.getName().startsWith("SSL");
                    if (channel instanceof TCPInboundChannel)
                        for (NamedEndPoint nep : entry.getSpecialEndpoints())
                            if (nep.getEndPointName().equals(((TCPInboundChannel) channel).getEndPointName()))
                                endPoint = nep;
                }
                if (!chain.isEnable() || endPoint == null)
                    continue;
                String host = endPoint.getEndPoint().getHost();
                int port = endPoint.getEndPoint().getPort();
                CFEndPoint ep = new CFEndPoint(chain.getName(), InetAddress.getByName(host == null || host.equals("*") ? variables.expand(index.getHostName()) : host),
                        port, virtualHost(hosts, port), ssl, false);
                channels.addChain(proxy ? PROXY_CHAINS : WEB_CONTAINER_CHAINS,
                        new ChainData(chain.getName(), true, channelData.toArray(new ChannelData[0])), ep);
                chains.add(chain.getName());
            }
        }
    }

    /**
     * Installs in the application manager each application of the cell that has a module mapped to
     * this server, or to a cluster with this server as a member; its web modules are its modules.
     */
    private void addApplications(ConfigRoot config) throws Exception {
        String node = System.getProperty(AdminService.NODE), name = System.getProperty(AdminService.SERVER);
        Set<String> clusters = new HashSet<String>();
        for (File dir : list(config.getAbsolutePath(ConfigRoot.CELL, "clusters"))) {
            config.setValue(ConfigRoot.CLUSTER, dir.getName());
            if (new File(dir, "cluster.xml").isFile())
                for (ClusterMember m : ((ServerCluster) config.getResource(ConfigRoot.CLUSTER, "cluster.xml").getContents().get(0)).getMembers())
                    if (node.equals(m.getNodeName()) && name.equals(m.getMemberName()))
                        clusters.add(dir.getName());
        }
        CommonarchiveFactory factory = (CommonarchiveFactory) EPackage.Registry.INSTANCE.getEPackage(CommonarchivePackage.eNS_URI).getEFactoryInstance();
        for (File ear : list(config.getAbsolutePath(ConfigRoot.CELL, "applications"))) {
            String app = ear.getName().replaceFirst("\\.ear$", "");
            String deployment = "deployments" + File.separator + app;
            config.setValue(ConfigRoot.APPLICATION, ear.getName());
            if (!new File(config.getAbsolutePath(ConfigRoot.APPLICATION, deployment + File.separator + "deployment.xml")).isFile())
                continue;
            ApplicationDeployment dep = (ApplicationDeployment) ((Deployment) config.getResource(ConfigRoot.APPLICATION,
                    deployment + File.separator + "deployment.xml").getContents().get(0)).getDeployedObject();
            if (!mapped(dep, node, name, clusters))
                continue;
            EARFile earFile = factory.openEARFile(new ArchiveOptions(), config.getAbsolutePath(ConfigRoot.APPLICATION, deployment));
            DeployedApplication da = new DeployedApplication(app, earFile, dep);
            for (Object war : earFile.getWARFiles())
                da.getDeployedModules().add(new DeployedModule(((ModuleFile) war).getURI(), (ModuleFile) war, da));
            applications.addApplication(da);
            apps.add(app);
        }
    }

    /** The folders in dir, by name. */
    private static List<File> list(String dir) {
        File[] files = new File(dir).listFiles(File::isDirectory);
        if (files == null)
            return Collections.<File>emptyList();
        Arrays.sort(files);
        return List.of(files);
    }

    /** Whether a module of the deployment is mapped to server name on node, or to one of clusters. */
    private static boolean mapped(ApplicationDeployment dep, String node, String name, Set<String> clusters) {
        for (ModuleDeployment module : dep.getModules())
            for (DeploymentTargetMapping mapping : module.getTargetMappings()) {
                DeploymentTarget t = mapping.getTarget();
                if (t instanceof ServerTarget ? node.equals(((ServerTarget) t).getNodeName()) && name.equals(t.getName())
                        : t != null && clusters.contains(t.getName()))
                    return true;
            }
        return false;
    }

    /** The name of the first virtual host with an alias for port (or for any port), or null. */
    private static String virtualHost(List hosts, int port) {
        for (Object o : hosts)
            for (HostAlias alias : ((VirtualHost) o).getAliases())
                if (alias.getPort().equals("*") || alias.getPort().equals(String.valueOf(port)))
                    return ((VirtualHost) o).getName();
        return null;
    }

    /**
     * Puts the server in state STOPPING, stops its chains and applications, the ODC service and
     * the folder watcher, puts it in state STOPPED and takes the services out of the registry.
     */
    public synchronized void stop() {
        if (stopped)
            return;
        stopped = true;
        server.setState("STOPPING");
        for (int i = chains.size() - 1; i >= 0; i--)
            channels.stopChain(chains.get(i));
        for (int i = apps.size() - 1; i >= 0; i--) {
            try {
                applications.stopApplication(apps.get(i));
            } catch (Exception e) {
                Tr.warning(tc, "Application " + apps.get(i) + " did not stop cleanly", e);
            }
        }
        odc.stop();
        ConfigRepository.stopWatching();
        server.setState("STOPPED");
        for (Class c : new Class[] { Server.class, Admin.class, ApplicationMgr.class, ChannelFrameworkService.class, VariableMap.class })
            WsServiceRegistry.addService(c, null);
        Tr.info(tc, "Server " + identity + " stopped");
    }

    public static void main(String[] args) throws Exception {
        ServerProcess process;
        try {
            process = start();
        } catch (IllegalStateException e) {
            System.err.println("ServerProcess: " + e.getMessage());
            System.exit(2);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(process::stop));
        new CountDownLatch(1).await(); // until the JVM is stopped
    }
}
