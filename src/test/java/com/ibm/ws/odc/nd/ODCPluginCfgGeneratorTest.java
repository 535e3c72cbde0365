/*
 * Starts the sample deployment manager once for the class and checks the plugin-cfg files its
 * generator writes. Each test rewrites cell.xml with custom properties that define generation
 * definitions. It either goes through the config repository, whose listeners regenerate, or writes
 * the file directly and then calls forceGeneration, which reads it. The output is checked by
 * parsing the XML and comparing sorted lists of attribute values. Shared static state is the
 * sample's first output, read at start; a temporary output directory; and the live target tree,
 * whose server states some tests change and restore.
 */
package com.ibm.ws.odc.nd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.websphere.management.repository.ConfigRepositoryFactory;
import com.ibm.websphere.management.repository.Document;
import com.ibm.websphere.management.repository.DocumentContentSource;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.runtime.SampleProcess;
import com.ibm.ws.runtime.WebServerAdminServer;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The plugin-cfg generator as the start makes it in the deployment manager of the sample cell: the
 * sample's generation definition, regeneration on tree and cell changes, the update script, forced
 * generation, propagation to the web server, and the routing and ODR selection rules.
 */
public class ODCPluginCfgGeneratorTest {

    /**
     * Supplies the node types and the serverState descriptor that the tests use to walk and change
     * the target tree.
     */
    private static final ODCHelper h = ODCHelper.getInstance();
    private static final String CELL_XML = "cells/sampleCell/cell.xml";
    /**
     * The sample's own definition writes here while the process starts; the first test reads what
     * it wrote.
     */
    private static final File SAMPLE_OUT = new File("target/plugin-cfg/webserver1/plugin-cfg.xml");
    /**
     * Routes cluster1 directly; most definitions use it, so their output matches the sample's
     * route.
     */
    private static final String DIRECT = "cluster:*/cluster1=direct";

    /**
     * Null when the start wrote no file, which the first test rejects.
     */
    private static String sampleOutput;
    private static File out;

    @BeforeClass
    public static void startDmgr() throws Exception {
        // Deleted first so that a file left by an earlier run cannot pass for one written by this
        // start.
        SAMPLE_OUT.delete();
        System.setProperty("was.repository.pollInterval", "0"); // config files change only when a test says so
        // The start creates the generator for the sample's definition, so SAMPLE_OUT exists once
        // this returns.
        SampleProcess.start("dmgrNode", "dmgr", "DeploymentManager", "DEPLOYMENT_MANAGER");
        // Captured now because later tests replace cell.xml and with it the sample's definition.
        sampleOutput = SAMPLE_OUT.isFile() ? read(SAMPLE_OUT) : null;
        // Every definition writes out/<def>.xml here, and each test uses its own definition names,
        // so the tests do not overwrite each other's files.
        out = Files.createTempDirectory("plugincfg").toFile();
    }

    @AfterClass
    public static void stopDmgr() {
        SampleProcess.stop();
    }

    @Test
    public void sampleDefinitionWritesThePluginCfgOfTheSample() throws Exception {
        assertNotNull(sampleOutput);
        org.w3c.dom.Document doc = parse(sampleOutput);
        assertEquals(List.of("cluster1"), attrs(doc, "ServerCluster", "Name"));
        assertEquals(List.of("sampleCell_appNode_member1", "sampleCell_appNode_member2"), attrs(doc, "Server", "Name"));
        assertEquals(List.of("localhost:9081:http", "localhost:9082:http"), transports(doc));
        assertEquals(List.of("/sample/*"), attrs(doc, "Uri", "Name"));
        assertEquals(List.of("*:9060", "*:9080", "localhost:80"), attrs(doc, "VirtualHost", "Name"));
        // Each Route is reduced to its virtual host group, URI group and cluster joined by "|";
        // the sample has exactly one.
        assertEquals(List.of("/cell/sampleCell/vhostGroup/default_host|/cell/sampleCell/application/sampleApp/webModule/sample.war|cluster1"),
                joined(doc.getDocumentElement(), "Route", "|", "VirtualHostGroup", "UriGroup", "ServerCluster"));
    }

