// Stand-in for the host's repository factory: a repository over the configuration folder root
// (the folder holding "cells"), scoped to a cell and, where given, a node and server.
package com.ibm.ws.runtime.service;

import java.io.File;

public class RepositoryFactory {

    public static Repository createRepository(String root, String cell, String node, String server) {
        if (root == null || cell == null)
            throw new IllegalArgumentException("repository root and cell are required: " + root + ", " + cell);
        return new Repository(new ConfigRootImpl(new File(root), cell, node, server));
    }
}
