// Stand-in for the host's notice of one changed repository document: its URI and the change type
// (0 added, 1 deleted, 2 modified).
package com.ibm.websphere.management.repository;

public class ConfigChangeNotifier {

    public static final int ADDED = 0;
    public static final int DELETED = 1;
    public static final int MODIFIED = 2;

    private final String uri;
    private final int changeType;

    public ConfigChangeNotifier(String uri, int changeType) {
        this.uri = uri;
        this.changeType = changeType;
    }

    public String getUri() {
        return uri;
    }

    public int getChangeType() {
        return changeType;
    }

    public String toString() {
        return "ConfigChangeNotifier[" + uri + ", type=" + changeType + "]";
    }
}
