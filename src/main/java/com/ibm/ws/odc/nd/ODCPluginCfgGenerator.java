package com.ibm.ws.odc.nd;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.DocumentNotFoundException;
import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepository;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.websphere.management.repository.Document;
import com.ibm.websphere.management.repository.DocumentContentSource;
import com.ibm.websphere.management.repository.client.ConfigRepositoryClientFactory;
import com.ibm.websphere.models.config.pmirm.PMIRMFilter;
import com.ibm.websphere.models.config.pmirm.PMIRMFilterValue;
import com.ibm.websphere.models.config.pmirm.PMIRequestMetrics;
import com.ibm.websphere.models.config.process.Server;
import com.ibm.websphere.models.config.properties.Property;
import com.ibm.websphere.models.config.proxy.PluginConfigPolicy;
import com.ibm.websphere.models.config.proxy.ProxySettings;
import com.ibm.websphere.models.config.serverindex.NamedEndPoint;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.websphere.models.config.topology.cell.Cell;
import com.ibm.websphere.models.config.webserver.AdminServerAuthentication;
import com.ibm.websphere.models.config.webserver.PluginProperties;
import com.ibm.websphere.models.config.webserver.WebServer;
import com.ibm.ws.management.service.Admin;
import com.ibm.ws.management.service.ConfigChangeListener;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.cell.TreeBuilderHelper;
import com.ibm.ws.odc.nd.util.DoPrivUtil;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.RepositoryFactory;
import com.ibm.ws.util.Base64;
import com.ibm.ws.util.DMgrInfo;
import com.ibm.ws.xd.admin.utils.ConfigUtils;
import com.ibm.ws.xd.admin.utils.ServerKey;
import com.ibm.ws.xd.util.SecurityHelper;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCEvent;
import com.ibm.wsspi.odc.ODCEventSetProperty;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;
import com.ibm.wsspi.odc.ODCTransactionListener;
import com.ibm.wsspi.odc.ODCTree;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class listens for ODC events occuring on the topology tree and generates the WebServer plugin
 * configuration file when appropriate (i.e. when it detects a change to some configuration that is
 * related to the plugin).
 **/
public class ODCPluginCfgGenerator implements ODCTransactionListener, ConfigChangeListener, ODCComponent {

	private static final TraceComponent tc = TrUtil.register(ODCPluginCfgGenerator.class);

	/**
	 * This is the pseudo cluster name that means every ODR. It can be changed with the system
	 * property PluginCfgGeneratorOdrCluster, and it is also written as the ServerCluster name.
	 */
	private static final String ALL_ODRS_CLUSTER = System.getProperty("PluginCfgGeneratorOdrCluster",
			"AllOdrsCluster");

	public static final String CUSTOMPROP_ODR_SESSION_AFFINITY = "odrSessionAffinityEnabled";
	public static final String CUSTOMPROP_ODR_SESSION_AFFINITY_COOKIE_NAME = "odrSessionIdCookieName";
	public static String DEFAULT_ODR_SESSION_AFFINITY_COOKIE = "ODRSESSIONID";
	public static String ODR_SESSION_AFFINITY_COOKIE = DEFAULT_ODR_SESSION_AFFINITY_COOKIE;
	public static final String ROUTING_POLICY = "RoutingPolicy";
	public static final String ODR_MODULE_ROUTING_POLICY = "ODR_Module_Routing_Policy";

	private static final String ODCPLUGINCFG_PREFIX = "ODCPluginCfg";

	private static final String ODCPLUGINCFG_ODR_LIST_PREFIX = ODCPLUGINCFG_PREFIX + "OdrList_";
	private static final String ODCPLUGINCFG_ODR_CLUSTER_LIST_PREFIX = ODCPLUGINCFG_PREFIX
			+ "OdrClusterList_";
	private static final String ODCPLUGINCFG_ODR_INCLUDED_STOPPED_PREFIX = ODCPLUGINCFG_PREFIX
			+ "OdrIncludeStopped_";
	private static final String ODCPLUGINCFG_TRUSTED_PROXY_LIST_PREFIX = ODCPLUGINCFG_PREFIX
			+ "TrustedProxyList_";
	private static final String ODCPLUGINCFG_OUTPUT_PATH_PREFIX = ODCPLUGINCFG_PREFIX
			+ "OutputPath_";
	private static final String ODCPLUGINCFG_UPDATE_SCRIPT_PREFIX = ODCPLUGINCFG_PREFIX
			+ "UpdateScript_";
	private static final String ODCPLUGINCFG_DISABLED_PREFIX = ODCPLUGINCFG_PREFIX
			+ "Disabled_";
	private static final String ODCPLUGINCFG_ODR_SESSION_AFFINITY_COOKIE_PREFIX = ODCPLUGINCFG_PREFIX
			+ "OdrSessionIdCookie_";
	private static final String ODCPLUGINCFG_IHS_CONFIG_PROPERTIES_PREFIX = ODCPLUGINCFG_PREFIX
			+ "IHSConfigProperties_";
	private static final String ODCPLUGINCFG_ROUTING_POLICY_PREFIX = ODCPLUGINCFG_PREFIX
			+ "RoutingPolicy_";

	private static final String ODCPLUGINCFG_GEN_DELAY = ODCPLUGINCFG_PREFIX
			+ "MinGenerationDelay";
	private static final String ODCPLUGINCFG_ODR_INCLUDE_STOPPED_STATIC = ODCPLUGINCFG_PREFIX
			+ "OdrIncludeStoppedStatic";

	/**
	 * A single daemon timer is shared by all instances, so a pending delayed generation never
	 * keeps the JVM alive.
	 */
	private static final Timer timer = new Timer(true);

	private DelayGenerationTask genTask = null;
	private Set<ODCPropertyDescriptor> irrelevantODCProps = null;
	private long lastGenTime;
	private long genDelay = 0;
	private boolean useStoppedStatic = true;

	// ODC helper
	private ODCHelper odc;

	private ODCTree targetTree;
	private String cellName = null;
	private String nodeName = null;
	private String serverName = null;
	private String clusterName = null;
	private String myCellName = null;
	private String myNodeName = null;
	private String myServerName = null;
	private String myClusterName = null;
	// The default location of the output file. 
	// Full path name looks like:  serverRoot/etc/servername/plugin-cfg.xml
	private File pluginCfgFile;
	// A set of string representing trusted proxys
	private Object[] trustedProxies = null;
	// The command to run after writing a new plugin-cfg.xml file
	private String notificationCmd = null;
	// The generation scope for the plugin-cfg.xml file (all, cell, node, server, cluster, none)
	private String generationScope = "none";
	// The PMIRequestMetrics stanza to add to the plugin-cfg.xml (cached after the first read)
	private String requestMetricsStanza = null;
	// Last generated content, so an unchanged file is not written again.
	private String prevFileContents = "";

	// convenience vars for XML generation
	private final String NL = System.getProperty("line.separator", "\n");
	private final String IN1 = "   ";
	private final String IN2 = IN1 + IN1;
	private final String IN3 = IN1 + IN1 + IN1;
	private final String IN4 = IN1 + IN1 + IN1 + IN1;

	private boolean haManaged;
	private final HashMap<String, GenerationDefinition> generationDefinitions; // map of GenerationDefinition objects

	private static final String serverRoot = System.getProperty("server.root", "");

	// The following props are shared by the default plugin-cfg and the ODCPluginCfg IHS config
	// properties.
	private static final String PREFIX = "com.ibm.ws.odr.plugincfg.";
	private static final String[][] CONFIG_ATTRS = {
		{"TrustedProxyEnable", "false"},
		{"ASDisableNagle", "false"},
		{"AcceptAllContent", "true"},
		{"AppServerPortPreference", "HostHeader"},
		{"ChunkedResponse", "false"},
		{"IISDisableNagle", "false"},
		{"IISPluginPriority", "High"},
		{"IgnoreDNSFailures", "false"},
		{"RefreshInterval", "60"},
		{"ResponseChunkSize", "64"},
		{"VHostMatchingCompat", "false"},
		{"MarkBusyDown", "false"}};
	private static final String[][] LOG_ATTRS = {
		{"LogLevel", "Error"},
		{"Name", serverRoot + "/logs/http_plugin.log"}};
	private static final String[][] CLUSTER_ATTRS = {
		{"CloneSeparatorChange", "false"},
		{"LoadBalance", "Round Robin"},
		{"PostSizeLimit", "-1"},
		{"RemoveSpecialHeaders", "true"},
		{"RetryInterval", "60"},
		{"IgnoreAffinityRequests", ""}};
	private static String[][] SERVER_ATTRS = {
		{"ConnectTimeout", "0"},
		{"ServerIOTimeout", ""},
		{"ExtendedHandshake", "false"},
		{"MaxConnections", "-1"},
		{"WaitForContinue", "false"}};
	private static String[][] GLOBAL_PROPS = {
		{"ESIEnable", "true"},
		{"ESIMaxCacheSize", "1024"},
		{"ESIInvalidationMonitor", "false"},
		{"PluginInstallRoot", ""}};
	private static String[][] HTTPS_PROPS = {
		{"keyring", serverRoot + "/etc/plugin-key.kdb"},
		{"stashfile", serverRoot + "/etc/plugin-key.sth"}};

	// custom props
	public static final String CUSTOMPROP_ODR_INCLUDE_STOPPED = PREFIX + "odrIncludeStopped";
	public static final String CUSTOMPROP_SCOPE = PREFIX + "scope";
	public static final String CUSTOMPROP_ROUTE_POLICY = PREFIX + "routePolicy";
	public static final String CUSTOMPROP_GEN_DELAY = PREFIX + "minGenerationDelay";
	public static final String CUSTOMPORP_ODR_INCLUDE_STOPPED_STATIC = PREFIX + "odrIncludeStoppedStatic";

	private boolean odrIncludeStopped = false;
	private final String odrScope;
	// custom props
	private boolean odrSessionAffinityEnabled = false;

	private final RoutingPolicy routingPolicy = new RoutingPolicy();
	private final Props configAttrs;
	private final Props logAttrs;
	private final Props clusterAttrs;
	private final Props serverAttrs;
	private final Props globalProps;
	private final Props httpsProps;

	/**
	 * Creates the <code>ODCPluginCfgGenerator</code>.
	 *
	 * @param targetTree the internal ODC targetTree, which should be populated with all repository configration data.
	 *
	 * @throws Exception if a new <code>ODCPluginCfgGenerator</code> could not be instantiated.
	 */

	public ODCPluginCfgGenerator(ODCTree targetTree) throws Exception {
		this(targetTree,
			null, // cellName
			null, // nodeName
			null, // serverName
			false // not ha managed
		);
	}

	/**
	 * Creates the <code>ODCPluginCfgGenerator</code>.
	 * Passing in true for haManaged makes the generator use the ODCPluginCfg custom properties of the cell
	 * to define one or more generation definitions.
	 *
	 * @param targetTree the internal ODC targetTree, which should be populated with all repository configration data.
	 * @param haManaged  indication of ha managed versus was managed.
	 *
	 * @throws Exception if a new <code>ODCPluginCfgGenerator</code> could not be instantiated.
	 */

	public ODCPluginCfgGenerator(ODCTree targetTree, boolean haManaged) throws Exception {
		this(targetTree,
			null, // cellName
			null, // nodeName
			null, // serverName
			haManaged);
	}

	/**
	 * Creates the <code>ODCPluginCfgGenerator</code>.
	 *
	 * @param targetTree the internal ODC targetTree, which should be populated with all repository configration data.
	 * @param cellName the name of the cell in which the generated plugin-cfg file should be scoped, or null if no cell constraint is desired
	 * @param nodeName the name of the node in which the generated plugin-cfg file should be scoped, or null if no node constraint is desired
	 * @param serverName the name of the server in which the generated plugin-cfg file should be scoped, or null if no server constraint is desired
	 *
	 * @throws Exception if a new <code>ODCPluginCfgGenerator</code> could not be instantiated.
	 */

	public ODCPluginCfgGenerator(ODCTree targetTree, String cellName, String nodeName, String serverName)
			throws Exception {
		this(targetTree, cellName, nodeName, serverName, false);
	}

	/**
	 * Creates the <code>ODCPluginCfgGenerator</code>.
	 *
	 * @param targetTree the internal ODC targetTree, which should be populated with all repository configration data.
	 * @param cellName the name of the cell in which the generated plugin-cfg file should be scoped, or null if no cell constraint is desired
	 * @param nodeName the name of the node in which the generated plugin-cfg file should be scoped, or null if no node constraint is desired
	 * @param serverName the name of the server in which the generated plugin-cfg file should be scoped, or null if no server constraint is desired
	 * @param haManaged flag indicating ha managed
	 *
	 * @throws Exception if a new <code>ODCPluginCfgGenerator</code> could not be instantiated.
	 */

