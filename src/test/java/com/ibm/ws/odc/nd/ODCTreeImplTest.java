/*
 * Builds a small target tree in one transaction before each test, then checks that a commit sends
 * listeners their events only at commit and only for their interest types, that forced sets of an
 * equal value each yield an event, that a rollback or a failed missing-member task restores the
 * tree, and that the printed XML and the gzip-compressed XML read back into an equal tree. Trees
 * are compared through snapshot, a sorted map from each node's path to its properties and parent
 * paths, so the order of nodes or edges never matters; ODCTreeStartTest reuses it. Each tree made
 * by newTree is registered with TargetTree, so the last one made is the one TargetTree holds.
 */
package com.ibm.ws.odc.nd;

import static org.junit.Assert.assertEquals;

import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.wsgroup.nd.odc.ODCGroup;
import com.ibm.wsspi.odc.ODCEvent;
import com.ibm.wsspi.odc.ODCEventSetProperty;
import com.ibm.wsspi.odc.ODCEventType;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCListener;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyValueWrapper;
import com.ibm.wsspi.odc.ODCTransactionListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The target tree as the ODC service makes it, without the rest of the process: transactions,
 * listeners and the tree's XML form.
 */
public class ODCTreeImplTest {

    private final ODCHelper h = ODCHelper.getInstance();
    private ODCTreeImpl tree;
    private ODCNode cell, node1, cluster, server, app;

    /** A cell with a node, a clustered server and an application whose web module both run. */
    @Before
    public void buildTree() throws Exception {
        // @Before runs before every test, so each test starts from a fresh tree with the same
        // nodes and none of the listeners added by earlier tests.
        tree = newTree();
        tree.beginTransaction("build");
        cell = tree.createNode("c1", h.cell, tree.getRoot());
        node1 = tree.createNode("n1", h.node, cell);
        cluster = tree.createNode("cl1", h.cluster, cell);
        server = tree.createNode("s1", h.server, node1);
        server.setProperty(h.serverType, "APPLICATION_SERVER");
        server.setProperty(h.serverWeight, "2");
        // The server now has two parents, node1 and cluster, and snapshot records both.
        cluster.addChild(server);
        // The name holds & and ', and this node's path is part of the snapshots that the XML round
        // trip must reproduce.
        app = tree.createNode("a&'1", h.application, cell);
        app.setProperty(h.applicationIsSystem, Boolean.FALSE);
        ODCNode module = tree.createNode("w1", h.webModule, app);
        server.addChild(module);
        // The web module ends up with three parents: the application, the server and the cluster.
        cluster.addChild(module);
        tree.createNode("/w1/*", h.uri, module);
        tree.commitTransaction();
    }

    private static ODCTreeImpl newTree() throws Exception {
        ODCTreeImpl tree = new ODCTreeImpl(new ODCManagerImpl(), TargetTree.NAME, ODCHelper.getInstance().target);
        // Registering the tree makes it the one that TargetTree.getTree returns; in the XML test
        // each copy replaces the tree built in @Before there.
        TargetTree.setTree(tree);
        return tree;
    }

    /** Returns the list that a new listener to the given event type adds its events to. */
    private List listen(final ODCEventType type) {
        // A raw list to which the listener appends events in the order they are delivered.
        final List events = new ArrayList();
        tree.addListener(new ODCListener() {
            public ODCEventType[] interestEventTypes() {
                return new ODCEventType[] { type };
            }

            public void handleEvent(ODCEvent event) {
                events.add(event);
            }
        });
        return events;
    }

    @Test
    public void commitNotifiesListenersOfTheirInterestTypesOnly() throws Exception {
        List states = listen(h.serverState);
        final List all = new ArrayList();
        tree.addListener(new ODCTransactionListener() {
            public ODCEventType[] interestEventTypes() {
                // The test expects this listener to receive all four events, so it relies on a
                // null interest taking every event type.
                return null;
            }

            public void handleEvent(ODCEvent event) {
            }

            // Receives the committed events in one batch; the count below is made from these
            // batches.
            public void handleEvents(ODCEvent[] events) {
                all.addAll(Arrays.asList(events));
            }
        });
        tree.beginTransaction("start s1");
        server.setProperty(h.serverState, "STARTED");
        // The weight change and the new node below produce events too, but none of them has the
        // serverState type the first listener asked for.
        server.setProperty(h.serverWeight, "3");
        tree.createNode("s2", h.server, node1);
        // A sum of zero shows that neither listener was called while the transaction was open.
        assertEquals("nothing is delivered before the commit", 0, states.size() + all.size());
        tree.commitTransaction();

        assertEquals(1, states.size());
        assertEquals("STARTED", ((ODCEventSetProperty) states.get(0)).getNewValue());
        // all the events: two properties, a node and its parent edge
        assertEquals(4, all.size());
    }

