// Stand-in for the host's cluster identity: names a cluster or cluster member by its properties
// (e.g. CELLNAME, CLUSTERNAME, NODENAME, MEMBERNAME); equal properties mean the same identity.
package com.ibm.wsspi.cluster;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Identity {

    private final Map properties;

    public Identity(Map properties) {
        this.properties = Collections.unmodifiableMap(new HashMap(properties));
    }

    public Map getProperties() {
        return properties;
    }

    public boolean equals(Object o) {
        return o instanceof Identity && properties.equals(((Identity) o).properties);
    }

    public int hashCode() {
        return properties.hashCode();
    }

    public String toString() {
        return "Identity" + properties;
    }
}
