// Stand-in for the host's trace component: one named, grouped source of trace whose enabled
// levels come from the trace specification that Tr reads from the "trace.spec" system property.
package com.ibm.ejs.ras;

public class TraceComponent {

    private final String name;
    private final String group;
    private final String bundle;
    private final int level;

    TraceComponent(String name, String group, String bundle, int level) {
        this.name = name;
        this.group = group;
        this.bundle = bundle;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public String getResourceBundleName() {
        return bundle;
    }

    /** Whether records of the given level (Tr.DEBUG ... Tr.FATAL) are written. */
    boolean isEnabled(int recordLevel) {
        return level <= recordLevel;
    }

    public boolean isDebugEnabled() {
        return level <= Tr.DEBUG;
    }

    public boolean isEntryEnabled() {
        return level <= Tr.ENTRY_EXIT;
    }

    public boolean isDetailEnabled() {
        return level <= Tr.DETAIL;
    }

    public boolean isInfoEnabled() {
        return level <= Tr.INFO;
    }

    public String toString() {
        return name + (group == null ? "" : "[" + group + "]");
    }
}
