// Stand-in for the host's platform helper: says whether this JVM runs on z/OS (os.name) and, there,
// which region it plays, from the system property odc.zosJvm ("control", "servant" or "cra").
package com.ibm.ws.util;

public class PlatformHelper {

    public boolean isZOS() {
        return "z/OS".equalsIgnoreCase(System.getProperty("os.name")) || "OS/390".equalsIgnoreCase(System.getProperty("os.name"));
    }

    public boolean isControlJvm() {
        return isRegion("control");
    }

    public boolean isServantJvm() {
        return isRegion("servant");
    }

    /** A servant of a base application server: the same region as isServantJvm here. */
    public boolean isBaseServantJvm() {
        return isRegion("servant");
    }

    public boolean isCRAJvm() {
        return isRegion("cra");
    }

    private boolean isRegion(String region) {
        return isZOS() && region.equalsIgnoreCase(System.getProperty("odc.zosJvm"));
    }
}
