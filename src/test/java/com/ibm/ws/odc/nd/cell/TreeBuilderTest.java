/*
 * Starts the sample cell's deployment manager once for the class with config changes run in the
 * writer's thread, then adds a second cell, otherCell, to the same repository. The tests check the
 * nodes, servers, transports, cluster, virtual hosts and web module built at start, host names
 * expanded from node variables, and that a node written under otherCell is not read. The static
 * helpers node, names and cell are shared by the other TreeBuilder tests.
 */
package com.ibm.ws.odc.nd.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.websphere.management.repository.ConfigRepositoryFactory;
import com.ibm.websphere.management.repository.Document;
import com.ibm.websphere.management.repository.DocumentContentSource;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.runtime.SampleProcess;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.ODCNodeType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tree that the TreeBuilder builds at the start of the sample cell's deployment manager, which
 * owns the configuration and so reads every node and server of its cell.
 */
public class TreeBuilderTest {

    private static final ODCHelper h = ODCHelper.getInstance();
    private static final String FAR_NODE = "cells/otherCell/nodes/farNode/node.xml";

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("ODCDisableConfigChangeWorker", "true"); // config changes run in the writer's thread
        SampleProcess.start("dmgrNode", "dmgr", "DeploymentManager", "DEPLOYMENT_MANAGER");
        // a second cell in the same repository
        File cell = new File(SampleProcess.config, "cells/otherCell");
        new File(cell, "nodes/farNode").mkdirs();
        for (String doc : new String[] { "cell.xml", "virtualhosts.xml", "nodes/appNode/serverindex.xml" })
            Files.copy(new File(SampleProcess.config, "cells/sampleCell/" + doc).toPath(), new File(cell, doc.replace("appNode", "farNode")).toPath());
    }

    @AfterClass
    public static void stop() {
        SampleProcess.stop();
    }

    /**
     * Asserts that the node exists, naming the type, name and parent path in the message, so a
     * missing link in a path fails at the step where it breaks.
     */
    static ODCNode node(ODCNode parent, ODCNodeType type, String name) throws Exception {
        ODCNode n = parent.getNode(type, name);
        assertNotNull(type.getName() + " " + name + " under " + parent.getPath(), n);
        return n;
    }

    /**
     * A TreeSet sorts the names and drops duplicates, so the result is fixed whatever order the
     * tree returns; an empty array gives an empty string.
     */
    static String names(ODCNode[] nodes) {
        TreeSet<String> names = new TreeSet<String>();
        for (ODCNode n : nodes)
            names.add(n.getName());
        return String.join(",", names);
    }

    static ODCNode cell() throws Exception {
        return node(TargetTree.getTree().getRoot(), h.cell, SampleProcess.CELL);
    }

    @Test
    public void startBuildsTheSampleCell() throws Exception {
        ODCNode cell = cell();
        assertEquals("appNode,dmgrNode", names(cell.getChildren(h.node)));
        ODCNode appNode = node(cell, h.node, "appNode");
        assertEquals("member1,member2,nodeagent,odr1,server1,webserver1", names(appNode.getChildren(h.server)));
        String[][] transports = { { "dmgrNode", "dmgr", "http.9060" }, { "appNode", "member1", "http.9081" },
                { "appNode", "member2", "http.9082" }, { "appNode", "server1", "http.9080" }, { "appNode", "odr1", "http.8090" } };
        for (String[] t : transports) {
            ODCNode transport = node(node(node(cell, h.node, t[0]), h.server, t[1]), h.transport, t[2]);
            // substring(5) drops "http." from the transport name, so for http.9060 the expected
            // text is localhost:9060.
            assertEquals("localhost:" + t[2].substring(5), transport.getProperty(h.transportHost) + ":" + transport.getProperty(h.transportPort));
        }
        ODCNode cluster = node(cell, h.cluster, "cluster1");
        assertEquals("member1,member2", names(cluster.getChildren(h.server)));
        assertEquals("*:9080,localhost:80", names(node(cell, h.vhostGroup, "default_host").getChildren(h.vhost)));
        ODCNode module = node(node(cell, h.application, "sampleApp"), h.webModule, "sample.war");
        assertEquals("/sample", module.getProperty(h.webModuleContextRoot));
        // The module's cluster parent is the very node under the cell, not a copy.
        assertSame(cluster, module.getParent(h.cluster));
    }

    @Test
    public void nodeHostNameIsExpandedWithTheNodesVariables() throws Exception {
        // appNode's serverindex.xml names its host ${APP_NODE_HOST}, which its variables.xml defines
        ODCNode appNode = node(cell(), h.node, "appNode");
        assertEquals("localhost", appNode.getProperty(h.nodeHostName));
        assertEquals("localhost", node(node(appNode, h.server, "server1"), h.transport, "http.9080").getProperty(h.transportHost));
    }

    @Test
    public void noSystemAppsXmlGivesNoSystemAppPath() throws Exception {
        assertNull(((ODCTreeImpl) TargetTree.getTree()).getTreeBuilder().getSystemAppDeploymentPath(null, "sampleApp"));
    }

    @Test
    public void nodeOfAnotherCellIsNotRead() throws Exception {
        // Because config changes run in the writer's thread, this update has been handled by the
        // time it returns and the assertions below can run at once.
        ConfigRepositoryFactory.getConfigRepository().update(new DocumentContentSource(new Document(FAR_NODE),
                new ByteArrayInputStream(Files.readAllBytes(new File(SampleProcess.config, "cells/sampleCell/nodes/appNode/node.xml").toPath()))));
        assertNull(TargetTree.getTree().getRoot().getNode(h.cell, "otherCell"));
        // The sample cell still has only its two nodes, so farNode was not added there either.
        assertEquals("appNode,dmgrNode", names(cell().getChildren(h.node)));
    }
}
