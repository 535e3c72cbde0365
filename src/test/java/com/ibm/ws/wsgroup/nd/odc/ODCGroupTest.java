/*
 * Tests the ODC group that a deployment manager started by SampleProcess runs, with each test
 * playing other cell processes through Member objects that join the same group from their own
 * WsGroupManager. Members send messages to the manager's member, and the tests then check the
 * shared tree through property() or read the messages the group sends back through Member.next().
 * The tree, group and manager name are kept in static fields for all tests, and the process is
 * started once before any test. Members are never removed after a test, so later tests can receive
 * messages caused by earlier ones and must skip them.
 */
package com.ibm.ws.wsgroup.nd.odc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.runtime.SampleProcess;
import com.ibm.ws.wsgroup.WsGroup;
import com.ibm.ws.wsgroup.WsGroupManager;
import com.ibm.ws.wsgroup.nd.WsGroupUtil;
import com.ibm.ws.wsgroup.odc.ODCGroupMember;
import com.ibm.ws.wsgroup.odc.ODCMessage;
import com.ibm.ws.wsgroup.odc.ODCMessageGetTreeRequest;
import com.ibm.ws.wsgroup.odc.ODCMessageGetTreeResponse;
import com.ibm.ws.wsgroup.odc.ODCMessageTreeChange;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCPropertyDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ODC group of a deployment manager started by the host stand-in, with members added by the
 * tests that play other processes of the cell.
 */
public class ODCGroupTest {

    /**
     * Set as the ODCLeftGroupDelay property before startup; the leave test waits this long once
     * more to show that a member which rejoined in time keeps its state.
     */
    private static final long LEFT_GROUP_DELAY = 1000;
    private static final ODCHelper h = ODCHelper.getInstance();

    private static ODCTreeImpl tree;
    private static ODCGroup group;
    private static String self;

    @BeforeClass
    public static void start() throws Exception {
        // Set before SampleProcess.start, so it is in place when the process and its ODC group are
        // created.
        System.setProperty("ODCLeftGroupDelay", "" + LEFT_GROUP_DELAY);
        SampleProcess.start("dmgrNode", "dmgr", "DeploymentManager", "DEPLOYMENT_MANAGER");
        tree = (ODCTreeImpl) TargetTree.getTree();
        group = tree.getODCGroup();
        self = WsGroupUtil.getMyName();
        // Every test assumes a ready group; waitFor polls every 50 ms and fails after 10 s.
        waitFor(group::isReady);
    }

    @AfterClass
    public static void stop() {
        SampleProcess.stop();
    }

    @Test
    public void localTransactionGoesToTheGroup() throws Exception {
        Member m = new Member("listening", false);
        synchronized (tree) {
            tree.beginTransaction("groupTest");
            TargetTree.getMyServer().setProperty(h.serverWeight, 3);
            tree.commitTransaction();
        }
        ODCMessageTreeChange change;
        // Other changes, such as the startup contribution or those of earlier tests, can reach the
        // member first, so they are skipped until the one for this transaction arrives.
        do {
            change = m.next(ODCMessageTreeChange.class);
        } while (!change.getTransactionName().startsWith("groupTest"));
        assertEquals("groupTest from " + self, change.getTransactionName());
        assertTrue(change.getEvents().length > 0);
    }

    @Test
    public void getTreeRequestIsAnsweredWithTheTree() throws Exception {
        Member m = new Member("asking", false);
        m.send(ODCMessage.GET_TREE_REQUEST);
        ODCMessageGetTreeResponse response = m.next(ODCMessageGetTreeResponse.class);
        assertTrue(response.getContributorInfo().containsKey(self));
        assertTrue(gunzip(response.getCompressedXml()).contains("<server name=\"" + TargetTree.getMyServer().getName() + "\""));
    }

