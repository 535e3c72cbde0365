// Stand-in for the host's configuration root implementation over a folder laid out as the cell's
// configuration tree. Documents are loaded into model objects through the host's resource set.
package com.ibm.ws.runtime.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

import com.ibm.websphere.resource.WASResourceSetImpl;

public class ConfigRootImpl implements ConfigRoot {

    private final File root;
    private final String[] values = new String[SERVER + 1];

    public ConfigRootImpl(File root, String cell, String node, String server) {
        this.root = root;
        values[CELL] = cell;
        values[NODE] = node;
        values[SERVER] = server;
    }

    public synchronized void setValue(int level, String value) {
        values[level] = value;
    }

    public String getAbsolutePath(int level, String relativePath) {
        File dir = folder(level);
        return relativePath == null || relativePath.isEmpty() ? dir.getAbsolutePath() : new File(dir, relativePath).getAbsolutePath();
    }

    public Resource getResource(int level, String relativePath) throws Exception {
        return getResourceAbsolute(getAbsolutePath(level, relativePath));
    }

    /** The document at an absolute file path, loaded; FileNotFoundException when missing. */
    public Resource getResourceAbsolute(String path) throws IOException {
        File f = new File(path);
        if (!f.isFile())
            throw new FileNotFoundException(path);
        Resource r = new WASResourceSetImpl().createResource(URI.createFileURI(f.getAbsolutePath()));
        if (r == null)
            throw new IOException("no loader for " + path);
        r.load(Collections.emptyMap());
        return r;
    }

    private synchronized File folder(int level) {
        File cell = new File(new File(root, "cells"), need(CELL));
        switch (level) {
            case CELL: return cell;
            case APPLICATION: return new File(new File(cell, "applications"), need(APPLICATION));
            case CLUSTER: return new File(new File(cell, "clusters"), need(CLUSTER));
            case NODE: return new File(new File(cell, "nodes"), need(NODE));
            case SERVER: return new File(new File(new File(new File(cell, "nodes"), need(NODE)), "servers"), need(SERVER));
            default: throw new IllegalArgumentException("no scope level " + level);
        }
    }

    private String need(int level) {
        if (values[level] == null)
            throw new IllegalStateException("scope level " + level + " not set in " + this);
        return values[level];
    }

    public String toString() {
        return "ConfigRoot[" + root + " " + String.join("/", String.valueOf(values[CELL]), String.valueOf(values[NODE]), String.valueOf(values[SERVER])) + "]";
    }
}
