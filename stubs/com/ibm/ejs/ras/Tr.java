// Stand-in for the host's trace service: registers trace components and writes their trace
// records, with a timestamp, thread id and component name, to System.out (warnings and errors to
// System.err). The trace specification is read from the "trace.spec" system property in the
// host's form, clauses "pattern=level" separated by ':', e.g. "com.ibm.ws.odc.*=all:*=info".
// A pattern matches a component's name or group, exactly or by a trailing '*'; later clauses win.
// Levels, finest first: all/finest/debug, finer/entryExit, fine/event, detail, config, info,
// audit, warning, severe/error, fatal, off. Components that no clause matches trace at info. A
// record (debug, entry/exit, info ...) is written only when its component's level enables it.
package com.ibm.ejs.ras;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Tr {

    static final int DEBUG = 0;
    static final int ENTRY_EXIT = 1;
    static final int EVENT = 2;
    static final int DETAIL = 3;
    static final int CONFIG = 4;
    static final int INFO = 5;
    static final int AUDIT = 6;
    static final int WARNING = 7;
    static final int ERROR = 8;
    static final int FATAL = 9;
    static final int OFF = 10;

    public static TraceComponent register(Class c, String group, String bundle) {
        return register(c.getName(), group, bundle);
    }

    public static TraceComponent register(String name, String group, String bundle) {
        return new TraceComponent(name, group, bundle, levelFor(name, group, System.getProperty("trace.spec", "")));
    }

    /** The level the last matching clause of spec gives to name or group; info when none does. */
    private static int levelFor(String name, String group, String spec) {
        int level = INFO;
        for (String clause : spec.split(":")) {
            int eq = clause.indexOf('=');
            if (eq < 0)
                continue;
            String pattern = clause.substring(0, eq).trim();
            if (matches(pattern, name) || (group != null && matches(pattern, group)))
                level = parseLevel(clause.substring(eq + 1).trim(), level);
        }
        return level;
    }

    private static boolean matches(String pattern, String s) {
        return pattern.endsWith("*") ? s.startsWith(pattern.substring(0, pattern.length() - 1)) : pattern.equals(s);
    }

    private static int parseLevel(String value, int otherwise) {
        switch (value.toLowerCase(Locale.ROOT)) {
            case "all": case "finest": case "debug": case "dump": return DEBUG;
            case "finer": case "entryexit": return ENTRY_EXIT;
            case "fine": case "event": return EVENT;
            case "detail": return DETAIL;
            case "config": return CONFIG;
            case "info": return INFO;
            case "audit": return AUDIT;
            case "warning": return WARNING;
            case "severe": case "error": return ERROR;
            case "fatal": return FATAL;
            case "off": return OFF;
            default: return otherwise;
        }
    }

    public static void entry(TraceComponent tc, String method) {
        write(tc, ENTRY_EXIT, ">", method + " Entry", null, false);
    }

    public static void entry(TraceComponent tc, String method, Object args) {
        write(tc, ENTRY_EXIT, ">", method + " Entry", args, false);
    }

    public static void exit(TraceComponent tc, String method) {
        write(tc, ENTRY_EXIT, "<", method + " Exit", null, false);
    }

    public static void exit(TraceComponent tc, String method, Object result) {
        write(tc, ENTRY_EXIT, "<", method + " Exit", result, false);
    }

    public static void debug(TraceComponent tc, String msg) {
        write(tc, DEBUG, "d", msg, null, false);
    }

    public static void debug(TraceComponent tc, String msg, Object objs) {
        write(tc, DEBUG, "d", msg, objs, false);
    }

    public static void info(TraceComponent tc, String msgKey) {
        write(tc, INFO, "I", message(tc, msgKey, null), null, false);
    }

    public static void info(TraceComponent tc, String msgKey, Object objs) {
        write(tc, INFO, "I", message(tc, msgKey, objs), null, false);
    }

    public static void warning(TraceComponent tc, String msgKey) {
        write(tc, WARNING, "W", message(tc, msgKey, null), null, true);
    }

    public static void warning(TraceComponent tc, String msgKey, Object objs) {
        write(tc, WARNING, "W", message(tc, msgKey, objs), objs instanceof Throwable ? objs : null, true);
    }

    public static void error(TraceComponent tc, String msgKey) {
        write(tc, ERROR, "E", message(tc, msgKey, null), null, true);
    }

    public static void error(TraceComponent tc, String msgKey, Object objs) {
        write(tc, ERROR, "E", message(tc, msgKey, objs), objs instanceof Throwable ? objs : null, true);
    }

    /** Writes a trace record of the given numeric type for tc (at detail level), with optional id and data objects. */
    public static void fireTraceEvent(int type, TraceComponent tc, Object id, String msg, Object objs) {
        write(tc, DETAIL, String.valueOf(type), (id == null ? "" : id + " ") + msg, objs, false);
    }

    /**
     * A message key is looked up in the component's resource bundle and formatted with the
     * arguments; a key the bundle lacks (or no bundle) is written as given, followed by the
     * arguments.
     */
    private static String message(TraceComponent tc, String key, Object objs) {
        Object[] args = objs instanceof Object[] ? (Object[]) objs : (objs == null || objs instanceof Throwable) ? new Object[0] : new Object[] { objs };
        if (tc.getResourceBundleName() != null) {
            try {
                return MessageFormat.format(ResourceBundle.getBundle(tc.getResourceBundleName()).getString(key), args);
            } catch (MissingResourceException e) {
                // not a key of the bundle: write the text itself
            }
        }
        StringBuilder sb = new StringBuilder(key);
        for (Object arg : args)
            sb.append(' ').append(arg);
        return sb.toString();
    }

    /** Writes the record when tc's level enables records of the given level. */
    private static void write(TraceComponent tc, int level, String type, String msg, Object objs, boolean toErr) {
        if (!tc.isEnabled(level))
            return;
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date())).append("] ")
          .append(String.format("%08x", Thread.currentThread().getId())).append(' ')
          .append(shortName(tc.getName())).append(' ').append(type).append(' ').append(msg);
        if (objs instanceof Object[]) {
            for (Object o : (Object[]) objs)
                sb.append("\n    ").append(o);
        } else if (objs != null && !(objs instanceof Throwable)) {
            sb.append("\n    ").append(objs);
        }
        java.io.PrintStream out = toErr ? System.err : System.out;
        synchronized (out) {
            out.println(sb);
            if (objs instanceof Throwable)
                ((Throwable) objs).printStackTrace(out);
        }
    }

    private static String shortName(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