    @Test
    public void treeChangeRewritesTheFileAndAnUnchangedResultIsNotWritten() throws Exception {
        // The assertion right after expects the regeneration triggered by this update to have
        // finished when update returns.
        updateCell(definition("tree", DIRECT));
        File f = new File(path("tree"));
        assertTrue(f.isFile());
        // The marker text differs from any generated XML, so it survives only if the generator
        // decides its new result equals the last one and skips the write.
        Files.writeString(f.toPath(), "unchanged");
        setState("member1", "STARTED"); // relevant, but the file comes out the same
        assertEquals("unchanged", read(f));

        // Adds a 9443 alias after the 9080 one, which should add a "*:9443" VirtualHost to the
        // output.
        String hosts = read(config("cells/sampleCell/virtualhosts.xml"))
                .replace("port=\"9080\"/>", "port=\"9080\"/><aliases xmi:id=\"HostAlias_9\" hostname=\"*\" port=\"9443\"/>");
        ConfigRepositoryFactory.getConfigRepository().update(content("cells/sampleCell/virtualhosts.xml", hosts));
        // This regeneration is awaited by polling, at most 100 times 100 ms, about 10 seconds;
        // readIfThere covers the moment the file is missing.
        for (int i = 0; i < 100 && !readIfThere(f).contains("*:9443"); i++)
            Thread.sleep(100);
        assertTrue(attrs(parse(read(f)), "VirtualHost", "Name").contains("*:9443"));
    }

    @Test
    public void updateScriptRunsWithTheNewFile() throws Exception {
        File copy = new File(out, "script-copy.xml");
        // The script is a shell command run after the file is written; an equal copy shows it ran
        // after the new file was complete.
        updateCell(definition("script", DIRECT) + property("ODCPluginCfgUpdateScript_script", "cp " + path("script") + " " + copy));
        assertEquals(read(new File(path("script"))), read(copy));
    }

    @Test(timeout = 30000)
    public void updateScriptWithMuchOutputDoesNotBlock() throws Exception {
        File copy = new File(out, "loud-copy.xml");
        // seq prints 100000 lines before the copy, so the test finishes within the timeout only if
        // the script's output is read while it runs.
        writeCell(definition("loud", DIRECT) + property("ODCPluginCfgUpdateScript_loud", "seq 1 100000;cp " + path("loud") + " " + copy));
        force("ODCPluginCfgOutputPath_loud");
        assertTrue(copy.isFile());
    }

    @Test
    public void forceGenerationWritesTheNamedDefinitionsOnly() throws Exception {
        writeCell(definition("a", DIRECT) + definition("b", DIRECT));
        // Names are comma separated property keys; the second has no definition, so it gets the
        // "Unable to locate" message while a still completes.
        String result = force("ODCPluginCfgOutputPath_a,ODCPluginCfgRoutingPolicy_nosuch");
        assertTrue(result, result.contains("Generation completed successfully"));
        assertTrue(result, result.contains("Unable to locate the generation definition"));
        assertTrue(new File(path("a")).isFile());
        // b is defined in the same cell.xml but was not named, so it must not be generated.
        assertFalse(new File(path("b")).exists());
    }

    @Test
    public void unmanagedWebServerGetsTheFileThroughItsAdminServer() throws Exception {
        File ws = new File(out, "ws-unmanaged");
        String result = propagate(ws, "admin", "unmanaged");
        assertTrue(result, result.contains("Generation completed successfully"));
        // The admin server stores the upload under its root at plugins/config/<web
        // server>/plugin-cfg.xml.
        assertEquals(read(new File(path("unmanaged"))), read(new File(ws, "plugins/config/webserver1/plugin-cfg.xml")));
    }

    @Test
    public void managedWebServerGetsTheFileInTheRepository() throws Exception {
        File serverXml = config("cells/sampleCell/nodes/appNode/servers/webserver1/server.xml");
        String original = read(serverXml);
        // With the userid blanked, the test expects propagation to store the file in the
        // repository next to webserver1's server.xml instead of uploading it.
        Files.writeString(serverXml.toPath(), original.replace("userid=\"admin\"", "userid=\"\""));
        try {
            writeCell(definition("managed", DIRECT) + property("ODCPluginCfgUpdateScript_managed", "autoPropagate:*:*:webserver1"));
            force("ODCPluginCfgOutputPath_managed");
        } finally {
            // Restored before the assertion so that later tests see the original server.xml even
            // if generation throws.
            Files.writeString(serverXml.toPath(), original);
        }
        assertEquals(read(new File(path("managed"))), read(config("cells/sampleCell/nodes/appNode/servers/webserver1/plugin-cfg.xml")));
    }

