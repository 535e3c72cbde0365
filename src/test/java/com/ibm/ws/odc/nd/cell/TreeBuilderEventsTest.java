/*
 * Starts the sample cell's deployment manager once for the class and edits documents of its
 * configuration copy while it runs. Some tests wait for the tree to show a change picked up on the
 * watcher's notice, polling every 100 ms for up to about ten seconds; others call configChanged
 * through changed to apply a change at once. Reads of the tree go through members and module,
 * which synchronize on the tree so that they never see a change half done.
 */
package com.ibm.ws.odc.nd.cell;

import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.cell;
import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.names;
import static com.ibm.ws.odc.nd.cell.TreeBuilderTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.websphere.management.repository.ConfigRepositoryFactory;
import com.ibm.websphere.management.repository.Document;
import com.ibm.websphere.management.repository.DocumentContentSource;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.nd.ODCTreeImpl;
import com.ibm.ws.runtime.SampleProcess;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The deployment manager of the sample cell keeps its tree current as documents of its
 * configuration folder change while it runs.
 */
public class TreeBuilderEventsTest {

    private static final ODCHelper h = ODCHelper.getInstance();
    private static final String VHOSTS = "cells/sampleCell/virtualhosts.xml";
    private static final String APP = "cells/sampleCell/applications/sampleApp.ear/deployments/sampleApp/";

    @BeforeClass
    public static void start() throws Exception {
        SampleProcess.start("dmgrNode", "dmgr", "DeploymentManager", "DEPLOYMENT_MANAGER");
    }

    @AfterClass
    public static void stop() {
        SampleProcess.stop();
    }

    @Test
    public void memberAddedToClusterXmlAppearsUnderTheCluster() throws Exception {
        edit("cells/sampleCell/clusters/cluster1/cluster.xml", "<members xmi:id=\"ClusterMember_2\"",
                "<members memberName=\"server1\" nodeName=\"appNode\" weight=\"2\"/><members xmi:id=\"ClusterMember_2\"");
        // The loop ends as soon as server1 shows or after 100 tries; the assertion below then
        // reports what the tree holds.
        for (int i = 0; i < 100 && !members().contains("server1"); i++)
            Thread.sleep(100);
        assertEquals("member1,member2,server1", members());
    }

    /** The servers of cluster1 as committed: a change holds the tree's lock until it ends. */
    private static String members() throws Exception {
        synchronized (TargetTree.getTree()) {
            return names(node(cell(), h.cluster, "cluster1").getChildren(h.server));
        }
    }

    @Test
    public void documentThatFailsToLoadLeavesTheTreeAsItWas() throws Exception {
        File xml = new File(SampleProcess.config, VHOSTS);
        // The original content is kept so that the finally block can restore it for the other
        // tests.
        String good = Files.readString(xml.toPath());
        // default_host gains an alias, then admin_host's port is not a number
        Files.writeString(xml.toPath(), good.replace("port=\"80\"/>", "port=\"80\"/><aliases hostname=\"*\" port=\"9443\"/>")
                .replace("\"9060\"", "\"x\""));
        try {
            changed(VHOSTS);
            // The alias that the same document adds is missing, so nothing of the failed load
            // reached the tree.
            assertEquals("*:9080,localhost:80", names(node(cell(), h.vhostGroup, "default_host").getChildren(h.vhost)));
        } finally {
            // Restored through the repository's update rather than by writing the file directly.
            ConfigRepositoryFactory.getConfigRepository().update(new DocumentContentSource(new Document(VHOSTS),
                    new ByteArrayInputStream(good.getBytes(StandardCharsets.UTF_8))));
        }
    }

    @Test
    public void applicationConfigWithoutSessionManagementKeepsTheApplication() throws Exception {
        // The added ApplicationConfig has no child elements, so it holds no session management.
        edit(APP + "deployment.xml", "</deployedObject>", "<configs xmi:type=\"appcfg:ApplicationConfig\" xmi:id=\"ApplicationConfig_1\"/></deployedObject>");
        changed(APP + "deployment.xml");
        assertNotNull(module());
    }

    @Test
    public void servletUriOfAModuleServingServletsByClassnameStaysWhenTheModuleIsReadAgain() throws Exception {
        String ext = APP + "sample.war/WEB-INF/ibm-web-ext.xmi";
        edit(ext, "serveServletsByClassnameEnabled=\"false\"", "serveServletsByClassnameEnabled=\"true\"");
        // Waits until the watcher's reading has added the servlet uri, before the second reading
        // checks that the uri is kept.
        for (int i = 0; i < 100 && module().getNode(h.uri, "/servlet/*") == null; i++) // read on the watcher's notice
            Thread.sleep(100);
        changed(ext); // read again, with the uri in place
        assertNotNull(module().getNode(h.uri, "/servlet/*"));
    }

    private static void edit(String doc, String from, String to) throws Exception {
        File xml = new File(SampleProcess.config, doc);
        // replace changes every occurrence of the text; if the text is missing the file stays as
        // it was and the waiting tests time out.
        Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replace(from, to));
    }

    /** Has the TreeBuilder apply a change of the document at once. */
    private static void changed(String doc) throws Exception {
        ((ODCTreeImpl) TargetTree.getTree()).getTreeBuilder().configChanged(
                new ConfigRepositoryEvent(new ConfigChangeNotifier[] { new ConfigChangeNotifier(doc, ConfigChangeNotifier.MODIFIED) }));
    }

    private static ODCNode module() throws Exception {
        synchronized (TargetTree.getTree()) {
            ODCNode app = cell().getNode(h.application, "sampleApp");
            // Returns null rather than asserting, so callers may poll while the application is
            // missing.
            return app == null ? null : app.getNode(h.webModule, "sample.war");
        }
    }
}
