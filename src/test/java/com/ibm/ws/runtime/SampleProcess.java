package com.ibm.ws.runtime;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * For tests: starts the host stand-in's server process as one process of the sample cell
 * (stubs/config), on a copy of the sample in a temporary folder, so tests may edit the
 * configuration; the copy's "install" folder is the install root. A test class starts it once
 * and stops it after its tests.
 */
public class SampleProcess {

    public static final String CELL = "sampleCell";

    /** The copy of the sample's configuration folder, once start has run. */
    public static File config;

    private static ServerProcess process;

    public static void start(String node, String server, String processType, String serverType) throws Exception {
        // Each start gets a new temporary folder, so every test class begins from an unedited
        // copy. Earlier copies are not removed.
        Path copy = Files.createTempDirectory("odc-sample");
        Path sample = Paths.get("stubs", "config");
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk yields each folder before its contents, so folders exist before files are
            // copied into them. REPLACE_EXISTING lets the root copy onto the new empty temporary
            // folder.
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, copy.resolve(sample.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        config = copy.toFile();
        // Set before the start, so the process runs on the copy and under the given cell, node and
        // server.
        System.setProperty("was.repository.root", config.getPath());
        System.setProperty("was.install.root", new File(config, "install").getPath());
        System.setProperty("odc.cellName", CELL);
        System.setProperty("odc.nodeName", node);
        System.setProperty("odc.serverName", server);
        System.setProperty("odc.processType", processType);
        System.setProperty("odc.serverType", serverType);
        process = ServerProcess.start();
    }

    /** Stops the process, if start got as far as starting it. */
    public static void stop() {
        // process is null if start failed before the server process was made.
        if (process != null)
            process.stop();
    }
}