    @Test
    public void unauthorizedUploadIsReportedAndNotThrown() throws Exception {
        File ws = new File(out, "ws-401");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Failures of the upload are expected on System.err, so it is captured here and restored
        // in the finally block.
        System.setErr(new PrintStream(captured, true));
        String result;
        try {
            result = propagate(ws, "not-the-password", "unauthorized");
        } finally {
            System.setErr(err);
        }
        assertTrue(result, result.contains("Generation completed successfully"));
        assertTrue(captured.toString(), captured.toString().contains("authorization failure"));
        // The rejected upload must leave nothing under the admin server's root.
        assertFalse(new File(ws, "plugins").exists());
    }

    /** One definition per routing policy element: each matcher with one of the actions, and a miss. */
    @Test
    public void routingPolicyActionsByWebModuleVirtualHostClusterAndNodeGroup() throws Exception {
        ODCTreeImpl tree = (ODCTreeImpl) TargetTree.getTree();
        tree.performTransaction(args -> {
            ODCNode cell = tree.getRoot().getNode(h.cell, "sampleCell");
            tree.createNode("ng1", h.nodeGroup, cell).addChild(cell.getNode(h.node, "appNode"));
        }, null);
        // Definitions wm, vh and ng should each produce a route; cl uses the action none, and miss
        // names an application that is not deployed, so neither should write a file.
        writeCell(definition("wm", "webModule:sampleCell/sampleApp=ODR=appNode:odr1") + property("ODCPluginCfgOdrList_wm", "*:*:*")
                + definition("vh", "virtualHost:*/default_host=direct")
                + definition("cl", "cluster:*/cluster1=none") + definition("ng", "nodeGroup:*/ng1=direct")
                + definition("miss", "webModule:*/otherApp=ODR"));
        force("ODCPluginCfgOutputPath_wm,ODCPluginCfgOutputPath_vh,ODCPluginCfgOutputPath_cl,ODCPluginCfgOutputPath_ng,ODCPluginCfgOutputPath_miss");

        org.w3c.dom.Document wm = written("wm");
        // The ODR route gets a cluster named after the ODR's path, with odr1 as its only primary
        // server on port 8090.
        assertEquals(List.of("/cell/sampleCell/cluster/appNode:odr1"), attrs(wm, "ServerCluster", "Name"));
        assertEquals(List.of("sampleCell_appNode_odr1"), attrs(wm, "PrimaryServers", "Server", "Name"));
        assertEquals(List.of("localhost:8090:http"), transports(wm));
        assertEquals(List.of("cluster1"), attrs(written("vh"), "ServerCluster", "Name"));
        assertEquals(List.of("cluster1"), attrs(written("ng"), "ServerCluster", "Name"));
        assertFalse(new File(path("cl")).exists());
        assertFalse(new File(path("miss")).exists());
    }

    /**
     * odr1 is stopped in the deployment manager's tree until a test says otherwise. A definition
     * that selects no ODR has no route and writes no file, and leaves the file it wrote before.
     */
    @Test
    public void odrListAndOdrClusterListSelectTheOdrsStoppedOrNot() throws Exception {
        // odr1 is STOPPED at this point, so each definition with includeStopped true can select
        // it, while "started" (false) cannot.
        writeCell(odrs("list", "OdrList", "sampleCell:appNode:odr1", true) + odrs("backup", "OdrList", "[sampleCell:appNode:odr1]", true)
                + odrs("clusters", "OdrClusterList", "*:appNode:odr1", true) + odrs("other", "OdrList", "sampleCell:appNode:odr2", true)
                + odrs("started", "OdrList", "*:*:odr1", false));
        force("ODCPluginCfgOutputPath_list,ODCPluginCfgOutputPath_backup,ODCPluginCfgOutputPath_clusters,ODCPluginCfgOutputPath_other,"
                + "ODCPluginCfgOutputPath_started");
        List<String> odr1 = List.of("sampleCell_appNode_odr1");
        assertEquals(odr1, attrs(written("list"), "PrimaryServers", "Server", "Name"));
        // The bracketed entry makes odr1 a backup server instead of a primary one.
        assertEquals(odr1, attrs(written("backup"), "BackupServers", "Server", "Name"));
        assertEquals(odr1, attrs(written("clusters"), "PrimaryServers", "Server", "Name"));
        assertFalse(new File(path("other")).exists());
        assertFalse(new File(path("started")).exists());

        // The state change is undone in the finally block so that other tests still find odr1
        // stopped.
        setState("odr1", "STARTED");
        try {
            force("ODCPluginCfgOutputPath_started");
        } finally {
            setState("odr1", "STOPPED");
        }
        assertEquals(odr1, attrs(written("started"), "PrimaryServers", "Server", "Name"));
        // odr1 is stopped again, so this run selects no ODR and writes nothing; the assertion
        // finds the file from the STARTED run.
        force("ODCPluginCfgOutputPath_started");
        assertEquals(odr1, attrs(written("started"), "PrimaryServers", "Server", "Name"));
    }

