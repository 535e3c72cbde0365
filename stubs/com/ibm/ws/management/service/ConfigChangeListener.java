// Stand-in for the host's listener to changes of configuration repository documents.
package com.ibm.ws.management.service;

import com.ibm.websphere.management.repository.ConfigRepositoryEvent;

public interface ConfigChangeListener {

    void configChanged(ConfigRepositoryEvent event);
}
