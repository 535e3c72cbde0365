package com.ibm.ws.odc.nd.cell;

import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.cell;
import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.names;
import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.node;
import static org.junit.Assert.assertEquals;

import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.ws.runtime.SampleProcess;
import com.ibm.ws.runtime.ServerProcess;
import com.ibm.wsspi.channel.framework.CFEndPoint;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tree that the TreeBuilder builds at the start of cluster member member1, a process that does
 * not own the configuration: it reads only its own node and server, and leaves out the admin
 * virtual host and admin chains.
 */
public class TreeBuilderAppServerTest {

    private static final ODCHelper h = ODCHelper.getInstance();
    private static ServerProcess process;

    @BeforeClass
    public static void start() throws Exception {
        process = SampleProcess.start("appNode", "member1", "ManagedProcess", "APPLICATION_SERVER");
    }

    @AfterClass
    public static void stop() {
        if (process != null)
            process.stop();
    }

    @Test
    public void otherServersAndNodesAreNotRead() throws Exception {
        assertEquals("appNode", names(cell().getChildren(h.node)));
        assertEquals("member1", names(node(cell(), h.node, "appNode").getChildren(h.server)));
        assertEquals("member1", names(node(cell(), h.cluster, "cluster1").getChildren(h.server)));
    }

    @Test
    public void adminHostAndAdminChainsAreLeftOut() throws Exception {
        assertEquals("default_host", names(cell().getChildren(h.vhostGroup)));
        // the started chains of member1: WCInboundDefault on 9081, WCInboundAdmin on 9061; and
        // one more on the admin host
        ChannelFrameworkService cfs = (ChannelFrameworkService) WsServiceRegistry.getService(this, ChannelFrameworkService.class);
        cfs.addChain(ServerProcess.WEB_CONTAINER_CHAINS, new ChainData("WCInboundExtra", true, new ChannelData[] { new ChannelData("TCP_9") }),
                new CFEndPoint("WCInboundExtra", InetAddress.getByName("localhost"), 9064, "admin_host", false, false));
        cfs.startChain("WCInboundExtra");
        ODCNode member1 = node(node(cell(), h.node, "appNode"), h.server, "member1");
        assertEquals("http.9081", names(member1.getChildren(h.transport)));
        assertEquals(Boolean.TRUE, node(member1, h.transport, "http.9081").getProperty(h.transportIsActive));
    }
}
