package com.ibm.ws.odc.nd;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.wsspi.odc.ODCEvent;
import com.ibm.wsspi.odc.ODCEventSetProperty;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCTransactionListener;

/**
 * Logs the changes of the tree. Every change of a server's state is written to the log, as the
 * record of which servers of the cell came and went; with this class's trace on, every committed
 * transaction is written to the trace with all its events.
 */
public class EventLogListener implements ODCTransactionListener {

    private static final TraceComponent tc = TrUtil.register(EventLogListener.class);

    private final ODCHelper odc = ODCHelper.getInstance();

    /** All of them; a transaction listener gets every event of a commit anyway. */
    public ODCEventType[] interestEventTypes() {
        return null;
    }

    public void handleEvents(ODCEvent[] events) throws Exception {
        // The length check keeps an empty delivery from writing a trace line.
        if (tc.isDebugEnabled() && events.length > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(events.length).append(" events");
            for (int i = 0; i < events.length; i++)
                buffer.append("\n  (").append(i + 1).append(") ").append(events[i]);
            Tr.debug(tc, buffer.toString());
        }
        for (int i = 0; i < events.length; i++) {
            // Compared by identity with the descriptor ODCHelper holds; a set-property event's
            // type is its descriptor, which also makes the cast below hold.
            if (events[i].getEventType() == odc.serverState) {
                ODCEventSetProperty change = (ODCEventSetProperty) events[i];
                Tr.info(tc, "ODC: server " + change.getNode().getPath() + " is " + change.getNewValue() + " (" + transactionOf(change) + ")");
            }
        }
    }

    public void handleEvent(ODCEvent event) throws Exception {
        // A single event is logged the same way as a batch of one.
        handleEvents(new ODCEvent[] { event });
    }

    /** The transaction being delivered, as "local - name" or "remote - name". */
    private static String transactionOf(ODCEventSetProperty change) {
        ODCTreeImpl tree = (ODCTreeImpl) change.getNode().getTree();
        // A node removed from the tree has a null tree, so its line says "removed node" instead of
        // naming the transaction.
        return (tree == null) ? "removed node" : tree.getNotifyTransactionName();
    }
}
