// Stand-in for the host's repository change event: the documents changed together, in order.
package com.ibm.websphere.management.repository;

import java.util.Arrays;

public class ConfigRepositoryEvent {

    private final ConfigChangeNotifier[] changes;

    public ConfigRepositoryEvent(ConfigChangeNotifier[] changes) {
        this.changes = changes;
    }

    public ConfigChangeNotifier[] getChanges() {
        return changes;
    }

    public String toString() {
        return "ConfigRepositoryEvent" + Arrays.toString(changes);
    }
}
