package com.ibm.ws.odc.nd.cell;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.ws.runtime.service.RepositoryFactory;
import com.ibm.wsspi.odc.ODCHelper;
import java.io.File;
import java.io.FileFilter;

/**
 * Base of the TreeBuilder. Holds who this process is (cell, node, server, process kind), where its
 * configuration lives, and opens the configuration repository at cell, node or server scope.
 * The TreeBuilder is the shared instance; processes that only need configuration access get a
 * plain helper from getInstance.
 */
public class TreeBuilderHelper {

    private static final TraceComponent tc = TrUtil.register(TreeBuilderHelper.class);

    /** system property naming the configuration root folder, as the repository uses it */
    public static final String CONFIG_ROOT_PROPERTY = "was.repository.root";

    /**
     * Read and written only under the class lock: getInstance is static synchronized, and the
     * constructor locks the same class object.
     */
    private static TreeBuilderHelper instance = null;

    /** accepts only directories, for listing clusters, nodes, servers and applications */
    protected static final FileFilter directoryFilter = new FileFilter() {
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };

    protected final ODCHelper odc = ODCHelper.getInstance();

    public final String myCellName;
    public final String myNodeName;
    public final String myServerName;

    public final boolean inDMgr;
    public final boolean inNodeAgent;
    public final boolean inAppServer;

    /**
     * True when this process hosts the cell's configuration: the deployment manager, or a stand-alone
     * server that no deployment manager manages.
     */
    public final boolean ownsConfig;

    /** absolute path of the configuration root folder; null when the property is not set */
    public final String configRoot;

    /** repository-relative prefix of application documents, "cells/<cell>/applications/" */
    protected final String applicationsDir;

    /**
     * Reads the process identity and becomes the shared instance, replacing any earlier one, so the
     * TreeBuilder constructed by the ODC manager is the one everybody sees.
     */
    public TreeBuilderHelper() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "constructor");

        myCellName = Util.getMyCellName();
        myNodeName = Util.getMyNodeName();
        myServerName = Util.getMyServerName();

        inDMgr = Util.isDmgr();
        inNodeAgent = Util.isNodeAgent();
        inAppServer = Util.isApplicationServer();
        // A node agent or a managed application server does not own the configuration.
        ownsConfig = inDMgr || Util.isStandAlone();

        // May be null. getDir then throws, and getRepository passes the null on.
        configRoot = System.getProperty(CONFIG_ROOT_PROPERTY);
        // This path is relative to the repository root and always uses '/'.
        applicationsDir = "cells/" + myCellName + "/applications/";

        synchronized (TreeBuilderHelper.class) {
            // The last helper constructed wins. Callers that kept an earlier plain helper go on
            // using it.
            instance = this;
        }

        if (tc.isDebugEnabled())
            Tr.debug(tc, "cell=" + myCellName + ", node=" + myNodeName + ", server=" + myServerName
                         + ", dmgr=" + inDMgr + ", nodeagent=" + inNodeAgent + ", appserver=" + inAppServer
                         + ", ownsConfig=" + ownsConfig + ", configRoot=" + configRoot);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "constructor");
    }

    /**
     * Returns the TreeBuilder when one has been constructed. Before that a plain helper is created,
     * which the TreeBuilder replaces when it is constructed.
     */
    public static synchronized TreeBuilderHelper getInstance() {
        if (instance == null)
            new TreeBuilderHelper();
        return instance;
    }

    /**
     * The root of this process's installation (its profile), taken from user.install.root, or
     * was.install.root when the process runs without a profile. Null when neither is set.
     */
    public String getInstallRoot() {
        // user.install.root is tried first; was.install.root is read only as the fallback.
        return System.getProperty("user.install.root", System.getProperty("was.install.root"));
    }

    /**
     * Opens the configuration repository at the scope given: cell alone, cell and node, or cell,
     * node and server. A new repository is returned each time, because callers point its
     * application level at an EAR of their own.
     */
    public Repository getRepository(String cellName, String nodeName, String serverName) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getRepository", new Object[] { cellName, nodeName, serverName });

        Repository repository = RepositoryFactory.createRepository(configRoot, cellName, nodeName, serverName);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getRepository", repository);
        return repository;
    }

    /**
     * The folder of a cell, of a node in it, or of a server on that node. Example: ("c1", "n1", null)
     * gives "<configRoot>/cells/c1/nodes/n1".
     */
    public String getDir(String cellName, String nodeName, String serverName) {
        // Fails here rather than building a path that starts with "null".
        if (configRoot == null)
            throw new IllegalStateException(CONFIG_ROOT_PROPERTY + " not set");
        String dir = joinDir(joinDir(configRoot, "cells"), cellName);
        // A server name without a node name is ignored, giving the cell folder.
        if (nodeName != null) {
            dir = joinDir(joinDir(dir, "nodes"), nodeName);
            if (serverName != null)
                dir = joinDir(joinDir(dir, "servers"), serverName);
        }
        return dir;
    }

    /** Appends name to dir with one separator between them, whether or not dir ends with one. */
    public String joinDir(String dir, String name) {
        // "/" is accepted as well as the platform separator. Example: ("/was/config/", "cells")
        // gives "/was/config/cells", while on Windows ("C:\config", "cells") gives
        // "C:\config\cells".
        if (dir.endsWith(File.separator) || dir.endsWith("/"))
            return dir + name;
        return dir + File.separator + name;
    }
}
