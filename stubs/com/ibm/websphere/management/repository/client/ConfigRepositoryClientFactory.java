// Stand-in for the host's remote repository client factory. The cell's repository is one folder
// shared by every process of a run, so the client works on that folder directly; the connection
// properties (host, port, "location") need no use here.
package com.ibm.websphere.management.repository.client;

import java.util.Properties;

import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.repository.ConfigRepository;
import com.ibm.websphere.management.repository.ConfigRepositoryFactory;

public class ConfigRepositoryClientFactory {

    public static ConfigRepository getConfigRepositoryClient(Properties props) throws AdminException {
        try {
            return ConfigRepositoryFactory.getConfigRepository();
        } catch (IllegalStateException e) {
            throw new AdminException("no repository for " + props, e);
        }
    }
}
