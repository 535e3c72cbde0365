// Stand-in for the host's extended-deployment facts about this process: whether it is an on demand
// router in a DMZ (system property odc.dmzOdr=true).
package com.ibm.ws.xd.util;

public class XD {

    public static boolean isDMZOdr() {
        return Boolean.getBoolean("odc.dmzOdr");
    }
}