    @Test
    public void treeResponseAddsTheMembersNodes() throws Exception {
        // As a contributor, this member is sent a tree request by the group, and the test answers
        // it with its tree at generation 1, weight 2.
        Member m = new Member("server1", true);
        m.next(ODCMessageGetTreeRequest.class);
        m.send(new ODCMessageGetTreeResponse(contributors(m.name), 1, m.xml("STARTED", 2)));
        // Both must hold: the member's server is in the tree, and the member is recorded as a
        // contributor.
        waitFor(() -> "STARTED".equals(m.get(h.serverState)) && tree.getContributor(m.name) != null);
    }

    @Test
    public void treeChangeFromAMemberIsApplied() throws Exception {
        Member m = new Member("member1", false);
        // Generation 1, then generation 2: the wait ends only when weight 6 from the second change
        // is in the tree.
        m.send(new ODCMessageTreeChange("start", 1, m.xml("STARTED", 5), true));
        m.send(new ODCMessageTreeChange("weight", 2, m.xml("STARTED", 6), false));
        waitFor(() -> Integer.valueOf(6).equals(m.get(h.serverWeight)));
    }

    @Test
    public void memberThatLeavesIsMarkedDownAfterTheDelayUnlessItComesBack() throws Exception {
        Member gone = new Member("member2", false);
        Member back = new Member("odr1", false);
        for (Member m : new Member[] { gone, back })
            m.send(new ODCMessageTreeChange("start", 1, m.xml("STARTED", 2), true));
        waitFor(() -> "STARTED".equals(gone.get(h.serverState)) && "STARTED".equals(back.get(h.serverState)));
        // gone leaves for good, while back leaves and rejoins at once, well within
        // LEFT_GROUP_DELAY.
        gone.group.stop();
        back.group.stop();
        back.group.start();
        // Right after leaving, gone's server is not yet changed, because the delay has not passed.
        assertEquals("STARTED", gone.get(h.serverState));
        // Once the delay passes, the server of the member that left is stopped and its weight
        // drops from 2 to 0.
        waitFor(() -> "STOPPED".equals(gone.get(h.serverState)));
        assertEquals(0, gone.get(h.serverWeight));
        // A full extra delay shows that rejoining kept back from being marked down: it is still
        // STARTED with weight 2.
        Thread.sleep(LEFT_GROUP_DELAY);
        assertEquals("STARTED", back.get(h.serverState));
        assertEquals(2, back.get(h.serverWeight));
    }

    @Test
    public void restartedGroupBroadcastsItsTreeAgain() throws Exception {
        // The member joins before the restart so that it receives the broadcast that the restarted
        // group sends.
        Member m = new Member("restart", false);
        group.stop();
        group.start();
        ODCMessageTreeChange change;
        do {
            change = m.next(ODCMessageTreeChange.class);
        } while (!change.getTransactionName().equals("initial contribution from " + self));
    }

    @Test
    public void treeResponseIsNotAppliedWithAnOlderGenerationOrAContributorNotInTheGroup() throws Exception {
        // known becomes a contributor at generation 2 with an empty target, so stale's claim of
        // generation 1 for it is older.
        Member known = new Member("nodeagent", false);
        known.send(new ODCMessageTreeChange("start", 1, gzip("<target name=\"target\"/>"), true));
        known.send(new ODCMessageTreeChange("next", 2, gzip("<target name=\"target\"/>"), false));
        waitFor(() -> tree.getContributor(known.name) != null && tree.getContributor(known.name).getGenerationNumber() == 2);
        // a response carries the responder's whole tree, here the web server's weight
        Object weight = property("webserver1", h.serverWeight);

        Member stale = new Member("stale", false);
        stale.send(new ODCMessageGetTreeResponse(contributors(stale.name, known.name), 1, xml("webserver1", "STARTED", 9)));

        Member orphan = new Member("orphan", false);
        // The contributor "left" is not a member of the group, so this response must be ignored.
        orphan.send(new ODCMessageGetTreeResponse(contributors(orphan.name, SampleProcess.CELL + "\\appNode\\left"), 1, xml("webserver1", "STARTED", 8)));

        // the group handles the messages it gets in order: once this is answered, the responses were handled
        orphan.send(ODCMessage.GET_TREE_REQUEST);
        orphan.next(ODCMessageGetTreeResponse.class);
        assertEquals(weight, property("webserver1", h.serverWeight));
        assertNull(tree.getContributor(stale.name));
        assertNull(tree.getContributor(orphan.name));
    }