    /** Default generation, as in an ODR, with the cell scope and a routing policy from the system property. */
    @Test
    public void routePolicyPropertyStillHoldsAfterACellChange() throws Exception {
        File proxy = config("cells/sampleCell/nodes/dmgrNode/servers/dmgr/proxy-settings.xml");
        // Gives the deployment manager the proxy settings of odr1, as an ODR process would have
        // them; the copy is deleted in the finally block.
        Files.copy(config("cells/sampleCell/nodes/appNode/servers/odr1/proxy-settings.xml").toPath(), proxy.toPath());
        // Default generation writes plugin-cfg.xml into this directory, which is read at the end.
        System.setProperty("ODCPluginXmlDir", new File(out, "default").getPath());
        System.setProperty(ODCPluginCfgGenerator.CUSTOMPROP_ODR_INCLUDE_STOPPED, "true"); // without the policy: odr1
        System.setProperty(ODCPluginCfgGenerator.CUSTOMPROP_ROUTE_POLICY, DIRECT);
        // Built without the second argument that force passes, for the default generation
        // described above.
        ODCPluginCfgGenerator generator = new ODCPluginCfgGenerator(TargetTree.getTree());
        try {
            generator.start();
            // The cell change makes the running generator regenerate; the routing policy from the
            // system property must still apply, so the output must have only cluster1.
            updateCell(definition("cellChange", DIRECT));
        } finally {
            generator.stop();
            System.clearProperty("ODCPluginXmlDir");
            System.clearProperty(ODCPluginCfgGenerator.CUSTOMPROP_ODR_INCLUDE_STOPPED);
            System.clearProperty(ODCPluginCfgGenerator.CUSTOMPROP_ROUTE_POLICY);
            proxy.delete();
        }
        assertEquals(List.of("cluster1"), attrs(parse(read(new File(out, "default/plugin-cfg.xml"))), "ServerCluster", "Name"));
    }

    @Test
    public void disabledDefinitionWritesNothing() throws Exception {
        // The Disabled property is the only difference between the two definitions.
        updateCell(definition("on", DIRECT) + definition("off", DIRECT) + property("ODCPluginCfgDisabled_off", "true"));
        assertTrue(new File(path("on")).isFile());
        assertFalse(new File(path("off")).exists());
    }

    // --- helpers

    /** Starts an admin server with the given password, points the web server at it and propagates definition def. */
    private static String propagate(File root, String password, String def) throws Exception {
        // Port 0 lets the admin server pick a free port, read back with getPort.
        WebServerAdminServer admin = new WebServerAdminServer(root, 0, "admin", password).start();
        File index = config("cells/sampleCell/nodes/appNode/serverindex.xml");
        String original = read(index);
        // Points the admin port in appNode's serverindex.xml, which the sample has as 8008, at
        // this admin server; the original text is written back afterwards.
        Files.writeString(index.toPath(), original.replace("port=\"8008\"", "port=\"" + admin.getPort() + "\""));
        try {
            writeCell(definition(def, DIRECT) + property("ODCPluginCfgUpdateScript_" + def, "autoPropagate:sampleCell:*:webserver1"));
            return force("ODCPluginCfgOutputPath_" + def);
        } finally {
            Files.writeString(index.toPath(), original);
            admin.stop();
        }
    }

    private static void setState(String server, String state) throws Exception {
        ODCTreeImpl tree = (ODCTreeImpl) TargetTree.getTree();
        // Runs as a transaction so that listeners, such as a running generator, hear of the state
        // change when it commits.
        tree.performTransaction(args -> tree.getRoot().getNode(h.cell, "sampleCell").getNode(h.node, "appNode")
                .getNode(h.server, server).setProperty(h.serverState, state), null);
    }

