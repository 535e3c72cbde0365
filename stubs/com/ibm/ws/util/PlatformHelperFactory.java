// Stand-in for the host's platform helper factory: one helper for the process.
package com.ibm.ws.util;

public class PlatformHelperFactory {

    private static final PlatformHelper HELPER = new PlatformHelper();

    public static PlatformHelper getPlatformHelper() {
        return HELPER;
    }
}
