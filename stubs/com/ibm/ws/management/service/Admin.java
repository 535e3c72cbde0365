// Stand-in for the host's admin runtime service: registers listeners for changes of the
// configuration repository, which tells them of every document it creates, updates or deletes.
package com.ibm.ws.management.service;

import com.ibm.websphere.management.repository.ConfigRepository;

public class Admin {

    public void addConfigChangeListener(ConfigChangeListener listener) {
        ConfigRepository.addConfigChangeListener(listener);
    }

    public void removeConfigChangeListener(ConfigChangeListener listener) {
        ConfigRepository.removeConfigChangeListener(listener);
    }
}
