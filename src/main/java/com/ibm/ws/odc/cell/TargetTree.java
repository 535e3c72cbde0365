package com.ibm.ws.odc.cell;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.odc.nd.util.TrUtil;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCTree;

/**
 * Holds this process's target tree, the ODC tree of where requests can go, and the nodes of the
 * tree that stand for this process: its cell, node and server, and the proxy container of a
 * proxy server. The TreeBuilder sets those nodes as it builds the tree. A rollback that removes
 * and puts back a node makes a new node object, so the getters look the node up again by path
 * when the one they hold has left the tree.
 */
public class TargetTree {

    private static final TraceComponent tc = TrUtil.register(TargetTree.class);

    /** The name of the target tree; its ODC group is "odc.target". */
    public static final String NAME = "target";

    /**
     * Volatile fields read by any thread; setTree(null) can clear the tree while another thread is
     * inside a getter.
     */
    private static volatile ODCTree tree;
    private static volatile ODCNode myCell;
    private static volatile ODCNode myNode;
    private static volatile ODCNode myServer;
    private static volatile ODCNode myProxyContainer;

    /**
     * Returns the target tree that the ODC service of this process made.
     */
    public static ODCTree getTree() throws ODCException {
        // Read once, so the null check and the return see the same tree even if setTree runs in
        // between.
        ODCTree current = tree;
        if (current == null)
            throw new ODCException("the ODC service has not made the target tree");
        return current;
    }

    /** Makes the given tree the target tree; null when the ODC service stops. */
    public static void setTree(ODCTree targetTree) {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "setTree " + targetTree);
        tree = targetTree;
    }

    /** Returns my cell, or null when it is not set or no longer in the tree. */
    public static ODCNode getMyCell() {
        return refresh(myCell);
    }

    public static void setMyCell(ODCNode cell) {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "setMyCell " + cell);
        myCell = cell;
    }

    /** Returns my node, or null when it is not set; throws when it is no longer in the tree. */
    public static ODCNode getMyNode() throws ODCException {
        return live(myNode);
    }

    public static void setMyNode(ODCNode node) {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "setMyNode " + node);
        myNode = node;
    }

    /** Returns my server, or null when it is not set; throws when it is no longer in the tree. */
    public static ODCNode getMyServer() throws ODCException {
        return live(myServer);
    }

    public static void setMyServer(ODCNode server) {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "setMyServer " + server);
        myServer = server;
    }

    public static void setMyProxyContainer(ODCNode proxyContainer) {
        if (tc.isDebugEnabled())
            Tr.debug(tc, "setMyProxyContainer " + proxyContainer);
        myProxyContainer = proxyContainer;
    }

    /** Returns the node in the tree now at the path of the given one, or null when there is none. */
    private static ODCNode refresh(ODCNode node) {
        // Read once for the same reason as in getTree. With no tree, the held node comes back
        // unchanged rather than null.
        ODCTree current = tree;
        if (node == null || current == null)
            return node;
        // ODCManagerImpl sets the tree as an ODCTreeImpl; refreshNode is a method of that class,
        // not of ODCTree.
        return ((ODCTreeImpl) current).refreshNode(node);
    }

    private static ODCNode live(ODCNode node) throws ODCException {
        ODCNode refreshed = refresh(node);
        // Throws only when a node was set but no longer has a match by path; a node never set
        // gives null.
        if (node != null && refreshed == null)
            throw new ODCException(node.getPath() + " is no longer in the target tree");
        return refreshed;
    }
}
