// Stand-in for the host's runtime view of the configuration repository for one cell, node and
// server: its configuration root.
package com.ibm.ws.runtime.service;

public class Repository {

    private final ConfigRoot configRoot;

    public Repository(ConfigRoot configRoot) {
        this.configRoot = configRoot;
    }

    public ConfigRoot getConfigRoot() {
        return configRoot;
    }

    public String toString() {
        return "Repository[" + configRoot + "]";
    }
}
