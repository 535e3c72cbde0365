package com.ibm.ws.odc.nd.cell;

import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.cell;
import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.runtime.SampleProcess;
import com.ibm.ws.runtime.ServerProcess;
import com.ibm.ws.runtime.service.ApplicationMgr;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cluster member member1 of the sample cell, where the start has started the application sampleApp
 * and the chain WCInboundDefault of transport http.9081: their later stops and starts show in the
 * tree.
 */
public class TreeBuilderRuntimeEventsTest {

    private static final ODCHelper h = ODCHelper.getInstance();
    private static ServerProcess process;
    private static ApplicationMgr apps;
    private static ChannelFrameworkService chains;

    @BeforeClass
    public static void start() throws Exception {
        process = SampleProcess.start("appNode", "member1", "ManagedProcess", "APPLICATION_SERVER");
        apps = (ApplicationMgr) WsServiceRegistry.getService(null, ApplicationMgr.class);
        chains = (ChannelFrameworkService) WsServiceRegistry.getService(null, ChannelFrameworkService.class);
    }

    @AfterClass
    public static void stop() {
        if (process != null)
            process.stop();
    }

    private static ODCNode member1() throws Exception {
        return node(node(cell(), h.node, "appNode"), h.server, "member1");
    }

    private static ODCNode chain() throws Exception {
        return node(member1(), h.transport, "http.9081").getNode(h.channelChain, "WCInboundDefault");
    }

    @Test
    public void applicationStoppedAndStartedChangesItsStateInTheTree() throws Exception {
        assertEquals("STARTED", node(member1(), h.serverApplication, "sampleApp").getProperty(h.serverApplicationState));
        apps.stopApplication("sampleApp");
        assertNull(member1().getNode(h.serverApplication, "sampleApp"));
        apps.startApplication("sampleApp");
        assertEquals("STARTED", node(member1(), h.serverApplication, "sampleApp").getProperty(h.serverApplicationState));
    }

    @Test
    public void chainStoppedAndStartedRemovesAndRestoresItsTransportChain() throws Exception {
        assertNotNull(chain());
        chains.stopChain("WCInboundDefault");
        assertNull(chain());
        assertEquals(Boolean.FALSE, node(member1(), h.transport, "http.9081").getProperty(h.transportIsActive));
        chains.startChain("WCInboundDefault");
        assertNotNull(chain());
        assertEquals(Boolean.TRUE, node(member1(), h.transport, "http.9081").getProperty(h.transportIsActive));
    }

    @Test
    public void eventsBeforeInitAreQueuedAndReplayedByProcessQueuedEvents() throws Exception {
        TreeBuilder builder = ((ODCTreeImpl) TargetTree.getTree()).getTreeBuilder();
        Object listener = builder.getLocalEventListener();
        Field processLocalEvents = listener.getClass().getDeclaredField("processLocalEvents");
        processLocalEvents.setAccessible(true);
        processLocalEvents.setBoolean(listener, false); // as from the listeners' registration until init ends
        chains.stopChain("WCInboundDefault");
        assertNotNull(chain());
        builder.processQueuedEvents();
        assertNull(chain());
        chains.startChain("WCInboundDefault");
        assertNotNull(chain());
    }
}