    @Test
    public void forcedSetsOfTheSameValueAreEachDelivered() throws Exception {
        List states = listen(h.serverState);
        tree.beginTransaction("announce s1");
        server.setProperty(h.serverState, "STARTED");
        // Both forced sets carry the value the state already holds; the count of three shows that
        // the force makes each of them produce an event.
        server.setProperty(h.serverState, new ODCPropertyValueWrapper("STARTED", ODCPropertyValueWrapper.FORCE));
        server.setProperty(h.serverState, new ODCPropertyValueWrapper("STARTED", ODCPropertyValueWrapper.FORCE));
        tree.commitTransaction();
        assertEquals(3, states.size());
    }

    @Test
    public void rollbackLeavesTheTreeAsBefore() throws Exception {
        Map before = snapshot(tree);
        tree.beginTransaction("changes");
        server.setProperty(h.serverWeight, "5");
        app.setProperty(h.appEdition, "2.0");
        // The changes mix a property set, a new property, a node removal, a node creation and an
        // edge removal, so the rollback must undo each kind.
        node1.remove();
        tree.createNode("n2", h.node, cell);
        // The path runs through type and name pairs from the root, and the web module keeps its
        // other parents after this edge goes.
        cluster.removeChild(tree.getNode("/cell/c1/application/a&'1/webModule/w1"));
        tree.rollbackTransaction();

        assertEquals(before, snapshot(tree));
    }

    @Test
    public void failedMarkDownOfAMissingMemberIsRolledBackAndLaterEventsAreDelivered() throws Exception {
        tree.beginTransaction("server without a type");
        // s2 has no serverType, which makes the missing-member task below throw.
        tree.createNode("s2", h.server, node1).setProperty(h.serverState, "STARTED");
        tree.commitTransaction();
        // The listener is added after the commit, so s2's STARTED event is not counted.
        List states = listen(h.serverState);
        // marking a server without a type down throws
        tree.new HandleMissingMemberTask("/cell/c1/node/n1/server/s2", "c1\\n1\\s2", ODCGroup.getInstance(tree), tree).run();
        // s2 is still STARTED, so whatever the task changed before it threw was rolled back.
        assertEquals("STARTED", tree.getNode("/cell/c1/node/n1/server/s2").getProperty(h.serverState));

        tree.beginTransaction("start s1");
        server.setProperty(h.serverState, "STARTED");
        tree.commitTransaction();
        // Exactly one event: the failed task delivered nothing, and the tree still delivers events
        // of later commits.
        assertEquals(1, states.size());
    }

    @Test
    public void printedAndCompressedXmlReadBackIntoEqualTrees() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // UTF-8 with autoflush, so the buffer holds every printed byte before it is read back.
        tree.print(new PrintStream(printed, true, "UTF-8"));
        ODCTreeImpl copy = newTree();
        copy.performEvents("printed", new ByteArrayInputStream(printed.toByteArray()), null, false, false, null);
        assertEquals(snapshot(tree), snapshot(copy));

        byte[] compressed = tree.getCompressedXml();
        copy = newTree();
        // The compressed bytes are handed over twice: decompressed through the stream, and raw.
        copy.performEvents("compressed", new GZIPInputStream(new ByteArrayInputStream(compressed)), compressed, false, false, null);
        assertEquals(snapshot(tree), snapshot(copy));
    }

    /** Each node's path with its property values and its parents' paths, in a fixed order. */
    static Map snapshot(ODCTreeImpl tree) {
        // TreeMap keeps the paths sorted, so two snapshots compare equal whatever order
        // getAllNodes returns.
        Map nodes = new TreeMap();
        ODCNodeImpl[] all = tree.getAllNodes();
        for (int i = 0; i < all.length; i++) {
            TreeSet parents = new TreeSet();
            ODCNode[] ps = all[i].getParents(null);
            for (int j = 0; j < ps.length; j++)
                parents.add(ps[j].getPath());
            // The value is the text of the sorted properties followed by the sorted parent paths,
            // so a difference in either makes the snapshots unequal.
            nodes.put(all[i].getPath(), new TreeMap(all[i].getProperties()) + " " + parents);
        }
        return nodes;
    }
}
