package com.ibm.ws.odc.nd;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.cell.TreeBuilder;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.ws.odc.nd.util.Util;
import com.ibm.wsspi.odc.ODCComponent;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCManager;
import com.ibm.wsspi.odc.ODCNodeType;
import java.util.LinkedList;

/**
 * The ODC service of a process. start creates the target tree, makes it the TargetTree, then
 * creates and starts the TreeBuilder, which builds the tree and keeps it current, and the plugin
 * configuration generator of a deployment manager (from the cell's ODCPluginCfg custom properties)
 * or of an ODR (from its proxy settings). stop stops them in reverse order.
 */
public class ODCManagerImpl implements ODCManager, ODCComponent {

    private static final TraceComponent tc = TrUtil.register(ODCManagerImpl.class);

    private final ODCHelper h = ODCHelper.getInstance();

    // the started components, the last started first
    private final LinkedList started = new LinkedList();

    public ODCNodeType getNodeType(String name) {
        return h.getNodeType(name);
    }

    /**
     * Synchronized with stop, so a start and a stop never interleave.
     */
    public synchronized void start() throws Exception {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "start");
        // Set first: the generator below is given TargetTree.getTree(), which throws while no tree
        // is set.
        TargetTree.setTree(new ODCTreeImpl(this, TargetTree.NAME, h.target));
        start(new TreeBuilder());
        // Only a deployment manager or an ODR gets a generator; the flag tells it which of the two
        // configurations to use.
        if (Util.isDmgr() || Util.isODR()) {
            start(new ODCPluginCfgGenerator(TargetTree.getTree(), Util.isDmgr()));
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "start");
    }

    private void start(ODCComponent component) throws Exception {
        component.start();
        // Recorded only after start returns, so a component whose start threw is not stopped.
        // addFirst makes stop run in reverse start order.
        started.addFirst(component);
    }

    public synchronized void stop() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "stop");
        while (!started.isEmpty()) {
            ODCComponent component = (ODCComponent) started.removeFirst();
            // An exception from one component is logged, and the remaining components are still
            // stopped.
            try {
                component.stop();
            } catch (Exception e) {
                TrUtil.warning(e, this, "stop", tc);
            }
        }
        // Cleared only after every component has stopped, so TargetTree.getTree still works while
        // they stop.
        TargetTree.setTree(null);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "stop");
    }
}
