package com.ibm.ws.odc.nd;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;

import java.io.File;

/**
 * ODC helpers for the trees of a server process.
 */
public class ODCUtil {

    private static final TraceComponent tc = TrUtil.register(ODCUtil.class);

    /**
     * Takes a built tree into the process's care: gives it its backing file, the per-server file
     * named after the tree (for the target tree ".../installedFilters/wlm/&lt;server&gt;/target.xml"
     * below server.root). With the tree's Save or Debug trace on, the tree writes itself there now
     * and after every commit, so its state can be read off disk. Where the process has no
     * per-server files (server.root unset, or a z/OS servant), the tree keeps no file.
     */
    public static void manageTree(ODCTreeImpl tree) throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "manageTree", tree);
        File file = Util.getPerServerFile(tree.getName());
        // A null file leaves setFile uncalled, so a file the tree already has stays in place.
        if (file != null)
            tree.setFile(file);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "manageTree", file);
    }
}
