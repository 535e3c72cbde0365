package com.ibm.ws.odc.nd.cell;

import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.cell;
import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.node;
import static org.junit.Assert.assertEquals;

import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.runtime.SampleProcess;
import com.ibm.wsspi.cluster.ClusterManagementFactory;
import com.ibm.wsspi.cluster.ClusterServiceFactory;
import com.ibm.wsspi.cluster.Identity;
import com.ibm.wsspi.odc.ODCHelper;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node agent of the sample's node appNode, which reads its node's servers at start, follows the
 * weights the cluster service announces for them, and listens to the clusters of its tree.
 */
public class TreeBuilderNodeAgentTest {

    private static final ODCHelper h = ODCHelper.getInstance();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("ODCNodeAgentReadChildrenDelay", "none"); // read the node's servers at start
        SampleProcess.start("appNode", "nodeagent", "NodeAgent", "NODE_AGENT");
    }

    @AfterClass
    public static void stop() {
        SampleProcess.stop();
    }

    /** Sets the member's desired weight in the cluster until the server's weight in the tree shows it. */
    private static void assertWeightFollows(String cluster, String member, int weight) throws Exception {
        // The cluster's identity is built from the sample cell's name and the cluster name.
        Identity clusterId = TreeBuilder.getClusterIdentityFromClusterName(SampleProcess.CELL, cluster);
        Identity memberId = ClusterServiceFactory.getClusterService().getIdentity(Map.of("NODENAME", "appNode", "MEMBERNAME", member));
        Object shown = null;
        // The desired weight is set again on every pass until the tree shows it, at most 50 passes
        // of 100 ms.
        for (int i = 0; i < 50 && !Integer.valueOf(weight).equals(shown); i++) {
            ClusterManagementFactory.getClusterManagement().setDesiredWeight(clusterId, memberId, weight);
            shown = node(node(cell(), h.node, "appNode"), h.server, member).getProperty(h.serverWeight);
            Thread.sleep(100);
        }
        // The comparison boxes weight to an Integer, so the tree must hold an Integer and not a
        // String like "7".
        assertEquals(weight, shown);
    }

    @Test
    public void weightNotificationChangesTheServerWeight() throws Exception {
        assertWeightFollows("cluster1", "member1", 7);
    }

    @Test
    public void clusterAddedToTheTreeGetsItsWeightsFollowed() throws Exception {
        ODCTreeImpl tree = (ODCTreeImpl) TargetTree.getTree();
        // The cluster is added to the tree at run time. The node agent must then follow its
        // members' weights too.
        tree.performTransaction(args -> tree.createNode("cluster2", h.cluster, cell()), null);
        assertWeightFollows("cluster2", "member2", 5);
    }
}
