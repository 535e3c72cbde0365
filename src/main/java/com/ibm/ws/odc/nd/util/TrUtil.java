package com.ibm.ws.odc.nd.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.ffdc.FFDCFilter;

/**
 * Trace helpers shared by the ODC classes: every class registers its trace component in the ODC
 * trace group here, and caught exceptions are reported through the same few calls, which record
 * first-failure data and write the warning or error with the exception and its stack.
 */
public class TrUtil {

    /** Trace group of every ODC class, so one trace specification "ODC=all" covers them. */
    public static final String TRACE_GROUP = "ODC";

    /** Registers the trace component of an ODC class in the ODC trace group. */
    public static TraceComponent register(Class c) {
        // Every ODC class registers through here, so all of them share one group name.
        return Tr.register(c, TRACE_GROUP, null);
    }

    /**
     * Records first-failure data for t, naming the source and the method (the probe). The source
     * may be a class, an object, a name or null; nothing is written to the log.
     */
    public static void ffdc(Throwable t, Object source, String method, TraceComponent tc) {
        // A Class source is passed as no object. Any other source, including a String, is passed
        // as the object of the record. The method name becomes the probe.
        FFDCFilter.processException(t, sourceName(source, tc), method, source instanceof Class ? null : source);
        if (tc.isDebugEnabled())
            Tr.debug(tc, method + " recorded " + t);
    }

    /** Records first-failure data for t and writes a warning with it. */
    public static void warning(Throwable t, Object source, String method, TraceComponent tc) {
        ffdc(t, source, method, tc);
        // First-failure data is recorded before the log line, so both name the same probe.
        Tr.warning(tc, sourceName(source, tc) + "." + method + ": " + t, t);
    }

    /** Records first-failure data for t and writes an error with it; the text says what failed. */
    public static void error(Throwable t, Object source, String text, TraceComponent tc) {
        // Here the text also serves as the probe, so different texts give different probes.
        ffdc(t, source, text, tc);
        Tr.error(tc, sourceName(source, tc) + ": " + text + ": " + t, t);
    }

    /** As error(t, source, text, tc), with the method recorded as the probe apart from the text. */
    public static void error(Throwable t, String text, Object source, String method, TraceComponent tc) {
        // Keeps the probe fixed to the method while the text varies from call to call.
        ffdc(t, source, method, tc);
        Tr.error(tc, sourceName(source, tc) + "." + method + ": " + text + ": " + t, t);
    }

    /** The name a report gives its source: a class's or name's own, an object's class, or tc's. */
    private static String sourceName(Object source, TraceComponent tc) {
        // Class and String are checked before getClass(), or a name source would be reported as
        // "java.lang.String". For example, "Foo" gives "Foo", a Bar instance gives Bar's full
        // class name, and null gives tc's name.
        if (source == null)
            return tc.getName();
        if (source instanceof Class)
            return ((Class) source).getName();
        if (source instanceof String)
            return (String) source;
        return source.getClass().getName();
    }
}
