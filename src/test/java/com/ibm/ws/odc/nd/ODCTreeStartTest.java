/*
 * Starts the sample process once for the class as the on demand router odr1, with static routing
 * on and the static tree path set, then checks two things. The static tree's nodes are present at
 * start beside those built from the configuration, and a commit that breaks a rule of the tree
 * throws an ODCException naming the rule, after which a rollback restores the snapshot taken
 * before the transaction.
 */
package com.ibm.ws.odc.nd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.runtime.SampleProcess;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The target tree of the sample's on demand router, started with static routing and the sample
 * static tree beside the sample configuration.
 */
public class ODCTreeStartTest {

    private static ODCTreeImpl tree;
    private final ODCHelper h = ODCHelper.getInstance();

    @BeforeClass
    public static void start() throws Exception {
        // Both properties are set before SampleProcess.start so that the process sees them while
        // it starts.
        System.setProperty("com.ibm.proxy.enable.static.routing", "true");
        System.setProperty("targetTreeXmlPath", "stubs/config-static");
        SampleProcess.start("appNode", "odr1", "ManagedProcess", "ONDEMAND_ROUTER");
        // The cast gives access to getTreeBuilder and to ODCTreeImplTest.snapshot, which both take
        // ODCTreeImpl.
        tree = (ODCTreeImpl) TargetTree.getTree();
    }

    @AfterClass
    public static void stop() {
        SampleProcess.stop();
    }

    @Test
    public void staticTreeAddsItsNodesAtStart() throws Exception {
        ODCNode module = tree.getNode("/cell/staticCell/application/staticApp/webModule/static.war");
        assertNotNull(module);
        assertNotNull(module.getNode(h.server, "staticServer"));
        assertNotNull(module.getChild(h.uri, "/*"));
        assertEquals(9080, tree.getNode("/cell/staticCell/node/staticNode/server/staticServer/transport/http.9080").getIntProperty(h.transportPort));
        // beside the tree built from the configuration, and routed by this proxy
        assertNotNull(TargetTree.getMyServer());
        assertNotNull(module.getParent().getParent(h.proxyContainer));
    }

    @Test
    public void violationsMakeCommitThrowAndTheRollbackRestoresTheTree() throws Exception {
        assertTrue(tree.getTreeBuilder().isInitialized());
        Map before = ODCTreeImplTest.snapshot(tree);
        ODCNode cell = TargetTree.getMyCell();

        tree.beginTransaction("server outside any cluster");
        ODCNode server = tree.createNode("loose", h.server, TargetTree.getMyNode());
        server.setProperty(h.serverType, "APPLICATION_SERVER");
        // The server sits under a node but in no cluster; the expected message names the missing
        // parent type and the server's path.
        assertCommitFails("missing required parent 'cluster' on node " + server.getPath());
        assertEquals(before, ODCTreeImplTest.snapshot(tree));

        tree.beginTransaction("application without its required property");
        tree.createNode("noFlag", h.application, cell);
        // This valid change shares the transaction with the invalid application, so the snapshot
        // check shows that the rollback undoes it too.
        TargetTree.getMyServer().setProperty(h.serverWeight, "7");
        assertCommitFails("missing required property 'applicationIsSystem' on node /cell/sampleCell/application/noFlag");
        assertEquals(before, ODCTreeImplTest.snapshot(tree));
    }

    /** Commits the open transaction, which must throw naming the violation, and rolls it back. */
    private static void assertCommitFails(String violation) {
        try {
            // fail throws AssertionError, which the catch below does not take, so a commit that
            // passes ends the test.
            tree.commitTransaction();
            fail("commit passed");
        } catch (ODCException e) {
            // Rolling back before checking the message closes the transaction even when the
            // message check fails.
            tree.rollbackTransaction();
            assertTrue(e.getMessage(), e.getMessage().contains(violation));
        }
    }
}
