// Stand-in for the host's configuration model enumeration: how sessions are persisted.
package com.ibm.websphere.models.config.applicationserver.webcontainer;

import com.ibm.websphere.models.config.ModelEnumerator;

public enum SessionPersistenceKind implements ModelEnumerator {
    NONE, DATABASE, DATA_REPLICATION
}
