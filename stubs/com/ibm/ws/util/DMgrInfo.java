// Stand-in for the host's deployment manager lookup: finds the node and server name of a cell's
// deployment manager in the configuration repository (the folder named by was.repository.root),
// as the server entry of type DEPLOYMENT_MANAGER in one of the cell's nodes' serverindex.xml.
package com.ibm.ws.util;

import java.io.File;
import java.util.Iterator;

import com.ibm.websphere.management.repository.ConfigRepositoryFactory;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.RepositoryFactory;

public class DMgrInfo {

    /** { node name, server name } of the cell's deployment manager. */
    public static String[] getDMgrNodeAndServerName(String cellName) throws Exception {
        String root = System.getProperty(ConfigRepositoryFactory.ROOT_PROPERTY);
        File[] nodes = new File(root, "cells" + File.separator + cellName + File.separator + "nodes").listFiles(File::isDirectory);
        if (nodes == null)
            throw new IllegalStateException("no nodes of cell " + cellName + " under " + root);
        for (File node : nodes) {
            if (!new File(node, "serverindex.xml").isFile())
                continue;
            ConfigRoot cr = RepositoryFactory.createRepository(root, cellName, node.getName(), null).getConfigRoot();
            ServerIndex index = (ServerIndex) cr.getResource(ConfigRoot.NODE, "serverindex.xml").getContents().get(0);
            for (Iterator i = index.getServerEntries().iterator(); i.hasNext();) {
                ServerEntry entry = (ServerEntry) i.next();
                if ("DEPLOYMENT_MANAGER".equals(entry.getServerType()))
                    return new String[] { node.getName(), entry.getServerName() };
            }
        }
        throw new IllegalStateException("no deployment manager in cell " + cellName);
    }
}