    /** Another process of the sample cell, on its appNode: a member of the ODC group whose received messages the test reads. */
    private static class Member {

        final String server;
        final String name;
        final WsGroup group;
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        /** @param contributor whether it publishes itself as a contributor, so the group asks it for its tree */
        Member(String server, boolean contributor) {
            this.server = server;
            // The full member name has the form cell\appNode\server; the tree and the contributor
            // maps are keyed by it.
            this.name = SampleProcess.CELL + "\\appNode\\" + server;
            Map props = new HashMap();
            if (contributor)
                props.put("CONTRIBUTORS", name);
            // The version is taken from ODCGroup itself, so it always matches the manager's.
            props.put("MEMBER_VERSION", "" + ODCGroup.memberVersion);
            props.put("MEMBER_STARTUP_TIME", "1");
            group = new WsGroupManager(name, props).getGroup("odc." + TargetTree.NAME);
            // Every message is queued, whatever its type; next() takes them off in order.
            group.addListener(e -> received.add(e.getMessage()));
            group.start();
        }

        void send(Object message) {
            // Messages go only to the manager's member, not to the whole group.
            group.getMember(self).sendMessage(message);
        }

        /** The next message of that type this member receives; the ones before it are skipped. */
        <T> T next(Class<T> type) throws InterruptedException {
            // One 10 s deadline covers all polls. poll gives null when the time is up, which ends
            // the loop, and messages of other types are removed from the queue for good.
            long end = System.currentTimeMillis() + 10000;
            for (Object o; (o = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
                if (type.isInstance(o))
                    return type.cast(o);
            }
            throw new AssertionError("no " + type.getSimpleName() + " reached " + name);
        }

        byte[] xml(String state, int weight) throws Exception {
            return ODCGroupTest.xml(server, state, weight);
        }

        Object get(ODCPropertyDescriptor descriptor) {
            return property(server, descriptor);
        }
    }

    /** The contributor information of a response: each of the members at generation 1. */
    private static Map contributors(String... members) {
        // Every member gets generation 1, so a contributor already at generation 2 in the tree is
        // seen as newer.
        Map map = new HashMap();
        for (String member : members)
            map.put(member, new ODCGroupMember(member, 1, TargetTree.NAME));
        return map;
    }

    /** A server of the sample's appNode with that state and weight as the group sends it: compressed tree XML. */
    private static byte[] xml(String server, String state, int weight) throws Exception {
        // The layout is target, cell, node appNode, server, holding the serverState and
        // serverWeight properties, which is the path that property() later reads.
        return gzip("<target name=\"" + TargetTree.NAME + "\"><cell name=\"" + SampleProcess.CELL + "\"><node name=\"appNode\"><server name=\"" + server + "\">"
                    + "<property name=\"serverState\" value=\"" + state + "\"/><property name=\"serverWeight\" value=\"" + weight + "\"/>"
                    + "</server></node></cell></target>");
    }

    /** That property of the appNode server in the tree; null when the tree has no such server. */
    private static Object property(String server, ODCPropertyDescriptor descriptor) {
        // The path follows the cell, node and server names, as the XML from xml() lays them out.
        ODCNode node = tree.getNode("/cell/" + SampleProcess.CELL + "/node/appNode/server/" + server);
        try {
            return node == null ? null : node.getProperty(descriptor);
        } catch (ODCException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] gzip(String xml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the GZIP stream writes its trailer, so the bytes are complete only after the try
        // block.
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String gunzip(byte[] bytes) throws Exception {
        return new String(new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the deadline, so a condition that is already true
        // returns at once, even after the 10 s have passed.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
