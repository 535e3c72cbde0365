package com.ibm.ws.odc.nd;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.wsspi.odc.ODCEvent;
import com.ibm.wsspi.odc.ODCEventSetProperty;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;

/**
 * Clears what a stopped server leaves behind in the tree. When another process's server is set
 * to STOPPED, its server applications are removed and its links to the web and EJB modules it ran
 * are dropped, so nothing routes to them while it is down; it puts them back when it starts again.
 * The clean-up is a transaction of its own that is not sent to the group: every member that hears
 * of the stop does it in its own tree.
 */
public class ServerStoppedListener implements ODCListener {

    private static final TraceComponent tc = TrUtil.register(ServerStoppedListener.class);

    private final ODCHelper odc = ODCHelper.getInstance();

    /** Only changes of a server's state. */
    public ODCEventType[] interestEventTypes() {
        return new ODCEventType[] { odc.serverState };
    }

    public void handleEvent(ODCEvent event) throws Exception {
        // The cast relies on events for serverState, the only type asked for, being set-property
        // events.
        ODCNode server = ((ODCEventSetProperty) event).getNode();
        // The process's own server is skipped, and so is a node no longer in a tree, which has
        // nothing to clear.
        if (!"STOPPED".equals(server.getProperty(odc.serverState)) || server.getTree() == null || server.isOnMyServer())
            return;
        ODCNode[] applications = server.getChildren(odc.serverApplication);
        ODCNode[] webModules = server.getChildren(odc.webModule);
        ODCNode[] ejbModules = server.getChildren(odc.ejbModule);
        // The children are read before the tree is locked. A server with none returns without a
        // transaction or trace.
        if (applications.length + webModules.length + ejbModules.length == 0)
            return;
        if (tc.isEntryEnabled())
            Tr.entry(tc, "handleEvent", server);

        ODCTreeImpl tree = (ODCTreeImpl) server.getTree();
        // The tree's lock keeps the begin, the removals and the commit together.
        synchronized (tree) {
            tree.beginTransaction("server stopped: " + server.getPath(), false);
            try {
                for (int i = 0; i < applications.length; i++)
                    applications[i].remove();
                for (int i = 0; i < webModules.length; i++)
                    server.removeChild(webModules[i]);
                for (int i = 0; i < ejbModules.length; i++)
                    server.removeChild(ejbModules[i]);
                tree.commitTransaction();
            } catch (Throwable t) {
                TrUtil.warning(t, this, "handleEvent", tc);
                tree.rollbackTransaction();
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "handleEvent", applications.length + " applications, " + (webModules.length + ejbModules.length) + " modules");
    }
}
