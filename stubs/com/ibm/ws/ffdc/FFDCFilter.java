// Stand-in for the host's first-failure data capture: each reported exception is written to
// System.err with a timestamp, its source id, probe id and the reporting object, then its stack.
package com.ibm.ws.ffdc;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FFDCFilter {

    public static void processException(Throwable th, String sourceId, String probeId) {
        processException(th, sourceId, probeId, null);
    }

    public static void processException(Throwable th, String sourceId, String probeId, Object callerThis) {
        synchronized (System.err) {
            System.err.println("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()) + "] FFDC "
                               + sourceId + " probe " + probeId + (callerThis == null ? "" : " in " + callerThis.getClass().getName()) + ": " + th);
            th.printStackTrace(System.err);
        }
    }
}
