/*
 * Starts member1 of cluster1 once for the class and checks what its tree holds: only its own node
 * and server, default_host without the admin host, and only the http.9081 transport. Stopping and
 * starting the application or the chain through the application and channel framework services
 * changes the tree. Tests also check that a cluster member stays in its cluster when the cluster's
 * folder is gone, and that events queued before init are applied by processQueuedEvents. The path
 * helpers come from TreeBuilderTest; each step asserts that the node exists.
 */
package com.ibm.ws.odc.nd.cell;

import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.cell;
import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.names;
import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.runtime.SampleProcess;
import com.ibm.ws.runtime.ServerProcess;
import com.ibm.ws.runtime.service.ApplicationMgr;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cluster member member1 of the sample cell, a process that does not own the configuration: the
 * tree its TreeBuilder builds at start reads only its own node and server, and leaves out the admin
 * virtual host and admin chains. The start has started the application sampleApp and the chain
 * WCInboundDefault of transport http.9081: their later stops and starts show in the tree.
 */
public class TreeBuilderAppServerTest {

    private static final ODCHelper h = ODCHelper.getInstance();
    private static ApplicationMgr apps;
    private static ChannelFrameworkService chains;

    @BeforeClass
    public static void start() throws Exception {
        SampleProcess.start("appNode", "member1", "ManagedProcess", "APPLICATION_SERVER");
        // The services are looked up only after start, once the process has registered them.
        apps = (ApplicationMgr) WsServiceRegistry.getService(null, ApplicationMgr.class);
        chains = (ChannelFrameworkService) WsServiceRegistry.getService(null, ChannelFrameworkService.class);
    }

    @AfterClass
    public static void stop() {
        SampleProcess.stop();
    }

    private static ODCNode member1() throws Exception {
        return node(node(cell(), h.node, "appNode"), h.server, "member1");
    }

    private static ODCNode chain() throws Exception {
        // Unlike node, getNode here does not assert, so chain() returns null once the chain has
        // left the tree and tests can check its absence.
        return node(member1(), h.transport, "http.9081").getNode(h.channelChain, "WCInboundDefault");
    }

    @Test
    public void otherServersAndNodesAreNotRead() throws Exception {
        assertEquals("appNode", names(cell().getChildren(h.node)));
        assertEquals("member1", names(node(cell(), h.node, "appNode").getChildren(h.server)));
        // The deployment manager's tree lists member1 and member2 in cluster1; here only member1
        // is read.
        assertEquals("member1", names(node(cell(), h.cluster, "cluster1").getChildren(h.server)));
    }

    @Test
    public void adminHostAndAdminChainsAreLeftOut() throws Exception {
        assertEquals("default_host", names(cell().getChildren(h.vhostGroup)));
        // the started chains of member1: WCInboundDefault on 9081, WCInboundAdmin on 9061; and
        // one more on the admin host
        chains.addChain(ServerProcess.WEB_CONTAINER_CHAINS, new ChainData("WCInboundExtra", true, new ChannelData[] { new ChannelData("TCP_9") }),
                new CFEndPoint("WCInboundExtra", InetAddress.getByName("localhost"), 9064, "admin_host", false, false));
        chains.startChain("WCInboundExtra");
        // Only http.9081 is listed: neither the admin chain on 9061 nor the new chain on the admin
        // host produces a transport.
        assertEquals("http.9081", names(member1().getChildren(h.transport)));
        assertEquals(Boolean.TRUE, node(member1(), h.transport, "http.9081").getProperty(h.transportIsActive));
    }

    @Test
    public void applicationStoppedAndStartedChangesItsStateInTheTree() throws Exception {
        assertEquals("STARTED", node(member1(), h.serverApplication, "sampleApp").getProperty(h.serverApplicationState));
        apps.stopApplication("sampleApp");
        // Stopping the application removes its serverApplication node instead of changing the
        // state property.
        assertNull(member1().getNode(h.serverApplication, "sampleApp"));
        apps.startApplication("sampleApp");
        assertEquals("STARTED", node(member1(), h.serverApplication, "sampleApp").getProperty(h.serverApplicationState));
    }

    @Test
    public void chainStoppedAndStartedRemovesAndRestoresItsTransportChain() throws Exception {
        assertNotNull(chain());
        chains.stopChain("WCInboundDefault");
        assertNull(chain());
        // The transport stays in the tree while its chain is stopped; only its active flag turns
        // false.
        assertEquals(Boolean.FALSE, node(member1(), h.transport, "http.9081").getProperty(h.transportIsActive));
        chains.startChain("WCInboundDefault");
        assertNotNull(chain());
        assertEquals(Boolean.TRUE, node(member1(), h.transport, "http.9081").getProperty(h.transportIsActive));
    }

    @Test
    public void serverOfACellWithNoClusterFolderStaysInItsCluster() throws Exception {
        // this process takes no configuration changes, so the folder of the cell's one cluster can go
        Path cluster1 = SampleProcess.config.toPath().resolve("cells/sampleCell/clusters/cluster1");
        Path aside = SampleProcess.config.toPath().resolve("cluster1");
        // The folder is moved aside, not deleted, so the finally block can put it back for the
        // other tests of the class.
        Files.move(cluster1, aside);
        try {
            TreeBuilder builder = ((ODCTreeImpl) TargetTree.getTree()).getTreeBuilder();
            // assertSame shows that the server is kept in the cluster node already in the tree,
            // not in a new node.
            assertSame(node(cell(), h.cluster, "cluster1"), builder.addServerToCluster(member1()));
        } finally {
            Files.move(aside, cluster1);
        }
    }

    @Test
    public void eventsBeforeInitAreQueuedAndReplayedByProcessQueuedEvents() throws Exception {
        TreeBuilder builder = ((ODCTreeImpl) TargetTree.getTree()).getTreeBuilder();
        Object listener = builder.getLocalEventListener();
        Field processLocalEvents = listener.getClass().getDeclaredField("processLocalEvents");
        processLocalEvents.setAccessible(true);
        // The field is private, so reflection is used to set it.
        processLocalEvents.setBoolean(listener, false); // as from the listeners' registration until init ends
        chains.stopChain("WCInboundDefault");
        // While the flag is false the stop is only queued, so the chain is still in the tree.
        assertNotNull(chain());
        builder.processQueuedEvents();
        assertNull(chain());
        chains.startChain("WCInboundDefault");
        // The start shows at once with no further replay, so after processQueuedEvents events are
        // applied directly again.
        assertNotNull(chain());
    }
}
