// Stand-in for the host's repository factory: the repository of this process, over the folder
// named by the system property was.repository.root.
package com.ibm.websphere.management.repository;

import java.io.File;

public class ConfigRepositoryFactory {

    public static final String ROOT_PROPERTY = "was.repository.root";

    public static ConfigRepository getConfigRepository() {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null)
            throw new IllegalStateException(ROOT_PROPERTY + " not set");
        return new ConfigRepository(new File(root));
    }
}