	public ODCPluginCfgGenerator(ODCTree targetTree, String cellName, String nodeName, String serverName,
			boolean haManaged) throws Exception {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "constructor", new Object[] {
				cellName, nodeName, serverName, Boolean.valueOf(haManaged)
			});
		}

		this.myCellName = DoPrivUtil.getMyCellName();
		this.myNodeName = DoPrivUtil.getMyNodeName();
		this.myServerName = DoPrivUtil.getMyServerName();
		this.cellName = cellName;
		this.nodeName = nodeName;
		this.serverName = serverName;
		this.odrIncludeStopped = Boolean.getBoolean(CUSTOMPROP_ODR_INCLUDE_STOPPED);
		this.odrScope = System.getProperty(CUSTOMPROP_SCOPE);

		this.configAttrs = new Props(PREFIX + "config.", CONFIG_ATTRS);
		this.logAttrs = new Props(PREFIX + "log.", LOG_ATTRS);
		this.clusterAttrs = new Props(PREFIX + "cluster.", CLUSTER_ATTRS);
		this.serverAttrs = new Props(PREFIX + "server.", SERVER_ATTRS);
		this.globalProps = new Props(PREFIX + "property.", GLOBAL_PROPS);
		this.httpsProps = new Props(PREFIX + "property.https.", HTTPS_PROPS);

		this.haManaged = haManaged;
		this.generationDefinitions = new HashMap<String, GenerationDefinition>();
		this.lastGenTime = 0;

		if (!haManaged) {
			try {
				// The system property is given in minutes and stored in milliseconds. Example: "2"
				// gives 120000. A value that is not a number gives 0, meaning no delay.
				this.genDelay = Long.parseLong(System.getProperty(CUSTOMPROP_GEN_DELAY, "0")) * 60000;
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "setting generation delay to: " + this.genDelay);
				}
			} catch (NumberFormatException e) {
				this.genDelay = 0;
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "caught NumberFormatException resolving " + CUSTOMPROP_GEN_DELAY);
					Tr.debug(tc, "setting generation delay: " + this.genDelay);
				}
			}
			// Outside HA-managed mode, static weights for stopped servers are used unless the
			// property is set to something other than "true".
			this.useStoppedStatic = Boolean.parseBoolean(System.getProperty(
					CUSTOMPORP_ODR_INCLUDE_STOPPED_STATIC,
					"true"));
		}

		init(targetTree);

		if (tc.isEntryEnabled())
			Tr.exit(tc, "contructor");
	}

	/**
	 * Returns the notification command, if any.
	 * 
	 * @return an executable command as a string, or null if none exists.
	 */
	public String getNotificationCommand() {
		return notificationCmd;
	}

	/**
	 * Initializes the <code>ODCPluginCfgGenerator</code>.
	 *
	 * @param targetTree the internal ODC tree, which should be populated with all repository configration data.
	 *
	 * @throws Exception if this generator could not be initialized.
	 */

	private void init(ODCTree targetTree) throws Exception {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "init", targetTree);
		}

		this.targetTree = targetTree;
		this.odc = ODCHelper.getInstance();

		String pluginDirName = System.getProperty("ODCPluginXmlDir");
		if (pluginDirName == null) {
			pluginDirName = (serverName == null ? (serverRoot + "/etc") : (serverRoot + "/etc/" + serverName));
		} else if (tc.isDebugEnabled()) {
			Tr.debug(tc, "user-specified plugincfg directory is " + pluginDirName);
		}
		File pluginDir = new File(pluginDirName);
		if (!pluginDir.exists() && !pluginDir.mkdirs()) {
			Tr.warning(tc, "Unable to access " + pluginDir);
		}

		this.pluginCfgFile = new File(pluginDir, "plugin-cfg.xml");

		if (tc.isEntryEnabled())
			Tr.exit(tc, "init");
	}

	private void readGenerationDefinitions() throws Exception {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "readGenerationDefinitions");
		}

		// The whole rebuild holds the definitions lock. Handlers that lock the tree and then the
		// definitions never see a half-built set.
		synchronized (this.generationDefinitions) {
			// Each old definition is reset, which clears its lists and its cached content, before
			// the cell properties are read again. A definition that is carried over is rebuilt
			// from scratch but keeps its identity.
			for (GenerationDefinition gd : this.generationDefinitions.values()) {
				gd.reset();
			}

			TreeBuilderHelper helper = TreeBuilderHelper.getInstance();
			Cell cell= (Cell)helper.getRepository(helper.myCellName, null, null).getConfigRoot()
			.getResource(ConfigRoot.CELL, "cell.xml").getContents().get(0);
			EList<Property> props = cell.getProperties();
			Iterator<Property> it = props.iterator();

			// key=defName, value=GenerationDefinition
			HashMap<String, GenerationDefinition> newGenerationDefinitions = new HashMap<String,GenerationDefinition>();
			this.odrSessionAffinityEnabled = false;
			this.routingPolicy.clear();

			// For HA-managed mode the field is reset to 0, so only a
			// cell property can set a delay.
			if (this.haManaged) {
				this.genDelay = 0; // default of 0 since haManaged
			}

			// Loop through the list of custom props one by one till we find one we are interested in.
			while (it.hasNext()) {
				Property cp = it.next();

				String name = cp.getName();
				String value = cp.getValue();
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "custom property: name=" + name + ", value=" + value);
				}

				GenerationDefinition gd = null;

				if (name.startsWith(ODCPLUGINCFG_PREFIX)) {
					// In HA-managed mode the delay comes from the cell property, in minutes, and
					// an invalid value gives 0. Outside HA-managed mode this property is not a
					// definition key and falls through.
					if (name.startsWith(ODCPLUGINCFG_GEN_DELAY) && this.haManaged) {
						try {
							this.genDelay = Long.parseLong(value.trim()) * 60000;
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "setting generation delay: " + this.genDelay);
							}
						} catch (NumberFormatException e) {
							this.genDelay = 0;
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "caught NumberFormatException resolving "
										+ ODCPLUGINCFG_GEN_DELAY);
								Tr.debug(tc, "setting generation delay: " + this.genDelay);
							}
						}
						continue;
					} else if (name.startsWith(ODCPLUGINCFG_ODR_INCLUDE_STOPPED_STATIC) && this.haManaged) {
						this.useStoppedStatic = Boolean.parseBoolean(value);
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "setting useStoppedStatic: " + this.useStoppedStatic);
						}
						continue;
					}

					// Since now we are dealing with a GenerationDefinition instance, we need to grab
					// the key value to see if its a new or existing one. Basically, we will extract
					// the string after the first occurance of underscore. For example,
					// ODCPluginCfgOdrList_ABC ==> ABC will be the key.
					String defName = name.substring(name.indexOf("_") + 1);

					gd = newGenerationDefinitions.get(defName);

					if (gd == null) {
						gd = this.generationDefinitions.get(defName);
					}

					if (gd == null) {
						gd = new GenerationDefinition();
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "creating new definition: " + defName);
						}
					}

					if (tc.isDebugEnabled()) {
						Tr.debug(tc, "storing " + defName);
					}
					// Each property of a definition goes through the new map, so all properties
					// with the same key build up on one object. Definitions that are no longer
					// named in cell.xml drop out when the map is swapped in.
					newGenerationDefinitions.put(defName, gd);
					// always put in the new collection so we don't blow away any properties

					// Check which property this instance represents
					if (name.startsWith(ODCPLUGINCFG_ODR_LIST_PREFIX)) {
						String[] servers = value.split(",");
						for (int i = 0; i < servers.length; i++) {
							gd.odrList.add(servers[i]);
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "adding odr target: "
										+ servers[i] + " to definition: " + defName);
							}
						}
					}
					// This chain starts a new if, so an OdrList property is not also checked
					// against the later prefixes. Each remaining prefix is distinct enough that
					// only one branch runs.
					if (name.startsWith(ODCPLUGINCFG_ODR_CLUSTER_LIST_PREFIX)) {
						String[] clusters = value.split(",");
						for (int i = 0; i < clusters.length; i++) {
							gd.odrClusterList.add(clusters[i]);
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "adding odr cluster target: "
										+ clusters[i] + " to definition: " + defName);
							}
						}
					} else if (name.startsWith(ODCPLUGINCFG_TRUSTED_PROXY_LIST_PREFIX)) {
						String[] servers = value.split(",");
						for (int i = 0; i < servers.length; i++) {
							gd.trustedProxyList.add(servers[i]);
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "adding trusted proxies: "
										+ servers[i] + " to definition: " + defName);
							}
						}
					} else if (name.startsWith(ODCPLUGINCFG_OUTPUT_PATH_PREFIX)) {
						// A changed output path clears the cached content, so the first run for
						// the new file always writes.
						if (!value.equals(gd.outputPath)) {
							gd.clearCache(); // new file
						}

						gd.outputPath = value.trim();
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "setting output path: " + value + " for definition: "
									+ defName);
						}
					} else if (name.startsWith(ODCPLUGINCFG_UPDATE_SCRIPT_PREFIX)) {
						gd.updateScript = value;
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "setting notification script: " + value + " for definition: "
									+ defName);
						}
					} else if (name.startsWith(ODCPLUGINCFG_DISABLED_PREFIX)) {
						gd.disabled = Boolean.valueOf(value).booleanValue();
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "disabled value: " + gd.disabled + " for definition: "
									+ defName);
						}
					} else if (name.startsWith(ODCPLUGINCFG_ODR_INCLUDED_STOPPED_PREFIX)) {
						gd.includeStoppedOdrs = Boolean.valueOf(value).booleanValue();
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "odrIncludeStopped value: " + gd.includeStoppedOdrs
									+ " for definition: " + defName);
						}
					} else if (name.startsWith(ODCPLUGINCFG_ODR_SESSION_AFFINITY_COOKIE_PREFIX)) {
						gd.odrSessionCookie = value;
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "odr session cookie: " + value
									+ " for definition: " + defName);
						}
					} else if (name.startsWith(ODCPLUGINCFG_IHS_CONFIG_PROPERTIES_PREFIX)) {
						gd.setIhsConfigProperties(value);
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "IHS config properties: " + value
									+ " for definition: " + defName);
						}
					} else if (name.startsWith(ODCPLUGINCFG_ROUTING_POLICY_PREFIX)) {
						gd.addRoutingPolicy(value);
					}
				} else if (name.equalsIgnoreCase(CUSTOMPROP_ODR_SESSION_AFFINITY)) {
					String v = cp.getValue();
					// Only the exact text "true", in any case, turns ODR session affinity on. The
					// flag is reset to false before the loop, so removing the property turns it
					// off.
					odrSessionAffinityEnabled = ((v != null) && v
							.equalsIgnoreCase("true") ? true : false);
				} else if (name.equalsIgnoreCase(ODR_MODULE_ROUTING_POLICY)) {
					String v = cp.getValue();
					// The cell-level module routing policy is cleared before the loop, so the
					// current cell.xml always defines it completely.
					this.routingPolicy.addPolicy(v);
				}
			}

			// A policy from a system property is appended after the one from cell.xml, so cell
			// elements are tried first. It is added again on every read of cell.xml.
			if (!this.haManaged) {
				String policyDesc = System.getProperty(CUSTOMPROP_ROUTE_POLICY);
				if (policyDesc != null) {
					this.routingPolicy.addPolicy(policyDesc);
				}
			}

			// Finish up
			Iterator<GenerationDefinition> gdefs = newGenerationDefinitions.values().iterator();
			// finish() gives a definition with neither ODR list nor cluster list the pattern
			// "*:*". By default every ODR cluster in every cell is therefore included.
			while (gdefs.hasNext()) {
				gdefs.next().finish();
			}

			// save the new definitions in the same map, the one every handler locks
			this.generationDefinitions.clear();
			this.generationDefinitions.putAll(newGenerationDefinitions);
		}

		if (tc.isDebugEnabled()) {
			Tr.debug(tc, "ODR session affinity is " + (odrSessionAffinityEnabled ? "enabled" : "disabled"));
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "readGenerationDefinitions");
	}

	/**
	 * Starts the <code>ODCPluginCfgGenerator</code>.
	 *
	 * @throws Exception if this generator could not be started.
	 */
	public void start() throws Exception {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "start");
		}

		Admin adminSvcRef = (Admin)WsServiceRegistry.getService(this,Admin.class);
		if (adminSvcRef != null) {
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "add config change listener");
			}
			adminSvcRef.addConfigChangeListener(this);
		}else {
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "could not addConfigChangeListener");
			}
		}	

		readGenerationDefinitions();

		if (!haManaged) {
			// read the ProxySettings at cluster scope if the server is a cluster member, otherwise at server scope
			myClusterName = Util.getClusterForServer( myCellName, myNodeName, myServerName );
			// Proxy settings are read at cluster scope when this server belongs to a cluster, and
			// at server scope otherwise.
			if (myClusterName == null) {
				readProxySettings("cells/" + myCellName + "/nodes/" + myNodeName + "/servers/" + myServerName
						+ "/proxy-settings.xml");    
			} else {
				readProxySettings("cells/" + myCellName + "/clusters/" + myClusterName + "/proxy-settings.xml");
			}
		}

		// The listener is added and the first generation run under the tree lock, so no tree event
		// can run between them.
		synchronized (this.targetTree) {
			this.targetTree.addListener(this);
			this.handleEvent(null); // force an initial generation
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "start");
	}

	/**
	 * Stops the <code>ODCPluginCfgGenerator</code>.  Once this method has been called, the ODCPluginCfg generator will
	 * no longer generate or update the WebServer plugin configuration file.
	 *
	 * @throws Exception if this generator could not be stopped.
	 */

	public void stop() throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "stop");
		targetTree.removeListener(this);
                Admin adminSvcRef = (Admin)WsServiceRegistry.getService(this,Admin.class);
                if (adminSvcRef != null) {
                        if (tc.isDebugEnabled()) {
                                Tr.debug(tc, "add config change listener");
                        }
                        adminSvcRef.removeConfigChangeListener(this);
                }else {
                        if (tc.isDebugEnabled()) {
                                Tr.debug(tc, "could not addConfigChangeListener");
                        }
                }
		if (tc.isEntryEnabled())
			Tr.exit(tc, "stop");
	}

	/*******************************************************************************
	 * Call-back methods
	 *******************************************************************************/
	public void configChanged(ConfigRepositoryEvent event) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "configChanged", event);
		ConfigChangeNotifier[] changes = event.getChanges();
		if (tc.isEntryEnabled()) {
			for (int i=0;i<changes.length;i++) {
				Tr.debug(tc, "\ni="+i+ " type="+changes[i].getChangeType()+" uri="+changes[i].getUri());
			}	
		}
		for (int i=0; i < changes.length; i++) {
			ConfigChangeNotifier change = changes[i];
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "change=" + change);
			}
			String uri = change.getUri();
			// Any change to cell.xml re-reads every generation definition and regenerates. A
			// failure is rethrown so the repository change is reported as failed.
			if (uri.endsWith("/cell.xml")) {
				try {
					readGenerationDefinitions();
					handleEvent(null);
				} catch (Exception ex) {
					Tr.warning(tc, "Error processing cell.xml", ex);
					throw new RuntimeException(ex); // a fatal condition
				}
			} else if ( uri.endsWith("/proxy-settings.xml") && !this.haManaged ) {
				readProxySettings( uri );
				handleEvent(null);
			}
		}
		if (tc.isEntryEnabled())
			Tr.exit(tc, "configChanged");
	}

	private void readProxySettings( String uri ) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "readProxySettings", uri);
		
		String[] parts = uri.split("/");
		try {
			ProxySettings proxySettings = null;
			// ProxySettings can be found at scope server or cluster
			// if cluster, then parts size is 5  otherwise 7
			if ( parts.length == 7 ) { // server
				String cell = parts[1];
				String node = parts[3];
				String server = parts[5];
				// make sure it is for this server
				if (server.equals(this.myServerName) && node.equals(this.myNodeName) && cell.equals(this.myCellName)) {
					TreeBuilderHelper helper = TreeBuilderHelper.getInstance();
					proxySettings = (ProxySettings)helper.getRepository(cell, node, server).getConfigRoot()
			            .getResource(ConfigRoot.SERVER, "proxy-settings.xml")
						.getContents().get(0);
				}
			} else if ( parts.length == 5 ) { // cluster
				String cell = parts[1];
				String uriCluster = parts[3];
				String cluster = Util.getClusterForServer( this.myCellName, this.myNodeName, this.myServerName );
				// make sure it is for this cluster
				if (uriCluster.equals(cluster) && cell.equals(this.myCellName)) {
					String path = "clusters" + File.separator + cluster + File.separator + "proxy-settings.xml";
					TreeBuilderHelper helper = TreeBuilderHelper.getInstance();
					proxySettings = (ProxySettings)helper.getRepository(this.myCellName, null, null).getConfigRoot()
			            .getResource(ConfigRoot.CELL, path)
						.getContents().get(0);
				}
			} else {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "Warning: the path to proxy-settings.xml is incorrect, changes not processed.");
				}
			}
			if (proxySettings == null) { // a wrong path, or the settings of another server or cluster
				if (tc.isEntryEnabled())
					Tr.exit(tc, "readProxySettings", uri);
				return;
			}
			
			// Save the trusted proxy information
			EList lst = proxySettings.getTrustedIntermediaryAddresses();
			if ( lst != null ) {
				trustedProxies = lst.toArray();
			}
			// Get the various config properties
			PluginConfigPolicy pcp = proxySettings.getPluginConfigPolicy();

			// Session affinity cookie name override
			ODR_SESSION_AFFINITY_COOKIE = DEFAULT_ODR_SESSION_AFFINITY_COOKIE;
			Iterator it = proxySettings.getProperties().iterator();
			while (it.hasNext()) {
				Property prop = (Property) it.next();
				String name = prop.getName();
				String value = prop.getValue();
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "custom property: name=" + name + ", value=" + value);
				}
				if (name.equalsIgnoreCase(CUSTOMPROP_ODR_SESSION_AFFINITY_COOKIE_NAME)) {
					ODR_SESSION_AFFINITY_COOKIE = value;
					if (tc.isDebugEnabled())
						Tr.debug(tc, "odrSessionIdCookie=" + value);
				}
			}
			
			// Generation scope
			// If there is no command line setting then use the repository setting
			this.generationScope = this.odrScope;
			if (this.generationScope == null) {
				this.notificationCmd = pcp.getPluginConfigChangeScript();
				this.generationScope = pcp.getPluginGenConfigScope().getLiteral();
			}
			if (tc.isDebugEnabled())
				Tr.debug(tc, "generation scope: " + generationScope);
			if (this.generationScope != null) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "set notification command to: " + getNotificationCommand());
				// Scope "all" removes every filter. The other scopes narrow the filter to this
				// process's cell, then node, then server, and "cluster" keeps cell plus this
				// server's cluster. "none" leaves the filters unchanged, and generation then goes
				// by the definitions.
				if (this.generationScope.equalsIgnoreCase("all")) {
					this.cellName = null;
					this.nodeName = null;
					this.serverName = null;
					this.clusterName = null;
				} else if (this.generationScope.equalsIgnoreCase("cell")) {
					this.cellName = myCellName;
					this.nodeName = null;
					this.serverName = null;
					this.clusterName = null;
				} else if (this.generationScope.equalsIgnoreCase("node")) {
					this.cellName = myCellName;
					this.nodeName = myNodeName;
					this.serverName = null;
					this.clusterName = null;
				} else if (this.generationScope.equalsIgnoreCase("server")) {
					this.cellName = myCellName;
					this.nodeName = myNodeName;
					this.serverName = myServerName;
					this.clusterName = null;
				} else if (this.generationScope.equalsIgnoreCase("cluster")) {
					this.cellName = myCellName;
					this.nodeName = null;
					this.serverName = null;
					this.clusterName = myClusterName;
				} // "none" handled during manual generation
			}

		} catch (Exception fnf) {
			Tr.error( tc, "Failed to access repository while processing ODCPluginCfg change", fnf);
		}

		// Plugin cfg location
		String pluginDirName = System.getProperty("ODCPluginXmlDir");
		if (pluginDirName == null) {
			// The directory depends on the scoped server name. Server scope writes under
			// etc/<server>, and every other scope writes to etc.
			pluginDirName = (this.serverName == null ? (serverRoot + "/etc") : (serverRoot + "/etc/" + this.serverName));
		} else if (tc.isDebugEnabled()) {
			Tr.debug(tc, "user-specified plugincfg directory is " + pluginDirName);
		}
		File pluginDir = new File(pluginDirName);
		if (!pluginDir.exists() && !pluginDir.mkdirs()) {
			Tr.warning(tc, "Unable to access " + pluginDir);
		}

		this.pluginCfgFile = new File(pluginDir, "plugin-cfg.xml");
		// Clearing the cache makes the next default generation write even if the content is
		// unchanged, because the location or settings may have changed.
		this.prevFileContents = ""; // force generation the next run

		if (tc.isEntryEnabled())
			Tr.exit(tc, "readProxySettings", uri);
	}

	private Set<ODCPropertyDescriptor> getIrrelevantODCProps() {
		if (this.irrelevantODCProps == null) {
			this.irrelevantODCProps = new HashSet<ODCPropertyDescriptor>();
			irrelevantODCProps.add(odc.nodeSpeed);
			irrelevantODCProps.add(odc.nodeNumberOfCPUs);
			irrelevantODCProps.add(odc.node.getPropertyDescriptor("nodePlatformType"));
			irrelevantODCProps.add(odc.node.getPropertyDescriptor("megahertz"));
			irrelevantODCProps.add(odc.node.getPropertyDescriptor("systemMemory"));
			irrelevantODCProps.add(odc.node.getPropertyDescriptor("instructionSetFactor"));
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "irrelevantODCProps: " + this.irrelevantODCProps);
			}
		}
		return this.irrelevantODCProps;
	}

	/**
	 * Returns whether the specified <code>ODCEvent</code> is relevent to the ODCPluginCfgGenerator's purpose of generating
	 * the WebServer plugin configuration file.  Property changes of node hardware attributes are not relevant; server
	 * weight changes of application servers are only relevant when a policy routes around the ODRs.
	 *
	 * @param event the ODCEvent to evaluate for relevence to the generator
	 * @param gendef the generation definition whose routing policy is used, or null for the default policy
	 *
	 * @return <code>true</code> if the specified ODCEvent has a direct impact on the portions of the plugin configuration file
	 * managed by the generator.  Returns <code>false</code> otherwise.
	 */
	private boolean relevantODCEvent(ODCEvent event, GenerationDefinition gendef) {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "relevantODCEvent", new Object[] {
				event, gendef
			});
		}

		boolean isRelevant = true;

		// Only property changes are filtered. Any other event, and a null event, counts as
		// relevant.
		if (event instanceof ODCEventSetProperty) {
			ODCEventSetProperty e = (ODCEventSetProperty) event;
			ODCPropertyDescriptor desc = e.getPropertyDescriptor();
			if (getIrrelevantODCProps().contains(desc)) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "irrelevant property: " + desc.getName());
				}
				isRelevant = false;
			} else if (desc == odc.serverWeight) {
				try {
					ODCNode n = e.getNode();

					String serverType = (String) n.getProperty(odc.serverType);
					// Weight changes on ODR or proxy servers are always relevant, because their
					// weights are written for ODR clusters.
					if ("ONDEMAND_ROUTER".equals(serverType) || "PROXY_SERVER".equals(serverType)) {
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "wieght change on serverType " + serverType);
						}
					} else {
						Iterator<RoutingPolicy.Element> it = null;

						if (gendef == null) {
							it = this.routingPolicy.elements.iterator();
						} else {
							it = gendef.routingPolicy.elements.iterator();
						}

						// For application servers, a weight change matters only if some policy
						// element routes directly (RouteAroundOdr), because only then are their
						// weights written. With no elements the change is ignored.
						if (it != null) {
							isRelevant = false;
							while (it.hasNext()) {
								RoutingPolicy.Element ele = it.next();
								if (RoutingPolicyAction.RouteAroundOdr == ele.action) {
									isRelevant = true;
									if (tc.isDebugEnabled()) {
										Tr.debug(tc, "RoutingPolicyAction.RouteAroundOdr defined");
									}
									break;
								}
							}
						}
					}
				} catch (ODCException ex) {
					if (tc.isDebugEnabled()) {
						Tr.debug(tc, "caught ODCExcpetion", ex);
					}
				}
			}
		}

		if (tc.isEntryEnabled()) {
			Tr.exit(tc, "relevantODCEvent", Boolean.valueOf(isRelevant));
		}

		return isRelevant;
	}

	/**
	 * Returns null to indicate that ODCPluginCfgGenerator listens for the creation of all types of ODCEventTypes.  Since
	 * the generator is not listening only for a particular type of ODCEventType, this implementation filters out
	 * irrelevant ODCEvents in the handleEvent(ODCEvent event) and handleEvents(ODCEvent[] events) methods.
	 *
	 * @return null
	 **/
	public ODCEventType[] interestEventTypes() {
		return null;
	}

	/**
	 * Override for ODCTransactionListener.handleEvent(). Generates and propagates the plugin configuration whenever a change to the ODC tree occurs that
	 * would affect the config.
	 */
	public void handleEvent(ODCEvent event) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "handleEvent", event);

		// Events may be delivered on different threads, so generation is synchronized on the tree.
		synchronized (this.targetTree) {
			// While a DelayGenerationTask is pending, incoming events are dropped. The task itself
			// calls handleEvent(null), and a null event is always relevant, so the pending
			// generation covers everything that was dropped.
			if (this.genTask == null) {
				synchronized (this.generationDefinitions) {
					long sinceLastGen = System.currentTimeMillis() - this.lastGenTime;

					// genDelay is in milliseconds. With a delay of 120000 and a last generation
					// 30000 ms ago, a task is scheduled for 90000 ms from now instead of
					// generating. A delay of 0 always generates immediately, because sinceLastGen
					// is never negative.
					if (this.genDelay <= sinceLastGen) {
						// generate
						if (this.haManaged || this.generationScope.equalsIgnoreCase("none")) {
							Iterator<GenerationDefinition> i = this.generationDefinitions.values().iterator();
							while (i.hasNext()) {
								GenerationDefinition gd = i.next();
								if (tc.isDebugEnabled()) {
									Tr.debug(tc, "found generator: " + gd.outputPath);
								}

								if (!gd.disabled) {
									if (relevantODCEvent(event, gd)) {
										generatePluginCfg(gd);
									}
								}
							}
						} else {
							if (relevantODCEvent(event, null)) {
								generatePluginCfg();
							}
						}
					} else {
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "delaying generation " + (this.genDelay - sinceLastGen) + "ms");
						}
						this.genTask = new DelayGenerationTask();
						timer.schedule(this.genTask, this.genDelay - sinceLastGen);
					}
				}
			} else {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "generation task already scheduled");
				}
			}
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "handleEvent");
	}

	/**
	 * Override for ODCTransactionListener.handleEvents(). Generates and propagates the plugin configuration whenever a change to the ODC tree occurs that
	 * would affect the config.
	 */
	public void handleEvents(ODCEvent[] events) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "handleEvents", events);

		// Events may be delivered on different threads, so generation is synchronized on the tree.
		synchronized (this.targetTree) {
			if (this.genTask == null) {
				synchronized (this.generationDefinitions) {
					long sinceLastGen = System.currentTimeMillis() - this.lastGenTime;

					if (this.genDelay <= sinceLastGen) {
						// generate
						if (this.haManaged || this.generationScope.equalsIgnoreCase("none")) {
							Iterator<GenerationDefinition> i = this.generationDefinitions.values().iterator();
							while (i.hasNext()) {
								GenerationDefinition gd = i.next();
								if (!gd.disabled) {
									// For each definition, the first relevant event triggers a
									// single generation, and the rest are skipped.
									for (int e = 0; e < events.length; e++) {
										if (relevantODCEvent(events[e], gd)) {
											generatePluginCfg(gd);
											break; // don't need to process the rest of the events
										}
									}
								}
							}
						} else {
							for (int e = 0; e < events.length; e++) {
								if (relevantODCEvent(events[e], null)) {
									generatePluginCfg();
									break;
								}
							}
						}
					} else {
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "delaying generation " + (this.genDelay - sinceLastGen) + "ms");
						}
						this.genTask = new DelayGenerationTask();
						timer.schedule(this.genTask, this.genDelay - sinceLastGen);
					}
				}
			} else {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "generation task already scheduled");
				}
			}
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "handleEvents");
	}

	// overloaded
	private synchronized void generatePluginCfg() {
		generatePluginCfg(null, false);
	}

	// overloaded
	private synchronized void generatePluginCfg(GenerationDefinition gd) {
		generatePluginCfg(gd, false);
	}

	/**
	 * Returns a status message for forceGeneration rather than throwing. Generation errors are
	 * logged and turned into the message.
	 */
	private synchronized String generatePluginCfg(GenerationDefinition gd, boolean forceWrite) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "generatePluginCfg - " + (gd == null ? pluginCfgFile : gd) + " - force: " + forceWrite);

		String rc = null;
		try {
			if (!isInitialized()) {
				if (tc.isEntryEnabled())
					Tr.exit(tc, "generatePluginCfg - is not initialized");
				return "PluginCfgGenerator is not initialized";
			}

			// A definition without an output path is never written. It only yields this message,
			// which forceGeneration shows to its caller.
			if (gd != null && (gd.outputPath == null || "".equals(gd.outputPath))) {
				if (tc.isEntryEnabled())
					Tr.exit(tc, "generatePluginCfg - no output path for config");
				return "Generation definition does not define an output path"; // gd output path MUST be set
			}

			HashSet clusters = new HashSet();
			boolean addedRoute = false;
			StringBuffer xml = new StringBuffer();
			StringBuffer routesAndURIGroups = new StringBuffer();
			xml.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>").append(NL);
			xml.append("<!-- This file was automatically generated -->").append(NL);
			xml.append("<Config");
			if (gd == null) {
				this.configAttrs.addAttrs(xml);
			} else {
				gd.configAttrs.addAttrs(xml);
			}
			xml.append(">").append(NL);
			xml.append(IN1).append("<Log");
			if (gd == null) {
				this.logAttrs.addAttrs(xml);
			} else {
				gd.logAttrs.addAttrs(xml);
			}
			xml.append("/>").append(NL);

			xml.append(IN1).append("<!-- Properties -->").append(NL);
			if (gd == null) {
				this.globalProps.addProps(IN1, xml);
			} else {
				gd.globalProps.addProps(IN1, xml);
			}

			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "start server clusters");
			}
			xml.append(IN1).append("<!-- Server Clusters -->").append(NL);
			ODCNode[] cells = targetTree.getRoot().getNodes(odc.cell);
			for (int ci = 0; ci < cells.length; ci++) {
				ODCNode cell = cells[ci];
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "cell=" + cell);
				}
				routesAndURIGroups.append(IN1).append("<!-- Virtual Host Groups -->").append(NL);
				ODCNode[] virtualHostGroups = cell.getNodes(odc.vhostGroup);

				for (int vhi = 0; vhi < virtualHostGroups.length; vhi++) {
					ODCNode virtualHostGroup = virtualHostGroups[vhi];
					if (tc.isDebugEnabled()) {
						Tr.debug(tc, "virtualHostGroup=" + virtualHostGroup);
					}

					routesAndURIGroups.append(IN1).append("<VirtualHostGroup Name=\"").append(
							virtualHostGroup.getLongName()).append("\">").append(NL);
					ODCNode[] virtualHosts = virtualHostGroup.getNodes(odc.vhost);
					for (int vhii = 0; vhii < virtualHosts.length; vhii++) {
						ODCNode virtualHost = virtualHosts[vhii];
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "virtualHost=" + virtualHost);
						}
						routesAndURIGroups.append(IN2).append("<VirtualHost Name=\"").append(
								virtualHost.getName()).append("\"/>").append(NL);
					}
					routesAndURIGroups.append(IN1).append("</VirtualHostGroup>").append(NL);
				}

				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "start URI groups");
				}

				// Modules whose file serving setting is ignored for the "/*" pattern.
				// syntax is "module name:module name:..."
				String ignoreList = System.getProperty("ODC.IgnoreFileServing", "");
				// The system property ODC.IgnoreFileServing lists module names separated by ":",
				// for example "modA:modB". An empty value yields one empty name, which matches
				// nothing.
				String[] modNames = ignoreList.split(":");
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "Ignoring fileservering value for modules: " + ignoreList);
				}

				routesAndURIGroups.append(IN1).append("<!-- URI Groups -->").append(NL);
				ODCNode[] apps = cell.getNodes(odc.application);
				for (int appi = 0; appi < apps.length; appi++) {
					ODCNode app = apps[appi];
					if (tc.isDebugEnabled()) {
						Tr.debug(tc, "app=" + app);
					}
					ODCNode[] webModules = app.getNodes(odc.webModule);
					for (int wmi = 0; wmi < webModules.length; wmi++) {
						ODCNode webModule = webModules[wmi];
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "wm=" + webModule);
						}
						RoutingPolicyAction action = getRoutingPolicyAction(webModule, gd);
						if (action.doNotRoute()) {
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "skipping web module");
							}
							continue;
						}
						routesAndURIGroups.append(IN1).append("<UriGroup Name=\"").append(
								webModule.getPath()).append("\">").append(NL);
						String contextRoot = normalizeContextRoot((String)webModule
								.getProperty(odc.webModuleContextRoot));
						ODCNode[] uris = webModule.getNodes(odc.uri);
						for (int uri = 0; uri < uris.length; uri++) {
							ODCNode uriNode = uris[uri];
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "uri=" + uriNode);
							}
							String uriValue = uriNode.getName();
							StringBuffer xmlBuff = new StringBuffer("");
							boolean process = true; // determines if <Uri /> should be generated
							// The context root is normalized to start with "/" and have no
							// trailing "/". Example: root "app/" with URI "x" gives "/app/x", and
							// root "/" gives "" so URI "/x" stays "/x".
							xmlBuff.append(IN2).append("<Uri Name=\"").append(contextRoot);
							if (!uriValue.startsWith("/")) {
								xmlBuff.append("/");
							}
							xmlBuff.append(uriValue + "\"");

							// Modules routed through ODRs take the ODR affinity cookie, from the
							// definition or the global one, only when ODR session affinity is
							// enabled. Modules that do not go through an ODR take the first
							// application cookie.
							if (action.routeThruODR() && odrSessionAffinityEnabled) {
								if ((gd != null) && (gd.odrSessionCookie != null)) {
									xmlBuff.append(
											" AffinityCookie=\"" + gd.odrSessionCookie
													+ "\"");
								} else {
									xmlBuff.append(" AffinityCookie=\"" + ODR_SESSION_AFFINITY_COOKIE + "\"");
								}
							}
							else if (!action.routeThruODR()) {
								String cookie = null;

								// check for an override at module level
								String cookies = (String) webModule.getProperty(
										webModule.getType().getPropertyDescriptor("sessionAffinityCookies"));
								// Cookie lookup goes from the module, then the application, then
								// the first member of the module's first cluster. Only the first
								// comma-separated entry is used, and an empty first entry means no
								// AffinityCookie attribute.
								if (cookies == null) {
									// check for an override at app level
									cookies = (String) app.getProperty(
											app.getType().getPropertyDescriptor("sessionAffinityCookies"));
									if (cookies == null) {
										// no overrides, so check cluster
										ODCNode[] clusterParents = webModule.getNodes(odc.cluster);
										// if there is no cluster, skip to the next type
										if (clusterParents.length != 0) {
											// look at the first member
											ODCNode[] children = clusterParents[0].getChildren(odc.server);
											// if there is no member, skip to the next type
											if (children.length != 0) {
												ODCPropertyDescriptor pd = children[0].getType()
														.getPropertyDescriptor("sessionAffinityCookies");

												// use the VALUE of the FIRST cookie as the cookie
												String odcCookies = (String) children[0].getProperty(pd);
												if (odcCookies != null) {
													String[] s = odcCookies.split(",");
													cookie = (s[0].equals("") ? cookie : s[0]);
												}
											}
										}
									} else {
										// use the VALUE of the FIRST cookie as the cookie
										String[] s = cookies.split(",");
										cookie = (s[0].equals("") ? cookie : s[0]);
									}
								} else {
									// use the VALUE of the FIRST cookie as the cookie
									String[] s = cookies.split(",");
									cookie = (s[0].equals("") ? cookie : s[0]);
								}

								if (cookie != null) {
									xmlBuff.append(" AffinityCookie=\"" + cookie + "\"");
								}
							}

							// IF we are skipping the uri containing "*", the remaining uri must be processed
							xmlBuff.append("/>").append(NL);
							if (uriValue.equals("*") || uriValue.equals("/*")) {
								// Check if module has a container sharing disabled
								Boolean fileEnabled = (Boolean)webModule
										.getProperty(odc.webModuleFileServingEnabled);
								boolean fileServingEnabled = (fileEnabled == null ? false : fileEnabled.booleanValue());
								boolean containerSharingDisabled = true;
								boolean isIgnored = false;

								if (fileServingEnabled) {
									// Check if module is on the ignore list
									for (int m = 0; m < modNames.length; m++) {
										if (webModule.getName().equals(modNames[m])) {
											isIgnored = true;
										}
									}

									// This flag starts false here and becomes true as soon as a
									// member of a parent cluster has a
									// serverDisallowAllFileServing descriptor whose value is
									// false. Members without that descriptor never set it. A
									// module with no cluster parents therefore ends up with the
									// flag false.
									containerSharingDisabled = false;
									ODCNode[] parents = webModule.getParents(odc.cluster);
									for (int dclust = 0; !isIgnored && !containerSharingDisabled
											&& dclust < parents.length; dclust++) {
										if (parents[dclust] != null) {
											ODCNode[] servers = parents[dclust].getChildren(odc.server);
											for (int dmember = 0; !containerSharingDisabled
													&& dmember < servers.length; dmember++) {
												ODCPropertyDescriptor pd = servers[dmember].getType()
														.getPropertyDescriptor("serverDisallowAllFileServing");
												if ((pd != null) && !servers[dmember].getBooleanProperty(pd)) {
													containerSharingDisabled = true;
												}
											}
										}
									}
								}

								if (tc.isDebugEnabled()) {
									Tr.debug(tc, "Processing /* pattern, ignoreFS=" + isIgnored +
										", fsEnabled=" + fileServingEnabled + ", containerSharingDisabled=" + containerSharingDisabled);
								}
								if (isIgnored || !containerSharingDisabled || !fileServingEnabled) {
									if (tc.isDebugEnabled()) {
										Tr.debug(tc, "Ignoring /* pattern, processing remaining patterns");
									}
									process = false;
								} else {
									if (tc.isDebugEnabled()) {
										Tr.debug(tc, "skipping remaining uris");
									}
									routesAndURIGroups.append(xmlBuff);
									break; // from uri loop
								}

							}
							// Do remaining uri processing
							if (process) {
								routesAndURIGroups.append(xmlBuff);
							}

						}
						routesAndURIGroups.append(IN1).append("</UriGroup>").append(NL);
					}
				}

				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "start routes");
				}

				routesAndURIGroups.append(IN1).append("<!-- Routes -->").append(NL);
				for (int vhi = 0; vhi < virtualHostGroups.length; vhi++) {
					ODCNode virtualHostGroup = virtualHostGroups[vhi];
					if (tc.isDebugEnabled()) {
						Tr.debug(tc, "virtualHostGroup=" + virtualHostGroup);
					}
					ODCNode[] webModules = virtualHostGroup.getNodes(odc.webModule);
					for (int wmi = 0; wmi < webModules.length; wmi++) {
						ODCNode webModule = webModules[wmi];
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "webModule=" + webModule);
						}
						RoutingPolicyAction action = getRoutingPolicyAction(webModule, gd);
						if (action.doNotRoute()) {
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "skipping web module");
							}
							continue;
						}
						// addCluster appends ServerCluster elements to xml, not to
						// routesAndURIGroups. This is why clusters appear in the output before the
						// trusted proxy group, and routes and URI groups appear after it.
						String clusterName = addCluster(webModule, xml, gd, clusters);
						if ((virtualHostGroup != null) && (webModule != null)
								&& (clusterName != null)) {
							routesAndURIGroups.append(IN1).append("<Route").append(NL);
							routesAndURIGroups.append(IN2).append("VirtualHostGroup=\"").append(
									virtualHostGroup.getPath()).append("\"").append(NL);
							routesAndURIGroups.append(IN2).append("UriGroup=\"").append(
									webModule.getPath()).append("\"").append(NL);
							routesAndURIGroups.append(IN2).append("ServerCluster=\"").append(
									clusterName).append("\"/>").append(NL);
							// Only a written Route element counts. A module for which addCluster
							// returned null has no route.
							addedRoute = true;
						}
					}
				} // end for (int vhi = 0; vhi < virtualHostGroups.length; vhi++)
			} // end for (int ci = 0; ci < cells.length; ci++) {

			xml.append(IN1).append("<!-- Trusted Proxy Groups -->").append(NL);
			xml.append(IN1).append("<TrustedProxyGroup>").append(NL);
			if (gd == null && trustedProxies != null) {
				for (int i = 0; i < trustedProxies.length; i++) {
					xml.append(IN2).append("<TrustedProxy name=\"").append(
							trustedProxies[i] + "\"/>").append(NL);
				}
			} else if (gd != null && gd.trustedProxyList.size() > 0) {
				Iterator<String> it = gd.trustedProxyList.iterator();
				while (it.hasNext()) {
					String trustedProxy = it.next();
					xml.append(IN2).append("<TrustedProxy name=\"").append(
							trustedProxy + "\"/>").append(NL);
				}
			}

			xml.append(IN1).append("</TrustedProxyGroup>").append(NL);

			// The buffer for virtual host groups, URI groups and routes is appended only after the
			// trusted proxy group. The element order in the output is Config, Log, Properties,
			// ServerClusters, TrustedProxyGroup, VirtualHostGroups, UriGroups, Routes,
			// RequestMetrics.
			xml.append(routesAndURIGroups);

			addRequestMetrics(xml);
			xml.append("</Config>");

			// The XML is fully built before this check, but nothing is written when no web module
			// produced a route. prevFileContents is also left unchanged, so the next run with
			// routes always writes.
			if (!addedRoute) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "does not have a route; not writing");
				return "Not writing the plugin-cfg.xml as it does not contain any routes";
			}

			String xmlContent = xml.toString();
			// The force flag only bypasses the unchanged-content check for a generation
			// definition. The default output (gd == null) is always compared against
			// prevFileContents. readProxySettings clears prevFileContents to make the next default
			// run write.
			if (((gd != null) && xmlContent.equals(gd.prevFileContents) && !forceWrite)
					|| ((gd == null) && prevFileContents.equals(xmlContent))) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "no change in generated plugin");
				}
			} else {
				// write if the output file differs from previous output
				File pluginFile = null;
				if (gd != null) {
					pluginFile = new File(gd.outputPath);
				} else {
					pluginFile = this.pluginCfgFile;
				}

				if (!writePluginToDisk(pluginFile, xmlContent)) {
					// there was an issue with the file write
					return "Failed to write the generated plugin-cfg.xml to disk";
				}
				// The content is cached only once written, so a failed write is tried again.
				if (gd != null) {
					gd.prevFileContents = xmlContent;
				} else {
					prevFileContents = xmlContent;
				}
				String cmd = ((gd == null) ? notificationCmd : gd.updateScript);
				if (cmd != null) {
					invokeNotificationScript(cmd, pluginFile);
				}
			}
		} catch (Exception e) {
			TrUtil.error(e, "Error occurred while updating the plugin-cfg.xml",
					this, "generatePluginCfg", tc);
			rc = "Error occurred while updating the plugin-cfg.xml:" + e.getMessage();
		} finally {
			// lastGenTime is set in finally, so every attempt counts toward the minimum delay.
			// That includes early returns for "not initialized", "no output path" and "no routes",
			// as well as exceptions.
			this.lastGenTime = System.currentTimeMillis();

			if (tc.isEntryEnabled())
				Tr.exit(tc, "generatePluginCfg");
		}

		if (rc != null) {
			return rc;
		}

		return "Generation completed successfully";
	}

	private void invokeNotificationScript(String notificationCmd, File newFile)
			throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "invokeNotificationScript", new Object[] {
				notificationCmd, newFile
			});

		// Several commands can be joined with ";". Each one is either an autoPropagate directive
		// or an external command run synchronously, and a failure in one throws out of the whole
		// sequence.
		String commands[] = notificationCmd.split(";");
		for (int i = 0; i < commands.length; i++) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "Notification command: " + commands[i]);

			if (commands[i].startsWith("autoPropagate")) {
				// syntax: autoPropagate:<cell:node:server>[,<cell:node:server>...]
				// where each segment may be the wildcard "*"

				// Pull off the syntax to reveal the list.  It can be a comma delimited list.
				commands[i] = commands[i].substring(14);

				// Grab the generated file from disk and load it into memory so it cannot
				// be changed during propagation.
				FileInputStream fis = new FileInputStream(newFile);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int b;
				while ((b = fis.read()) != -1) {
					baos.write(b);
				}
				fis.close();

				String targets[] = commands[i].split(",");
				for (int j = 0; j < targets.length; j++) {
					String item = targets[j];

					synchronized (targetTree) {
						// Propogate config to Webservers.
						ODCNodeImpl allNodes[] = ((ODCTreeImpl) targetTree).getAllNodes();

						for (int nodeNum = 0; nodeNum < allNodes.length; nodeNum++) {
							if (allNodes[nodeNum].getType() == odc.server) {
								if ("WEB_SERVER".equals(allNodes[nodeNum].getProperty(odc.serverType))) {
									String[] n = allNodes[nodeNum].getLongName().split("/");

									// cell:node:server
									if (wildcardMatch(item, n[2] + ":" + n[4] + ":" + n[6])) {
										propagateToIHS(n[2] + "/" + n[4] + "/" + n[6], baos
												.toByteArray());
									}
								}
							}
						}
					}
				}
			} else {
				// The command's output and errors are discarded, so a command that writes much
				// never blocks on a full pipe.
				Process p = new ProcessBuilder(commands[i].trim().split("\\s+")).redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

				// Closing stdin means a command that reads input sees end of file instead of
				// blocking. waitFor then blocks the generating thread until the command exits.
				p.getOutputStream().close(); // We don't need any input from the process
				int rc = p.waitFor();
				if (rc != 0) {
					Tr.warning(tc, "notification command exited with status code of " + rc);
				} else if (tc.isDebugEnabled()) {
					Tr.debug(tc, "successful notification");
				}
			}
		}
		if (tc.isEntryEnabled())
			Tr.exit(tc, "invokeNotificationScript", new Object[] {
				notificationCmd, newFile
			});
	}

	private boolean writePluginToDisk(File pluginFile, String xmlContent) throws Exception {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "writePluginToDisk", new Object[] { pluginFile });
		}

		// first write to it's temporary location
		File parent = pluginFile.getParentFile();
		if (!parent.exists()) {
			boolean created = parent.mkdirs();
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "created directories " + parent.getAbsolutePath() + ": " + created);
			}
		}
		// The content goes to a temporary file in the same directory and is then renamed over the
		// target, so readers never see a partly written file. The old file is deleted first
		// because renameTo may not replace an existing file.
		File tmp = File.createTempFile(pluginFile.getName(), null, parent);

		// write the new plugin
		if (tc.isDebugEnabled()) {
			Tr.debug(tc, "writing generated plugin to " + tmp.getAbsolutePath());
		}
		// The bytes are in ISO-8859-1, the charset the header declares.
		byte[] newData = xmlContent.getBytes("ISO-8859-1");
		try (FileOutputStream fos = new FileOutputStream(tmp)) {
			fos.write(newData);
		} catch (IOException e) {
			tmp.delete();
			throw e;
		}

		// if old file exists, delete it
		if (pluginFile.exists()) {
			if (pluginFile.delete()) {
				Tr.debug(tc, "deleted existing file " + pluginFile.getPath());
			} else {
				Tr.debug(tc, "failed to delete existing file " + pluginFile.getPath());
			}

		}

		// now rename the new plugin
		boolean renamed = tmp.renameTo(pluginFile);

		if (tc.isDebugEnabled()) {
			Tr.debug(tc, (renamed ? "renamed " : "failed to rename ")
					+ tmp.getPath()
					+ " to "
					+ pluginFile.getPath());
		}

		// If the rename fails, the temporary file is removed and false is returned.
		if (!renamed) {
			Tr.warning(tc, "Failed to write " + pluginFile.getPath());
			boolean deleted = tmp.delete();
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "deleted tmp file " + tmp.getAbsolutePath() + ": " + deleted);
			}

			if (tc.isEntryEnabled()) {
				Tr.exit(tc, "writePluginToDisk - false");
			}

			// file write issue
			return false;
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "writePluginToDisk - true");

		return true;
	}

	private boolean isDefaultWorkClass(String workClassName) {
		boolean isDefault = workClassName.startsWith("Default_")
				&& workClassName.endsWith("_WC");

		if (tc.isDebugEnabled()) {
			Tr.debug(tc, "isDefault: name=" + workClassName + ", result=" + isDefault);
		}

		return isDefault;
	}

	/**
	 * The system property ODCPluginCfgIsInitialized=true skips the tree inspection in
	 * isInitialized() entirely.
	 */
	private boolean isInitialized = java.lang.Boolean.valueOf(System.getProperty("ODCPluginCfgIsInitialized",
			"false")).booleanValue();

	private boolean isInitialized() {
		if (isInitialized) {
			return true;
		}

		try {
			ODCNode myNode = TargetTree.getMyNode();
			if (myNode == null) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "isInitialized?  No, myNode is null");
				return false;
			}

			ODCNode[] cells = targetTree.getRoot().getNodes(odc.cell);
			for (int ii = 0; ii < cells.length; ii++) {
				ODCNode[] nodes = cells[ii].getNodes(odc.node);
				for (int x = 0; x < nodes.length; x++) {
					// Initialization means the tree holds at least one node besides this process's
					// own node. Once true, the result is cached for the life of the object.
					if (nodes[x] != myNode) {
						isInitialized = true;
						if (tc.isDebugEnabled())
							Tr.debug(tc, "isInitialized?  Yes, found another node -> " + nodes[x]);
						return true;
					}
				}

			}

			if (tc.isDebugEnabled())
				Tr.debug(tc, "isInitialized?  No, no other node found.");
			return false;
		} catch (Exception exc) {
			if (tc.isDebugEnabled()) {
				exc.printStackTrace(System.out);
			}
			// A failure while checking is treated as initialized, so an error in the check never
			// blocks generation.
			return true;
		}
	}

	/**
	 * Returns the members of the given string array as a string.
	 *
	 * @param arr String array to convert to a list
	 * @return A all of the array's members (comma-delimited) enclosed in parens.
	 */
	private String toString(String[] arr) {
		if (arr == null)
			return null;

		StringBuffer sb = new StringBuffer();
		sb.append("(");
		for (int i = 0; i < arr.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(arr[i]);
		}
		sb.append(")");

		return sb.toString();
	}

	/**
	 * Adds the cluster associated with the specified web module to the given buffer.
	 *
	 * @param webModule the web module (a TargetTree ODCNode) that should be used to identify the clusters being added
	 * to the buffer.
	 * @param sb The StringBuffer to which a ServerCluster XML Element should be added.  Each added ServerCluster Element
	 * represents a WebSphere Application Server cluster associated with the specified web module.
	 * @param gd the generation definition, or null for the default generation
	 * @param clusters Set containing the names of the clusters that have already been added to the StringBuffer
	 *
	 * @return the clusterName, or null if there is no route
	 *
	 * @throws Exception if the app server cluster associated with the given web module could not be added
	 * to the buffer.
	 */
	private String addCluster(ODCNode webModule, StringBuffer sb, GenerationDefinition gd, Set clusters)
			throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "addCluster wm=" + webModule);

		RoutingPolicyAction action = getRoutingPolicyAction(webModule, gd);

		//
		// See if this webModule is to be routed through an ODR cluster.
		//
		if (action.routeThruODR()) {
			String clusterName = action.getOdrClusterName();
			if (!clusters.contains(clusterName)) {
				// A cluster name is added to the set only when at least one ODR was written. An
				// empty ODR cluster is therefore rebuilt, and yields no route, for each module
				// that refers to it.
				int odrCount = addOdrCluster(clusterName, sb, gd);
				if (odrCount == 0) {
					if (tc.isEntryEnabled())
						Tr.exit(tc, "addCluster - empty odr cluster: " + clusterName);
					return null; // no route
				}
				clusters.add(clusterName);
			}
			if (tc.isEntryEnabled())
				Tr.exit(tc, "addCluster - odr cluster: " + clusterName);
			return clusterName; // route!
		}

		//
		// Gonna route to servers by cluster.  Find them all.
		//
		StringBuffer cnsb = new StringBuffer();
		ArrayList servers = new ArrayList();
		synchronized (targetTree) {
			ODCNode[] serverClusters = webModule.getNodes(odc.cluster);
			for (int x = 0; x < serverClusters.length; x++) {
				if (cnsb.length() > 0) {
					cnsb.append(",");
				}
				String name = serverClusters[x].getName();
				cnsb.append(name);

				ODCNode[] ses = serverClusters[x].getNodes(odc.server);
				for (int y = 0; y < ses.length; y++) {
					// skip servers in break maintenance mode
					ODCPropertyDescriptor mmpd = ses[y].getType().getPropertyDescriptor("server.maintenancemode");
					// Members in break maintenance mode are left out. If every member is left out,
					// the module gets no route.
					if (mmpd != null && "break".equalsIgnoreCase((String) ses[y].getProperty(mmpd))) {
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "skipping server: " + ses[y].getLongName()
								+ " in cluster: " + serverClusters[x].getName()
								+" with state = " + ses[y].getProperty(odc.serverState)
								+" and server.maintenancemode = " + ses[y].getProperty(mmpd));
						}
					} else {
						servers.add(ses[y]);
					}
				}
			}
		}
		// Modules served by several clusters get a combined name such as "c1,c2". That combined
		// name is the key used to deduplicate ServerCluster elements, so the same set in a
		// different order would produce a second element.
		String clusterName = cnsb.toString();

		if (servers.size() == 0) {
			if (tc.isEntryEnabled()) {
				Tr.exit(tc, "addCluster - " + clusterName + " is empty");
			}
			return null; // no route
		}

		// If this is a new cluster, add it
		if (!clusters.contains(clusterName)) {
			sb.append(IN1).append("<ServerCluster Name=\"").append(clusterName).append(
					"\"");
			if (gd == null) {
				this.clusterAttrs.addAttrs(sb);
			} else {
				gd.clusterAttrs.addAttrs(sb);
			}
			sb.append(">").append(NL);

			// Add all its servers
			for (int i = 0; i < servers.size(); i++) {
				// Application servers always get a CloneID. ODRs get one only when ODR session
				// affinity is enabled.
				addServer((ODCNode) servers.get(i), true, sb, false, gd);
			}
			sb.append(IN1).append("</ServerCluster>").append(NL);
			clusters.add(clusterName);
		} // end not contains
		if (tc.isEntryEnabled())
			Tr.exit(tc, "addCluster - clusterName=" + clusterName);
		return clusterName; // route!
	}

	/**
	 * Returns the number of ODRs written. With 0, nothing is appended and the caller treats the
	 * module as having no route.
	 */
	private int addOdrCluster(String odrClusterPath, StringBuffer sb, GenerationDefinition gd)
			throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "addOdrCluster clusterPath=" + odrClusterPath);

		String primaryPrefix = IN3 + "<Server Name=\"";
		String primarySuffix = "\"/>";
		String backupPrefix = IN3 + "<Server Name=\"";
		String backupSuffix = "\"/>";

		int serverCount = 0;
		StringBuffer servers = new StringBuffer();
		StringBuffer primaryServers = new StringBuffer(IN2 + "<PrimaryServers>" + NL);
		StringBuffer backupServers = new StringBuffer(IN2 + "<BackupServers>" + NL);

		ODCNode[] cells = this.targetTree.getRoot().getNodes(odc.cell);
		for (int ci = 0; ci < cells.length; ci++) {

			ODCNode cell = cells[ci];
			if (!haManaged && cellName != null && !cellName.equals(cell.getName())) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "skipping cell; " + cell.getName() + "!=" + cellName);
				}
			} else {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "cell=" + cell);
				}

				ODCNode[] nodes = cell.getNodes(odc.node);
				for (int ni = 0; ni < nodes.length; ni++) {
					ODCNode node = nodes[ni];

					if (!haManaged && nodeName != null && !nodeName.equals(node.getName())) {
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "skipping node; " + node.getName() + "!=" + nodeName);
						}
					} else {
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "node=" + node);
						}

						ODCNode[] es = node.getNodes(odc.server);
						for (int sx = 0; sx < es.length; sx++) {
							ODCNode es_sx = es[sx];

							// skip non-ODR's
							if (!Util.isProxy((String) es_sx.getProperty(odc.serverType))) {
								if (tc.isDebugEnabled()) {
									Tr.debug(tc, "skipping server; " + es_sx + " is not an ODR");
								}
							} else {
								// not going to use all then verify oneODR is in given cluster
								if (!odrClusterPath.equals(ALL_ODRS_CLUSTER)) {
									ODCNode odrCluster = es_sx.getNode(odc.cluster);
									if (!odrClusterPath.equals(odrCluster.getPath())) {
										if (tc.isDebugEnabled()) {
											Tr.debug(tc, "skipping ODR " + es_sx.getPath()
												+ "; " + odrClusterPath + "!="
												+ odrCluster.getPath());
										}
										continue;
									}
								}

								int includeOdr = includeODR(es_sx, cell.getName(), node
										.getName(), gd);
								if (includeOdr == 0) {
									if (tc.isDebugEnabled()) {
										Tr.debug(tc, "skipping ODR " + es_sx.getPath());
									}
								} else {
									// A result of 2 from includeODR sends the server to
									// BackupServers, and 1 sends it to PrimaryServers. Every
									// included ODR is also written in full to the servers buffer
									// before the primary and backup name lists.
									boolean isBackup = (includeOdr == 2);
									boolean odrIncStopped;
									// HA-managed mode reads the flag from the definition, so gd
									// must be non-null there. Non-HA mode uses the
									// odrIncludeStopped system property.
									if (!this.haManaged)
										odrIncStopped = this.odrIncludeStopped;
									else
										odrIncStopped = gd.includeStoppedOdrs;

									if (tc.isDebugEnabled())
										Tr.debug(tc, "odrIncludeStopped value: " + odrIncStopped);

									String state = (String) es_sx.getProperty(odc.serverState);
									// Only include ODRs in started mode
									if (!odrIncStopped && !"STARTED".equalsIgnoreCase(state)) {
										if (tc.isDebugEnabled()) {
											Tr.debug(tc, "skipping ODR not started: "
												+ es_sx.getLongName()
												+ " with state = "
												+ state);
										}
									} else {
										// skip servers in break maintenance mode
										ODCPropertyDescriptor mmpd = es_sx.getType().getPropertyDescriptor("server.maintenancemode");
										if (mmpd != null && "break".equalsIgnoreCase((String) es_sx.getProperty(mmpd))) {
											if (tc.isDebugEnabled()) {
												Tr.debug(tc, "skipping ODR in break maintenance mode and state "+state+": " + es_sx.getPath());
											}
										} else {
											// It was included
											if (tc.isDebugEnabled()) {
												Tr.debug(tc, "Adding ODR: " + es_sx.getLongName()
													+ " with state="+es_sx.getProperty(odc.serverState));
											}
											String name = addServer(es_sx, this.odrSessionAffinityEnabled, servers, true, gd);
											if (isBackup) {
												backupServers.append(backupPrefix + name + backupSuffix
													+ NL);
											} else {
												primaryServers.append(primaryPrefix + name + primarySuffix
														+ NL);
											}

											serverCount += 1;
										} // end of isRoutable server
									} // end of started mode only
								} // end of is allowed odr
							} // end of ODR verification
						} // end of servers
					} // end of correct node
				} // end of nodes
			} // end of correct cell
		} // end of cells

		if (serverCount > 0) {
			primaryServers.append(IN2 + "</PrimaryServers>" + NL);
			backupServers.append(IN2 + "</BackupServers>" + NL);

			sb.append(IN1).append("<ServerCluster Name=\"").append(odrClusterPath).append(
					"\"");
			if (gd == null) {
				this.clusterAttrs.addAttrs(sb);
			} else {
				gd.clusterAttrs.addAttrs(sb);
			}
			sb.append(">").append(NL);
			sb.append(servers);
			sb.append(primaryServers);
			sb.append(backupServers);
			sb.append(IN1).append("</ServerCluster>").append(NL);
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "addOdrCluster clusterPath=" + odrClusterPath + ", odrCount="
				+ serverCount);

		return serverCount;
	}

	// return: 0 - no
	// 		   1 - yes, normal
	//         2 - yes, backup
	private int includeODR(ODCNode server, String cell, String node, GenerationDefinition gd) throws ODCException {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "includeODR", new Object[] {
				server, cell, node, gd
			});
		}

		// Exclude servers that are not real
		ODCPropertyDescriptor pd = server.getType().getPropertyDescriptor("isReal");
		if (pd != null && !server.getBooleanProperty(pd)) {
			if (tc.isEntryEnabled()) {
				Tr.exit(tc, "includeODR - server is not real");
			}
			return 0;
		}

		// Outside HA-managed mode, the scope from readProxySettings (cell, node, server, cluster)
		// is the only filter, and every matching ODR is primary (1). The per-definition ODR lists
		// apply only when HA-managed.
		if (!this.haManaged) {
			if (this.cellName != null && !this.cellName.equals(cell)) {
				if (tc.isEntryEnabled())
					Tr.exit(tc, "includeODR - cell mismatch");
				return 0;
			} else if (this.nodeName != null && !this.nodeName.equals(node)) {
				if (tc.isEntryEnabled())
					Tr.exit(tc, "includeODR - node mismatch");
				return 0;
			} else if (this.serverName != null && !this.serverName.equals(server.getName())) {
				if (tc.isEntryEnabled())
					Tr.exit(tc, "includeODR - server mismatch");
				return 0;
			}

			if (this.clusterName != null) {
				ODCNode cluster = server.getNode(odc.cluster);
				// An ODR with no cluster still passes a cluster-scoped filter. Only a cluster
				// whose name differs causes exclusion.
				if (cluster != null && !this.clusterName.equals(cluster.getName())) {
					if (tc.isEntryEnabled())
						Tr.exit(tc, "includeODR - cluster mismatch: " + this.clusterName + "!="
							+ cluster.getName());
					return 0;
				}
			}

			if (tc.isEntryEnabled())
				Tr.exit(tc, "includeODR - nonHa match");
			return 1;
		}

		// server path is cell:node:server, cluster path is cell:cluster
		String candidateServer = cell + ":" + node + ":" + server.getName();
		// This assumes every ODR has a cluster parent. In HA-managed mode a stand-alone ODR would
		// make getParent return a node that the next call depends on.
		String candidateCluster = cell + ":" + server.getParent(odc.cluster).getName();

		if (tc.isDebugEnabled()){
			Tr.debug(tc, "candidateServerPath="+candidateServer);
			Tr.debug(tc, "candidateClusterPath="+candidateCluster);
		}

		// check for match against a cluster
		for (int i = 0; i < gd.odrClusterList.size(); i++) {
			String pathStr = gd.odrClusterList.get(i);
			boolean isSecondary = false;

			// A value in square brackets, for example "[cellA:odrCluster]", marks a backup. The
			// outer characters are stripped before matching, on the assumption that the closing
			// one is "]".
			if (pathStr.startsWith("[")) {
				isSecondary = true;
				pathStr = pathStr.substring(1, pathStr.length() - 1);
			}
			if (wildcardMatch(pathStr, candidateCluster)) {
				if (tc.isEntryEnabled())
					Tr.exit(tc, "includeODR - cluster match " + pathStr);
				// Cluster patterns are tested before server patterns, and the first match wins. An
				// ODR that matches a primary cluster entry is therefore primary even when a
				// bracketed server entry also names it as a backup.
				return (isSecondary ? 2 : 1);
			}
		}
		
		// check for match against a server
		for (int i = 0; i < gd.odrList.size(); i++) {
			String pathStr = gd.odrList.get(i);			
			boolean isSecondary = false;
			
			if (pathStr.startsWith("[")) {
				isSecondary = true;
				pathStr = pathStr.substring(1, pathStr.length() - 1);
			}
			if (wildcardMatch(pathStr, candidateServer)) {
				if (tc.isEntryEnabled())
					Tr.exit(tc, "includeODR - server match " + pathStr
						+ ", isSecondary=" + isSecondary);
				return (isSecondary ? 2 : 1);
			}
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "includeODR - false");
		return 0;
	}

	/**
	 * Returns the name written to the Server element, in the form cell_node_server. That name lets
	 * ODR entries be listed again under PrimaryServers or BackupServers.
	 */
	private String addServer(ODCNode server, boolean useCloneId, StringBuffer sb,
			boolean isOdr, GenerationDefinition gd) throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "addServer - server=" + server + ", addCloneId=" + useCloneId);

		// Need to append the Node and Cluster name to the beginning of each server name to pervent
		// name collision problems.
		String name = getOutputServerName(server);

		sb.append(IN2).append("<Server Name=\"").append(name).append("\"");
		if (gd == null) {
			this.serverAttrs.addAttrs(sb);
		} else {
			gd.serverAttrs.addAttrs(sb);
		}

		if (useCloneId) {
			sb.append(" CloneID=\"" + server.getProperty(odc.serverCloneId) + "\"");
		}

		int serverWeight = server.getIntProperty(this.odc.serverWeight);
		boolean odrIncStopped;
		if (gd == null)
			odrIncStopped = odrIncludeStopped;
		else
			odrIncStopped = gd.includeStoppedOdrs;

		// With stopped ODRs included and static weights enabled, a server that is not STARTED, or
		// has weight 0, takes its weight from the "staticweight" property. When that property is
		// missing or unreadable, the live weight is kept.
		if (odrIncStopped && this.useStoppedStatic) {
			String state = (String) server.getProperty(odc.serverState);

			// get weight value if server is a stopped static
			if (!"STARTED".equalsIgnoreCase(state) || serverWeight == 0) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "including stopped server: " + server.getName() + " state: " + state + " weight: " + serverWeight);

				ODCPropertyDescriptor pd = server.getType().getPropertyDescriptor("staticweight");

				if (pd != null) {
					try {
						serverWeight = server.getIntProperty(pd);
						if (tc.isDebugEnabled())
							Tr.debug(tc, "using server static weight of " + serverWeight);
					} catch (Exception e) {
						// not expected
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "excpetion caught while retreiving static weight of stopped server: " + e.getMessage());
							Tr.debug(tc, "using server weight for stopped server: " + serverWeight);
						}
					}
				} else {
					// not expected
					if (tc.isDebugEnabled())
						Tr.debug(tc, "failed to lookup serverStaticWeight property descriptor - using server weight for stopped server: " + serverWeight);
				}
			}
		}
		ODCPropertyDescriptor mmpd = server.getType().getPropertyDescriptor("server.maintenancemode");
		// Affinity maintenance mode always forces a weight of 0. It is applied after the
		// static-weight substitution so it takes priority.
		if (mmpd != null
				&& "affinity".equalsIgnoreCase((String) server.getProperty(mmpd))) {

			if (tc.isDebugEnabled())
				Tr.debug(tc, "setting LoadBalanceWeight to 0 for server " + server.getLongName()
					+ " with server.maintenanceMode = " + server.getProperty(mmpd));
			serverWeight = 0;
		}

		sb.append(" LoadBalanceWeight=\"" + serverWeight + "\"");
		sb.append(">").append(NL);

		ODCNode[] transports = server.getNodes(odc.transport);
		for (int i = 0; i < transports.length; i++) {
			ODCNode transport = transports[i];
			// skip non-ODR transports
			if (isOdr && !transport.getBooleanProperty(odc.transportODR)) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "skipping transport; " + transport + " is not ODR");
				}
				continue;
			} else {
				String protocol = (String) transport.getProperty(odc.transportProtocol);
				// skip non-web protocols
				if ((protocol == null)
						|| !(protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))) {
					if (tc.isDebugEnabled()) {
						Tr.debug(tc, "skipping transport; " + transport + " protocol "
								+ protocol + " is not http/https");
					}
					continue;
				}

				// When stopped servers are included, a transport only needs to be configured.
				// Otherwise it must be both configured and active.
				if (odrIncStopped) {
					if (!transport.getBooleanProperty(odc.transportIsConfig)) {
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "skipping transport; " + transport + " is not config");
						}
						continue;
					}
				} else {
					if (!transport.getBooleanProperty(odc.transportIsConfig)
							|| !transport.getBooleanProperty(odc.transportIsActive)) {
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "skipping transport; " + transport + " is not enabled");
						}
						continue;
					}
				}

				sb.append(IN3).append("<Transport");
				sb.append(" Hostname=\"").append(
						transport.getProperty(odc.transportHost)).append("\"");
				sb.append(" Port =\"").append(
						transport.getProperty(odc.transportPort)).append("\"");

				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "transport=" + transport + "; protocol=" + protocol);
				}

				// Only HTTPS transports get a body holding the keyring and stash properties. HTTP
				// transports are written as self-closing elements.
				if (protocol.equalsIgnoreCase("https")) {
					sb.append(" Protocol =\"").append(protocol).append("\"").append(">").append(NL);
					if (gd == null) {
						this.httpsProps.addProps(IN4, sb);
					} else {
						gd.httpsProps.addProps(IN4, sb);
					}
					sb.append(IN3).append("</Transport>").append(NL);
				} else {
					sb.append(" Protocol =\"").append(
							transport.getProperty(odc.transportProtocol)).append("\"/>").append(
					NL);
				}
			}
		}

		sb.append(IN2).append("</Server>").append(NL);

		if (tc.isEntryEnabled())
			Tr.exit(tc, "addServer: " + name);
		return name;
	}

	// Matches a colon-separated path (cell:node:server or cell:cluster) against a pattern
	// of the same form, where a "*" segment matches any value.
	//
	private boolean wildcardMatch(String pattern, String path) {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "wildcardMatch", new Object[] {
				pattern, path
			});
		}

		// Exact equality is tested first. Otherwise both strings are split on ":" and need the
		// same number of segments. Example: "*:n1:*" matches "c1:n1:s1" but not "c1:cl1".
		if (pattern.equals(path)) {
			if (tc.isEntryEnabled()) {
				Tr.exit(tc, "wildcardMatch- true");
			}
			return true;
		}

		// cell:node:server
		// cell:cluster
		String[] patterns = pattern.split(":");
		String[] paths = path.split(":");

		if (patterns.length != paths.length) {
			if (tc.isEntryEnabled()) {
				Tr.exit(tc, "wildcardMatch- false (length mismatch)");
			}
			return false;
		}

		for (int ii = 0; ii < paths.length; ii++) {

			if (!paths[ii].equals(patterns[ii]) && !patterns[ii].equals("*")) {
				if (tc.isEntryEnabled()) {
					Tr.exit(tc, "wildcardMatch- false (" + paths[ii] + " vs " + patterns[ii] + ")");
				}
				return false;
			}
		}

		if (tc.isEntryEnabled()) {
			Tr.exit(tc, "wildcardMatch- true");
		}
		return true;
	}

	/**
	 * Returns the unique equivalent name for the specified Server Node, in the form
	 * <code>cellName_nodeName_serverName</code>.
	 * 
	 * @param server The Server Node for which a unique name is desired.
	 * @return the unique server name
	 * @throws ODCException
	 */
	public String getOutputServerName(ODCNode server) throws ODCException {
		// Example: a server "s1" under node "n1" under cell "c1" gives "c1_n1_s1". This assumes
		// the server's parent is its node and the node's parent is its cell.
		return server.getParent().getParent().getName()
				+ "_"
				// node name
				+ server.getParent().getName()
				+ "_"
				// server name
				+ server.getName();
	}

	/**
	 * Adds a PMIRM stanza (if one exists).
	 * 
	 * @param sb
	 */

	private void addRequestMetrics(StringBuffer sb) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "addRequestMetrics");

		// The metrics stanza is built once and cached. A missing configuration is cached as "", so
		// pmirm.xml is not read again and later changes to it are not picked up.
		if (this.requestMetricsStanza == null) {
			this.requestMetricsStanza = getRequestMetricsStanza();
		}

		if (this.requestMetricsStanza != null) {
			sb.append(this.requestMetricsStanza).append(NL);
		}

		if (tc.isEntryEnabled())
			Tr.exit(tc, "addRequestMetrics");
	}

	private String getRequestMetricsStanza() {
		if (tc.isDebugEnabled())
			Tr.debug(tc, "getRequestMetricsStanza");

		PMIRequestMetrics rm = getPMIRMConfiguration();
		if (rm == null) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		sb.append(IN1).append("<RequestMetrics");
		sb.append(" armEnabled=\"").append(rm.isEnableARM() ? "true" : "false").append("\"");
		sb.append(" rmEnabled=\"").append(rm.isEnable() ? "true" : "false").append("\"");
		sb.append(" loggingEnabled=\"").append(rm.isEnableLog() ? "true" : "false").append("\"");
		sb.append(" traceLevel=\"").append(rm.getTraceLevel().toString()).append("\">\n");

		List filters = rm.getFilters();
		for (int ii = 0; ii < filters.size(); ii++) {
			PMIRMFilter filter = (PMIRMFilter) filters.get(ii);
			String type = filter.getType().getName();
			if (tc.isDebugEnabled())
				Tr.debug(tc, "\tfilter type: " + type);
			// EJB filters are left out of the web server plugin stanza.
			if (type.equals("EJB")) {
				continue; // not relevant
			}
			boolean enabled = filter.isEnable();
			if (tc.isDebugEnabled())
				Tr.debug(tc, "\tenabled: " + enabled);
			sb.append(IN2).append("<filters");
			sb.append(" enable=\"").append(enabled ? "true" : "false").append("\"");
			sb.append(" type=\"").append(type).append("\">\n");

			List filterValues = filter.getFilterValues();
			for (int i = 0; i < filterValues.size(); i++) {
				PMIRMFilterValue value = (PMIRMFilterValue) filterValues.get(i);
				sb.append(IN3).append("<filterValues");
				sb.append(" enable=\"").append(value.isEnable() ? "true" : "false")
						.append("\"");
				sb.append(" value=\"").append(value.getValue()).append("\"/>\n");
			}
			sb.append(IN2).append("</filters>\n");
		}

		sb.append(IN2).append("</RequestMetrics>");
		return sb.toString();
	}

	private PMIRequestMetrics getPMIRMConfiguration() {
		if (tc.isDebugEnabled())
			Tr.debug(tc, "readPMIRMConfiguration");

		PMIRequestMetrics rm = null;

		try {
			String cellName = AdminServiceFactory.getAdminService().getCellName();
			List contents = RepositoryFactory.createRepository(
					this.getConfigRoot(), cellName, null, null).getConfigRoot().getResource(
		            ConfigRoot.CELL, "pmirm.xml").getContents();
		    if (contents.size() > 0) {
		        rm = (PMIRequestMetrics) contents.get(0);
		    }
		} catch (FileNotFoundException fnfe) {
			if (tc.isDebugEnabled())
				Tr.debug(tc, "fileNotFound");
		} catch (Throwable t) {
			if (tc.isDebugEnabled()) {
				t.printStackTrace(System.out);
			}
		}

		return rm;
	}

	private String getConfigRoot() throws Exception {
		String configRoot = System.getProperty("was.repository.root");
		if (configRoot == null) {
			throw new Exception("was.repository.root not set");
		}
		return configRoot;
	}

	/**
	 * Null becomes "/". Example: "shop" and "/shop/" both become "/shop", and "/" becomes the
	 * empty string.
	 */
	private static String normalizeContextRoot(String inContextRoot) {
		if (inContextRoot == null)
			return "/";

		String outContextRoot;

		// add a leading "/" if it's not there
		if (inContextRoot.startsWith("/")) {
			// starts with a slash, just set my new
			outContextRoot = inContextRoot;
		} else {
			// does not start with a slash, add one
			outContextRoot = "/" + inContextRoot;
		}

		// remove trailing "/" if it's there
		if (outContextRoot.endsWith("/")) {
			// remove the trailing slash
			outContextRoot = outContextRoot.substring(0, outContextRoot.length() - 1);
		}

		return outContextRoot;
	}

	static ConfigRepository getRemoteConfigRepository(Properties props)
			throws IOException, AdminException {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "getRemoteConfigRepository");
		props.setProperty("location", "remote");

		ConfigRepository repository = ConfigRepositoryClientFactory
				.getConfigRepositoryClient(props);
		if (tc.isEntryEnabled())
			Tr.exit(tc, "getRemoteConfigRepository", new Object[] {
				repository.toString()
			});
		return repository;
	}

	private void propagateToIHS(String target, byte[] content) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "propagateToIHS", new Object[] {
				target
			});
		String[] targetArray = target.split("/");
		String cellName = targetArray[0];
		String nodeName = targetArray[1];
		String webServerName = targetArray[2];

		try {
			final String WEBSERVERS_PATH = "cells/" + cellName + "/nodes/"+ nodeName
				+ "/servers/" + webServerName + "/server.xml";
			final String NODE_SERVERINDEX_PATH = "cells/" + cellName + "/nodes/"+ nodeName
				+ "/serverindex.xml";

			Object remoteObject, remoteObject2 = null;			

			// Read app server/serverindex config data
			String[] dmgrNodeServer = DMgrInfo.getDMgrNodeAndServerName(cellName);
			ServerKey serverKey = new ServerKey(cellName, dmgrNodeServer[0], dmgrNodeServer[1]);
			Properties serverProps = ConfigUtils.getServerConnectionProperties(serverKey, "SOAP");
			ConfigRepository configRepository = getRemoteConfigRepository(serverProps);
			if (tc.isDebugEnabled())
				Tr.debug(tc, "got remote repository connection: " + configRepository);

			// To be able to read the remote config, we need to use admin
			// credentials to ensure we are authorized to access the config
			SecurityHelper.Subject subject = null;
			try {
				// The server credentials are pushed for the remote reads only, and they are always
				// popped in finally, even if a read fails.
				subject = SecurityHelper.pushServerCredentials();
				remoteObject = ConfigUtils.getRemoteTopLevelWCCMObject(configRepository, WEBSERVERS_PATH);
				if (tc.isDebugEnabled())
					Tr.debug(tc, "got server repository object: " + remoteObject);
				remoteObject2 = ConfigUtils.getRemoteTopLevelWCCMObject(configRepository, NODE_SERVERINDEX_PATH);
				if (tc.isDebugEnabled())
					Tr.debug(tc, "got serverindex repository object");
			} finally {
				if (subject != null)
					SecurityHelper.popServerCredentials(subject);
			}

			// Get/check for webserver info
			Server server = (Server) remoteObject;
			Iterator it = server.getComponents().iterator();
			WebServer remoteWebServer = null;
			boolean isWASManaged = false;
			String username = null, password = null;
			boolean useHTTPS = false;
			String remoteAdminHost = null;
			int remoteAdminPort = -1;
			String remoteConfigFile = null;

			while (it.hasNext()) {
				Object obj = it.next();
				if (tc.isDebugEnabled())
					Tr.debug(tc, "checking object=" + obj + " for WebServer type");
				if (obj instanceof WebServer) {
					remoteWebServer = (WebServer) obj;
					break;
				}
			}
			if (tc.isDebugEnabled())
				Tr.debug(tc, "found WebServer component");
			if (remoteWebServer != null) {
				AdminServerAuthentication as = remoteWebServer.getAdminServerAuthentication();
				// An empty or missing admin user ID is taken to mean the web server is managed
				// through a node. In that case the file goes to the configuration repository
				// instead of the IHS admin server.
				if ("".equals(as.getUserid()) || as.getUserid() == null) {
					isWASManaged = true;
					if (tc.isDebugEnabled())
						Tr.debug(tc, "is a WAS managed webserver");
				} else {
					if (tc.isDebugEnabled())
						Tr.debug(tc, "is not a WAS managed webserver");

					// Get webserver plugin properties
					Iterator pit = remoteWebServer.getPluginProperties().iterator();

					while (pit.hasNext()) {
						Object obj = pit.next();
						if (obj instanceof PluginProperties) {
							remoteConfigFile = ((PluginProperties) obj).getRemoteConfigFilename();
						}
					}

					// Get admin info node-based webserver
					username = as.getUserid();
					password = as.getPassword();
					// A protocol value of 0 selects HTTP, and any other value selects HTTPS, for
					// the admin connection.
					useHTTPS = remoteWebServer.getWebserverAdminProtocol().getValue() != 0;
					if (tc.isDebugEnabled())
						Tr.debug(tc, "Username=" + username);

					// Get webserver admin host and port from node repository
					ServerIndex serverIndex = (ServerIndex) remoteObject2;
					ServerEntry remoteServerEntry = null;
					Iterator sit = serverIndex.getServerEntries().iterator();
					while (sit.hasNext()) {
						ServerEntry serverEntry = (ServerEntry) sit.next();
						if (tc.isDebugEnabled())
							Tr.debug(tc, "checking server entry for " + serverEntry.getServerName());
						if (serverEntry.getServerName().equals(webServerName)) {
							remoteServerEntry = serverEntry;
							break;
						}
					}
					if (remoteServerEntry != null) {
						it = remoteServerEntry.getSpecialEndpoints().iterator();
						while (it.hasNext()) {
							NamedEndPoint namedEndPoint = (NamedEndPoint) it.next();
							if (tc.isDebugEnabled())
								Tr.debug(tc, "checking endpoint=" + namedEndPoint.getEndPointName());
							if ("WEBSERVER_ADMIN_ADDRESS".equals(namedEndPoint
									.getEndPointName())) {
								remoteAdminHost = namedEndPoint.getEndPoint().getHost();
								remoteAdminPort = namedEndPoint.getEndPoint().getPort();
								if (tc.isDebugEnabled())
									Tr.debug(tc, "found host=" + remoteAdminHost + ", port=" + remoteAdminPort);
								break;
							}
						}
					}
				}

				if (!isWASManaged) {
					if (remoteConfigFile == null) {
						Tr.warning(tc, "Failure propagating to IHS: " + target
							+ " due to null remote plugin-cfg file path");
					} else {
						uploadToIHSAdmin(remoteAdminHost, remoteAdminPort, useHTTPS, username,
								password, content, remoteConfigFile);
					}
				} else {
					// The repository path is
					// cells/<cell>/nodes/<node>/servers/<server>/plugin-cfg.xml, built from the
					// "cell/node/server" target.
					copyToRepository("cells/" + targetArray[0] + "/nodes/" + targetArray[1]
							+ "/servers/" + targetArray[2] + "/plugin-cfg.xml", content);
				}
			}
		} catch (Exception e) {
			TrUtil.error(e, "Failure propagating to IHS: " + target, this, "propagateToIHS", tc);
		}
		if (tc.isEntryEnabled())
			Tr.exit(tc, "propagateToIHS", new Object[] {
				target
			});
	}

	private void copyToRepository(String fileUri, byte[] content) throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "copyToRepository - " + fileUri);

		String[] elements = fileUri.split("/");
		String cellName = elements[1];
		String[] dmgrNodeServer = DMgrInfo.getDMgrNodeAndServerName(cellName);
		ServerKey serverKey = new ServerKey(cellName, dmgrNodeServer[0], dmgrNodeServer[1]);
		Properties serverProps = ConfigUtils.getServerConnectionProperties(serverKey, "SOAP");
		ConfigRepository configRepository = getRemoteConfigRepository(serverProps);

		Document doc = new Document(fileUri);
		ByteArrayInputStream newAppData = new ByteArrayInputStream(content);
		DocumentContentSource input = new DocumentContentSource(doc,
				newAppData);

		// To be able to read the remote config, we need to use admin
		// credentials to ensure we are authorized to access the config
		SecurityHelper.Subject subject = null;
		try {
			subject = SecurityHelper.pushServerCredentials();
			try {
				// The existing document is deleted before create because create does not
				// overwrite. A missing document is expected the first time and is ignored.
				configRepository.delete(doc);
			} catch (DocumentNotFoundException dnfe) {
				if (tc.isDebugEnabled())
					Tr.debug(tc, "Document " + doc + " not found during delete.");
			}
			configRepository.create(input);
		} finally {
			if (subject != null)
				SecurityHelper.popServerCredentials(subject);
		}
		if (tc.isEntryEnabled())
			Tr.exit(tc, "copyToRepository - " + fileUri);
	}

	// Internal helper method to upload the config to the IHS Admin Server via HTTP request
	private void uploadToIHSAdmin(String remoteIP, int remotePort, boolean useHTTPS,
			String username, String password, byte[] newConfig, String remoteConfigFile)
			throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "uploadToIHSAdmin", new Object[] {
				remoteIP, Integer.valueOf(remotePort), username, remoteConfigFile
			});

		// Write the file via POST of AC protocol
		String protocol = null;
		if (useHTTPS) {
			protocol = "https";
		} else {
			protocol = "http";
		}
		URL url = null;
		url = new URL(protocol, remoteIP, remotePort, "/wasadmin");
		HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
		urlc.setRequestMethod("POST");
		urlc.setDoOutput(true);
		urlc.setRequestProperty("SAILCmd", "WriteFile");
		urlc.setRequestProperty("sailArgs", remoteConfigFile);

		// Encode userid/password and provide in Authorization request header
		String encoded = Base64.encode((username + ":" + password).getBytes());
		urlc.setRequestProperty("Authorization", "Basic " + encoded);

		// Upload the file
		OutputStream os = urlc.getOutputStream();
		os.write(newConfig);
		os.close();

		// Check response - 200=success, 401/403=auth failure, all others are other types of failures
		int responseCode = urlc.getResponseCode();
		// A 401 or 403 response is reported as an authorization failure, and any other non-200
		// code is reported by its number. Neither one throws.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			String msg = "Failed to upload to IHS Admin Server at " + url.toString();
			if ((responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
					|| (responseCode == HttpURLConnection.HTTP_FORBIDDEN)) {
				msg += "; authorization failure";
			} else {
				msg += "; rc=" + responseCode;
			}
			Tr.warning(tc, msg);
		} else {
			// check for a SAIL_Error tag in the return file
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in the response
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setByteStream(urlc.getInputStream());
			org.w3c.dom.Document doc = db.parse(is);

			// Did we get a list of elements back?
			String elementName = "SAIL_Error";
			NodeList nodes = doc.getElementsByTagName(elementName);
			int listSize = nodes.getLength();
			if (listSize < 1)
				Tr.warning(tc, "response did not contain a '" + elementName + "' tag");
			if (listSize > 1)
				Tr.warning(tc, "response contained multiple '" + elementName + "' tags");

			// Decode list of SAIL_Errors - should be at most one element
			Node node = nodes.item(0);
			// A successful upload is shown by a SAIL_Error element whose ID is "AC_OK". Any other
			// ID is logged with its Msg attribute. Without an element only the warning above is
			// logged.
			if (node != null && !"AC_OK".equals(node.getAttributes().getNamedItem("ID").getNodeValue())) {
				String msg = node.getAttributes().getNamedItem("Msg").getNodeValue();
				Tr.warning(tc, "Error uploading to IHS Admin Server at "
					+ url.toString() + ": " + msg);
			}

			if (tc.isDebugEnabled())
				Tr.debug(tc, "upload successful.");
		}
		if (tc.isEntryEnabled())
			Tr.exit(tc, "uploadToIHSAdmin", new Object[] {
				remoteIP, Integer.valueOf(remotePort), username, remoteConfigFile
			});
	}

	/**
	 * These are the settings for one output file, keyed by the text after the first "_" in the
	 * ODCPluginCfg cell properties. They are used only in HA-managed mode or when the scope is
	 * "none".
	 */
	private class GenerationDefinition {
		public Props configAttrs;
		public Props logAttrs;
		public Props clusterAttrs;
		public Props serverAttrs;
		public Props globalProps;
		public Props httpsProps;

		public ArrayList<String> odrList;
		public ArrayList<String> odrClusterList;
		public ArrayList<String> trustedProxyList;

		public String outputPath;
		public String updateScript;
		public String prevFileContents;
		public boolean disabled;
		public boolean includeStoppedOdrs;
		public String odrSessionCookie;

		private String ihsConfigProperties;
		private final RoutingPolicy routingPolicy = new RoutingPolicy();

		public GenerationDefinition() {
			reset();
		}

		public void reset() {
			this.odrList = new ArrayList<String>();
			this.odrClusterList = new ArrayList<String>();
			this.trustedProxyList = new ArrayList<String>();
			this.outputPath = null;
			this.updateScript = null;
			this.prevFileContents = "";
			this.disabled = false;
			this.includeStoppedOdrs = false;
			this.odrSessionCookie = null;
			this.setIhsConfigProperties("");

			this.routingPolicy.clear();
		}

		public void finish() {
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "gendef finish");
			}
			if ((this.odrClusterList.size() == 0) && (this.odrList.size() == 0)) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "add all clusters");
				}
				this.odrClusterList.add("*:*");
			}
		}

		// new file
		public void clearCache() {
			this.prevFileContents = "";
		}

		@Override
		public String toString() {
			return "includeStoppedOdrs: " + this.includeStoppedOdrs
					+ " odrlist: " + this.odrList.toString()
					+ " clusterList: " + this.odrClusterList
					+ " output: " + this.outputPath
					+ " update: " + this.updateScript
					+ " disabled: " + this.disabled
					+ " odrSessionCookie: " + this.odrSessionCookie;
		}

		public void setIhsConfigProperties(String props) {
			if (tc.isEntryEnabled())
				Tr.entry(tc, "setIhsConfigProperties", props);
			// All six property groups are rebuilt from the same override string. A name that
			// appears in several groups, such as Name in the log group, is applied to each group
			// that lists it.
			configAttrs = new Props(CONFIG_ATTRS, props);
			logAttrs = new Props(LOG_ATTRS, props);
			clusterAttrs = new Props(CLUSTER_ATTRS, props);
			serverAttrs = new Props(SERVER_ATTRS, props);
			globalProps = new Props(GLOBAL_PROPS, props);
			httpsProps = new Props(HTTPS_PROPS, props);

			if (tc.isEntryEnabled())
				Tr.exit(tc, "setIhsConfigProperties");
		}

		public RoutingPolicy getRoutingPolicy() {
			return routingPolicy;
		}

		public void addRoutingPolicy(String description) {
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "addRoutingPolicy: desc=" + description);
			}
			this.routingPolicy.addPolicy(description);
		}
	}

	/**
	 * Returns the time of the last generation attempt, as the number of milliseconds since January 1, 1970 GMT.
	 * 
	 * @return the time of the last generation attempt.
	 */
	public long getLastGenTime() {
		return this.lastGenTime;
	}

	private RoutingPolicyAction getRoutingPolicyAction(ODCNode webModule, GenerationDefinition gd)
			throws Exception {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "getRoutingPolicyAction - webModule=" + webModule);

		// Special case here for WAS generic applications:  Do not route requests
		// for the default workclass's default rule (an explicit 404 page).
		if (webModule.getName().matches("Default_.*_WC")) {
			ODCNode app = webModule.getParent(odc.application);

			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "application=" + app);
			}

			if (app.getName().endsWith("/GenericApplication")) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "processing a generic application");
				}

				ODCNode[] workClasses = app.getChildren(odc.webRouteWorkClass);
				for (int j = 0; j < workClasses.length; j++) {
					if (isDefaultWorkClass(workClasses[j].getName())) {
						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "is the default workclass");
						}

						// found the default work class. 
						// Now see if we have only one rule and it equal "default".
						ODCNode[] rules = workClasses[j].getChildren(odc.rule);
						if (rules.length != 1) {
							// more than the single default rule, so not the special case
							continue;
						}

						if (tc.isDebugEnabled()) {
							Tr.debug(tc, "only has one rule");
						}

						if (rules[0].getName().equals("default")) {
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "is the default rule");
							}

							// Found the only rule in the default workclass with rule = "default".
							// Now check to see if it is the special case.
							if (((String) rules[0].getProperty(odc.ruleAction)).equals("reject:404")) {
								// This is a generic app that only contains the default work class with a simple
								// default rule that returns a 404 page for all requests.  No uri groups or routes
								// will be written for this webModule node.
								if (tc.isEntryEnabled())
									Tr.exit(tc, "getRoutingPolicyAction - ignoring default 404 route for generic application");
								return RoutingPolicyAction.DoNotRoute; // no route
							}
						}
					}
				}
			}
		}

		Boolean routingEnabled;
		// An explicit routingEnabled=false always prevents routing, whatever the policy. A missing
		// value falls through to the policy.
		if ((routingEnabled = (Boolean)webModule.getProperty(this.odc.webModuleRoutingEnabled)) != null) {
			if (!routingEnabled.booleanValue()) {
				if (tc.isEntryEnabled())
					Tr.exit(tc, "getRoutingPolicyAction - routing to this web module is disabled.");
				return RoutingPolicyAction.DoNotRoute; // no route
			}
		}

		// A definition uses its own policy only. The cell-level and system-property policies apply
		// only to the default generation.
		RoutingPolicy policy = this.routingPolicy;
		if (gd != null) {
			policy = gd.getRoutingPolicy();
		}

		return policy.getAction(webModule);
	}

	private class RoutingPolicy {
		private final List<Element> elements = new ArrayList<Element>();

		public RoutingPolicy() {
			// nothing to do
		}

		public RoutingPolicyAction getAction(ODCNode webModule) throws Exception {
			if (tc.isEntryEnabled()) {
				Tr.entry(tc, "getAction - (hc=" + this.hashCode()
						+ ", webModule=" + webModule.getPath());
			}

			RoutingPolicyAction action = RoutingPolicyAction.RouteThruAllOdrs;

			for (int i = 0; i < this.elements.size(); i++) {
				Element ele = this.elements.get(i);
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "testing element wm: " + ele);
				}

				if (ele.match(webModule)) {
					if (tc.isEntryEnabled())
						Tr.exit(tc, "getAction - match element " + ele
								+ "; action is " + ele.action);
					return ele.action;
				}

				// Once any element has been tested and failed, the fallback changes from routing
				// through all ODRs to not routing at all. An empty policy therefore routes every
				// module through all ODRs. A non-empty policy routes only the modules that some
				// element matches.
				action = RoutingPolicyAction.DoNotRoute;
			}

			if (tc.isEntryEnabled())
				Tr.exit(tc, "getAction - no element match; " + action);
			return action;
		}

		public void addPolicy(String description) {
			if (description == null) {
				return;
			}

			// "virtualHost:*/default_host=none,nodeGroup:dmgrCell01/gmt_host=none,virtualHost:*/admin_host=ODR",
			String[] elementDescs = description.trim().split(",");
			for (int i = 0; i < elementDescs.length; i++) {
				Element ele = new Element(elementDescs[i]);
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "addPolicy element (hc=" + this.hashCode() + "), ele=" + ele);
				}
				this.elements.add(ele);
			}
		}

		public void clear() {
			this.elements.clear();
		}

		private class Element {
			public final String desc;
			public final Matcher matcher;
			public final RoutingPolicyAction action;

			// [<matcherType>:]<matcherPattern>[=none | =direct | =ODR[=[<cell>/]<cluster>]]
			// none == RoutingPolicyAction.DoNotRoute
			// direct == RoutingPolicyAction.RouteAroundOdr
			// ODR with a cluster == RoutingPolicyAction(ODR cluster path)
			// ODR alone or no value == RoutingPolicyAction.RouteThruAllOdrs
			//
			// matcherPattern is either:
			// (1)  dmgrCell01
			// OR
			// (2)  dmgrCell01/gmtApp or 
			// (3)  dmgrCell01/gmtApp/1.0 or
			// (4)  dmgrCell01/gmtApp/1.0/webModuleA
			public Element(String description) {
				this.desc = description.trim();
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "new Element: desc=" + description);
				}

				// Example: "cluster:c1/app=ODR=odrCell/odrs" gives type cluster, pattern "c1/app",
				// and the action of routing through "/cell/odrCell/cluster/odrs". "ODR=odrs" alone
				// uses this process's cell.
				String[] elements = description.split("=");
				String matcherType = "webModule";
				String matcherPattern = null;

				String s[] = elements[0].split(":");
				if (s.length > 1) {
					matcherType = s[0];
					matcherPattern = s[1];
				} else {
					// Without a "type:" prefix, the pattern is matched as a web module.
					matcherPattern = s[0];
				}

				if (matcherType.equalsIgnoreCase("webModule")) {
					this.matcher = new WebModuleMatcher(matcherPattern);
				} else if (matcherType.equalsIgnoreCase("cluster")) {
					this.matcher = new ClusterMatcher(matcherPattern);
				} else if (matcherType.equalsIgnoreCase("nodeGroup")) {
					this.matcher = new NodeGroupMatcher(matcherPattern);
				} else if (matcherType.equalsIgnoreCase("virtualHost")) {
					this.matcher = new VHostMatcher(matcherPattern);
				} else {
					throw new IllegalArgumentException("invalid matcher type: '" + matcherType
							+ "'; expecting one of 'virtualHost', 'webModule', 'cluster', or 'nodeGroup'");
				}

				if (elements.length > 1) {
					if (elements[1].equalsIgnoreCase("ODR")) {
						// only ODR, use all of them
						if (elements.length > 2) {
							String[] t1 = elements[2].trim().split("/");
							if (t1.length > 2) {
								throw new IllegalArgumentException("expecting '[odrCellName/]odrClusterName' but found '" + elements[2] + "'");
							}

							StringBuilder sb = new StringBuilder();
							if (t1.length > 1) {
								// <cell>/<cluster>
								sb.append("/cell/").append(t1[0]).append("/cluster/").append(t1[1]);
							} else {
								// <cluster>
								sb.append("/cell/").append(myCellName).append("/cluster/").append(t1[0]);
							}

							this.action = new RoutingPolicyAction(sb.toString());
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "new ODR routing policy action: " + this.action);
							}
						} else {
							this.action = RoutingPolicyAction.RouteThruAllOdrs;
						}
					} else if (elements[1].equalsIgnoreCase("direct")) {
						this.action = RoutingPolicyAction.RouteAroundOdr;
					} else if (elements[1].equalsIgnoreCase("none")) {
						this.action = RoutingPolicyAction.DoNotRoute;
					} else {
						throw new IllegalArgumentException("expecting value of 'ODR', 'direct', or 'none' but found '" + elements[1] + "'");
					}
				} else {
					this.action = RoutingPolicyAction.RouteThruAllOdrs;
				}
			}

			public boolean match(ODCNode webModule) throws Exception {
				return this.matcher.match(webModule);
			}

			@Override
			public String toString() {
				return desc;
			}
		}

		private class WebModuleMatcher extends Matcher {
			private final String cell, app, edition, webModule;

			public WebModuleMatcher(String description) {
				super(description);
				String[] pattern = description.split("/");
				if (pattern.length > 4) {
					throw new IllegalArgumentException("expecting '<cell>[/<app>[/<edition>[/<webModule>]]]' but found '" + description + "'");
				}

				this.cell = getPattern(pattern, 0);
				this.app = getPattern(pattern, 1);
				this.edition = getPattern(pattern, 2);
				this.webModule = getPattern(pattern, 3);
			}

			@Override
			public boolean match(ODCNode wmNode) throws Exception {
				if (tc.isEntryEnabled()) {
					Tr.entry(tc, "match wmNode=" + wmNode + ", desc=" + desc);
				}

				ODCNode app = wmNode.getParent();
				ODCNode cell = app.getParent();

				if (!patternMatch(this.cell, cell.getName())) {
					if (tc.isEntryEnabled()) {
						Tr.exit(tc, "cell mismatch");
					}
					return false;
				}

				if (!patternMatch(this.app, (String) app.getProperty(odc.appRoot))) {
					if (tc.isEntryEnabled()) {
						Tr.exit(tc, "app mismatch");
					}
					return false;
				}

				if (!patternMatch(this.edition, (String) app.getProperty(odc.appEdition))) {
					if (tc.isEntryEnabled()) {
						Tr.exit(tc, "appedition mismatch");
					}
					return false;
				}

				if (!patternMatch(this.webModule, wmNode.getName())) {
					if (tc.isEntryEnabled()) {
						Tr.exit(tc, "webModule mismatch");
					}
					return false;
				}

				if (tc.isEntryEnabled()) {
					Tr.exit(tc, "match wmNode=" + wmNode);
				}
				return true;
			}
		}

		private class VHostMatcher extends Matcher {
			private final String cell, vhost;

			public VHostMatcher(String description) {
				super(description);
				String[] pattern = description.split("/");
				if (pattern.length > 2) {
					throw new IllegalArgumentException("expecting '<cell>[/<virtualHost>]' but found '" + description + "'");
				}

				this.cell = getPattern(pattern, 0);
				this.vhost = getPattern(pattern, 1);
			}

			@Override
			public boolean match(ODCNode wmNode) throws Exception {
				if (tc.isEntryEnabled()) {
					Tr.entry(tc, "vhost match wmNode=" + wmNode);
				}

				ODCNode vhg = wmNode.getParent();
				ODCNode cell = vhg.getParent();

				if (!patternMatch(this.cell, cell.getName())) {
					if (tc.isEntryEnabled()) {
						Tr.exit(tc, "cell mismatch");
					}
					return false;
				}

				ODCNode vhgNode = wmNode.getNode(odc.vhostGroup);
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "vhgNode=" + vhgNode);
				}

				// A web module without a virtual host group never matches a virtual host element.
				if ((vhgNode != null) && patternMatch(this.vhost, vhgNode.getName())) {
					if (tc.isEntryEnabled()) {
						Tr.exit(tc, "vhost match with " + vhgNode.getPath());
					}
					return true;
				}

				if (tc.isEntryEnabled()) {
					Tr.exit(tc, "vhost mismatch " + wmNode);
				}
				return false;
			}
		}

		private class ClusterMatcher extends Matcher {
			private final String cell, cluster;

			public ClusterMatcher(String description) {
				super(description);
				String[] pattern = description.split("/");
				if (pattern.length > 2) {
					throw new IllegalArgumentException("expecting '<cell>[/<nodeGroup>]' but found '" + description + "'");
				}

				this.cell = getPattern(pattern, 0);
				this.cluster = getPattern(pattern, 1);
			}

			@Override
			public boolean match(ODCNode wmNode) throws Exception {
				if (tc.isEntryEnabled()) {
					Tr.entry(tc, "nodeGroup match wmNode=" + wmNode);
				}

				ODCNode vhg = wmNode.getParent();
				ODCNode cell = vhg.getParent();

				if (!patternMatch(this.cell, cell.getName())) {
					if (tc.isEntryEnabled()) {
						Tr.exit(tc, "cell mismatch");
					}
					return false;
				}

				Set<String> nnames = getClusterNames(wmNode);
				Iterator<String> i = nnames.iterator();
				while (i.hasNext()) {
					String n = i.next();
					if (patternMatch(this.cluster, n)) {
						if (tc.isEntryEnabled()) {
							Tr.exit(tc, "cluster match with " + n);
						}
						return true;
					}
				}

				if (tc.isEntryEnabled()) {
					Tr.exit(tc, "nodeGroup mismatch " + wmNode);
				}
				return false;
			}

			private Set<String> getClusterNames(ODCNode wmNode) throws Exception {
				if (tc.isEntryEnabled()) {
					Tr.entry(tc, "getClusterNames wmNode=" + wmNode);
				}

				Set<String> names = new HashSet<String>();
				ODCNode[] clusters = wmNode.getNodes(odc.cluster);
				for (int i=0; i<clusters.length; i++) {
					ODCNode cluster = clusters[i];
					names.add(cluster.getName());
				}

				if (tc.isEntryEnabled()) {
					Tr.exit(tc, "getClusterNames names=" + names);
				}
				return names;
			}
		}

		private class NodeGroupMatcher extends Matcher {
			private final String cell, nodeGroup;

			public NodeGroupMatcher(String description) {
				super(description);
				String[] pattern = description.split("/");
				if (pattern.length > 2) {
					throw new IllegalArgumentException("expecting '<cell>[/<nodeGroup>]' but found '" + description + "'");
				}

				this.cell = getPattern(pattern, 0);
				this.nodeGroup = getPattern(pattern, 1);
			}

			@Override
			public boolean match(ODCNode wmNode) throws Exception {
				if (tc.isEntryEnabled()) {
					Tr.entry(tc, "nodeGroup match wmNode=" + wmNode);
				}

				ODCNode vhg = wmNode.getParent();
				ODCNode cell = vhg.getParent();

				if (!patternMatch(this.cell, cell.getName())) {
					if (tc.isEntryEnabled()) {
						Tr.exit(tc, "cell mismatch");
					}
					return false;
				}

				Set<String> nnames = getNodeGroupNames(wmNode);
				Iterator<String> i = nnames.iterator();
				while (i.hasNext()) {
					String n = i.next();
					if (patternMatch(this.nodeGroup, n)) {
						if (tc.isEntryEnabled()) {
							Tr.exit(tc, "nodeGroup match with " + n);
						}
						return true;
					}
				}

				if (tc.isEntryEnabled()) {
					Tr.exit(tc, "nodeGroup mismatch " + wmNode);
				}
				return false;
			}

			private Set<String> getNodeGroupNames(ODCNode wmNode) throws Exception {
				if (tc.isEntryEnabled()) {
					Tr.entry(tc, "getNodeGroupNames wmNode=" + wmNode);
				}

				Set<String> nnames = new HashSet<String>();
				ODCNode[] clusters = wmNode.getNodes(odc.cluster);
				for (int j = 0; j < clusters.length; j++) {
					ODCNode cluster = clusters[j];
					ODCNode[] members = cluster.getNodes(odc.server);
					for (int k = 0; k < members.length; k++) {
						ODCNode member = members[k];
						// Node groups come from the nodes that host the members of the module's
						// clusters. A module with no clustered members matches no node group
						// pattern.
						ODCNode[] ng = member.getParent().getNodes(odc.nodeGroup);
						for (int l = 0; l < ng.length; l++) {
							nnames.add(ng[l].getName());
						}
					}
				}

				if (tc.isEntryEnabled()) {
					Tr.exit(tc, "getNodeGroupNames names=" + nnames);
				}
				return nnames;
			}
		}

		private abstract class Matcher {
			public final String desc;

			public Matcher(String description) {
				desc = description.trim();
			}

			public abstract boolean match(ODCNode wmNode) throws Exception;

			protected boolean patternMatch(String pattern, String actual) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "patternMatch pattern=" + pattern + ", name=" + actual);
				}

				if (pattern == null) {
					return true;
				}

				// Apart from a null pattern, matching is exact and case-sensitive. A "*" segment
				// is turned into null by getPattern, and "*" inside a segment has no special
				// meaning.
				return pattern.equals(actual);
			}

			protected String getPattern(String[] pattern, int i) {
				if (i < pattern.length) {
					if (pattern[i].equals("*")) {
						return null;
					}
					return pattern[i];
				}
				return null;
			}

			@Override
			public String toString() {
				return desc;
			}
		}
	}

	private static class RoutingPolicyAction {
		public static final RoutingPolicyAction DoNotRoute = new RoutingPolicyAction(0);
		public static final RoutingPolicyAction RouteAroundOdr = new RoutingPolicyAction(1);
		/**
		 * This action routes through every ODR that passes the filters. Its cluster name is the
		 * ALL_ODRS_CLUSTER value, which addOdrCluster recognises.
		 */
		public static final RoutingPolicyAction RouteThruAllOdrs = new RoutingPolicyAction(ALL_ODRS_CLUSTER);

		private final int type;
		private final String odrClusterName;

		public RoutingPolicyAction(int type) {
			this.type = type;
			this.odrClusterName = null;
		}

		public RoutingPolicyAction(String odrClusterName) {
			// Type 2 always means routing through an ODR cluster. 0 means no route and 1 means
			// routing directly to application servers.
			this.type = 2; // route thru ODR
			this.odrClusterName = odrClusterName;
		}

		public boolean doNotRoute() {
			return (this.type == 0);
		}

		public boolean routeAroundOdr() {
			return (this.type == 1);
		}

		public boolean routeThruODR() {
			return (this.type == 2);
		}

		public String getOdrClusterName() {
			return odrClusterName;
		}

		@Override
		public String toString() {
			return "RoutingPolicyAction: type=" + type + ", odrClusterName=" + odrClusterName;
		}
	}

	public void setNotificationCommand(String notificationCmd) {
		this.notificationCmd = notificationCmd;
	}

	/**
	 * Names must carry the ODCPluginCfg prefix, for example "ODCPluginCfgOutputPath_web1". The key
	 * after the first "_" selects the definition. Definitions are re-read first and written even
	 * if unchanged.
	 */
	public String forceGeneration(String names) {
		if (tc.isEntryEnabled())
			Tr.entry(tc, "forceGeneration: " + names);

		StringBuffer sb = new StringBuffer();
		// The lock order is tree, then definitions, the same as in the event handlers, so forced
		// and event-driven generations cannot deadlock.
		synchronized (this.targetTree) {
			synchronized (this.generationDefinitions) {
				try {
					readGenerationDefinitions();
				} catch (Exception e) {
					if (tc.isDebugEnabled()) {
						Tr.debug(tc, "failed to read plugin-cfg generation definitions: " + e.getMessage());
						e.printStackTrace(System.out);
					}
					return "Failed to read plugin-cfg generation definitions: " + e.getMessage();
				}
				String requested[] = names.trim().split(",");
				for (int x = 0; x < requested.length; x++) {
					String name = requested[x].trim();
					sb.append("Processing generation definition: " + name + "\n");

					if (name.startsWith(ODCPLUGINCFG_PREFIX)) {
						String defName = name.substring(name.indexOf("_") + 1);
						GenerationDefinition gd = this.generationDefinitions.get(defName);

						if (gd != null) {
							sb.append(generatePluginCfg(gd, true) + "\n\n"); // force
						} else {
							if (tc.isDebugEnabled()) {
								Tr.debug(tc, "generation definition not found: " + defName);
							}
							sb.append("Unable to locate the generation definition\n\n");
						}
					} else {
						sb.append("Input argument does not start with proper prefix of " + ODCPLUGINCFG_PREFIX + "\n\n");
					}
				}
			}
		}
		if (tc.isEntryEnabled())
			Tr.exit(tc, "forceGeneration");

		return sb.toString();
	}

	private class DelayGenerationTask extends TimerTask {
		public DelayGenerationTask() {
			// no init needed
		}

		@Override
		public void run() {
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "DelayGenerationTask.run()");
			}

			synchronized (targetTree) {
				// genTask is cleared under the tree lock before handleEvent runs. Without this,
				// handleEvent would see the pending task and do nothing. It can schedule a new
				// task only if genDelay still has not elapsed.
				genTask = null;
				handleEvent(null);
			}
		}
	}

	/**
	 * An ordered list of name and value pairs written either as XML attributes or as Property
	 * elements. Pairs with empty values are never stored.
	 */
	private class Props {
		private final NameValuePair[] nvPairs;

		public Props(String prefix, String[][] defaults) {
			if (tc.isEntryEnabled()) {
				Tr.entry(tc, "Props", prefix);
			}

			List props = new ArrayList();
			for (int i = 0; i < defaults.length; i++) {
				String name = defaults[i][0];
				String value = defaults[i][1];

				// A system property named prefix+name overrides each default. For example,
				// com.ibm.ws.odr.plugincfg.config.RefreshInterval=30 replaces 60. An empty result
				// drops the attribute completely.
				value = System.getProperty(prefix + name, value);
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, name + "=" + value);
				}
				if (value.length() != 0) {
					props.add(new NameValuePair(name, value));
				}
			}
			nvPairs = (NameValuePair[]) props.toArray(new NameValuePair[0]);

			if (tc.isEntryEnabled()) {
				Tr.exit(tc, "Props");
			}
		}

		/**
		 * Definition-level properties start from the built-in defaults and do not read the
		 * com.ibm.ws.odr.plugincfg.* system properties that the default generation uses.
		 */
		public Props(String[][] defaults, String overrides) {
			if (tc.isEntryEnabled()) {
				Tr.entry(tc, "Props", new Object[] { overrides });
			}

			// parse the ihsConfigProperty string to break out name/value pairs
			String overrideArray[] = overrides.split(",");
			HashMap<String, String> configOverrides = new HashMap<String, String>();
			for (int i = 0; i < overrideArray.length; i++) {
				// Overrides are given as "name=value" pairs separated by commas, for example
				// "RefreshInterval=30,LogLevel=Trace". Entries without exactly one "=" are
				// ignored, and later duplicates replace earlier ones.
				String nv[] = overrideArray[i].split("=");
				if (nv.length == 2)
					configOverrides.put(nv[0], nv[1]);
			}

			List props = new ArrayList();
			for (int i = 0; i < defaults.length; i++) {
				String name = defaults[i][0];
				String value = configOverrides.get(name);

				// If no value override in gendef then check if the default is set.
				// Ingnore an empty default value
				if ((value == null) && (value = defaults[i][1]).length() == 0) {
					if (tc.isDebugEnabled()) {
						Tr.debug(tc, "ignoring prop with empty default value: " + name + "=" + value);
					}
				} else {
					if (tc.isDebugEnabled()) {
						Tr.debug(tc, name + "=" + value);
					}
					props.add(new NameValuePair(name, value));
				}
			}
			nvPairs = (NameValuePair[]) props.toArray(new NameValuePair[0]);

			if (tc.isEntryEnabled()) {
				Tr.exit(tc, "Props");
			}
		}

		public void addAttrs(StringBuffer sb) {
			for (int i = 0; i < nvPairs.length; i++) {
				String name = nvPairs[i].name;
				String value = nvPairs[i].value;
				sb.append(" ").append(name).append("=\"").append(value).append("\"");
			}
		}

		public void addProps(String prefix, StringBuffer sb) {
			for (int i = 0; i < nvPairs.length; i++) {
				String name = nvPairs[i].name;
				String value = nvPairs[i].value;
				sb.append(prefix).append("<Property Name=\"").append(name).append(
						"\" Value=\"").append(value).append("\"/>").append(NL);
			}
		}
	}

	private class NameValuePair {
		public final String name;
		public final String value;

		public NameValuePair(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
