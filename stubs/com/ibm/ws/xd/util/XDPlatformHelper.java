// Stand-in for the host's extended-deployment platform helper: whether this JVM runs on z/OS.
package com.ibm.ws.xd.util;

import com.ibm.ws.util.PlatformHelperFactory;

public class XDPlatformHelper {

    public static boolean isZOS() {
        return PlatformHelperFactory.getPlatformHelper().isZOS();
    }
}