    /** Generates the named definitions with a generator made as the start makes it. */
    private static String force(String names) throws Exception {
        // Returns the generator's report text, which the tests search for its success and error
        // messages.
        return new ODCPluginCfgGenerator(TargetTree.getTree(), true).forceGeneration(names);
    }

    private static String path(String def) {
        return new File(out, def + ".xml").getPath();
    }

    private static String definition(String def, String policy) {
        // includeStopped is always true here, so a definition can also select stopped ODRs such as
        // odr1.
        return property("ODCPluginCfgOutputPath_" + def, path(def)) + property("ODCPluginCfgOdrIncludeStopped_" + def, "true")
                + property("ODCPluginCfgRoutingPolicy_" + def, policy);
    }

    private static String odrs(String def, String list, String value, boolean includeStopped) {
        // list is "OdrList" or "OdrClusterList", giving for example ODCPluginCfgOdrList_list.
        return property("ODCPluginCfgOutputPath_" + def, path(def)) + property("ODCPluginCfg" + list + "_" + def, value)
                + property("ODCPluginCfgOdrIncludeStopped_" + def, String.valueOf(includeStopped));
    }

    private static String property(String name, String value) {
        // Values are put in as is, without XML escaping.
        return "<properties name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    private static String cellXml(String properties) {
        // Each call yields a whole cell.xml, so writing it drops every definition written before.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><topology.cell:Cell xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\""
                + " xmlns:topology.cell=\"urn:odc-sample:topology.cell\" name=\"sampleCell\">" + properties + "</topology.cell:Cell>";
    }

    /** Writes cell.xml without telling anyone, for forceGeneration to read. */
    private static void writeCell(String properties) throws Exception {
        // Since polling is off, nothing notices this write until forceGeneration reads cell.xml
        // again.
        Files.writeString(config(CELL_XML).toPath(), cellXml(properties));
    }

    /** Changes cell.xml through the repository, so its listeners hear of it. */
    private static void updateCell(String properties) throws Exception {
        ConfigRepositoryFactory.getConfigRepository().update(content(CELL_XML, cellXml(properties)));
    }

    private static DocumentContentSource content(String uri, String text) {
        // The document URI is relative to the repository root, as config() resolves it against
        // SampleProcess.config.
        return new DocumentContentSource(new Document(uri), new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static File config(String uri) {
        return new File(SampleProcess.config, uri);
    }

    private static String read(File f) throws Exception {
        // ISO-8859-1 maps each byte to one char, so any file reads without decoding errors, and
        // parse turns the text back into the same bytes.
        return Files.readString(f.toPath(), StandardCharsets.ISO_8859_1);
    }

    /** The file that definition def wrote, parsed. */
    private static org.w3c.dom.Document written(String def) throws Exception {
        return parse(read(new File(path(def))));
    }

    /** The file's text; "" while it is missing, as between the generator's delete of the old file and its rename of the new. */
    private static String readIfThere(File f) throws Exception {
        try {
            return read(f);
        } catch (NoSuchFileException gone) {
            return "";
        }
    }

    private static org.w3c.dom.Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** The sorted values of attribute attr of the elements named tag within the elements named within. */
    private static List<String> attrs(org.w3c.dom.Document doc, String within, String tag, String attr) {
        List<String> l = new ArrayList<String>();
        NodeList outer = doc.getElementsByTagName(within);
        for (int i = 0; i < outer.getLength(); i++)
            l.addAll(joined((Element) outer.item(i), tag, "", attr));
        Collections.sort(l);
        return l;
    }

    private static List<String> attrs(org.w3c.dom.Document doc, String tag, String attr) {
        return joined(doc.getDocumentElement(), tag, "", attr);
    }

    private static List<String> transports(org.w3c.dom.Document doc) {
        // Each Transport becomes Hostname:Port:Protocol, for example "localhost:9081:http".
        return joined(doc.getDocumentElement(), "Transport", ":", "Hostname", "Port", "Protocol");
    }

    /** For each element named tag under e, its values of the attributes names joined by sep; sorted. */
    private static List<String> joined(Element e, String tag, String sep, String... names) {
        List<String> l = new ArrayList<String>();
        NodeList nodes = e.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            List<String> values = new ArrayList<String>();
            for (String name : names)
                values.add(((Element) nodes.item(i)).getAttribute(name));
            l.add(String.join(sep, values));
        }
        Collections.sort(l);
        return l;
    }
}
