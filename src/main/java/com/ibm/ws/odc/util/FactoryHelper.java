package com.ibm.ws.odc.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.odc.nd.util.TrUtil;

/**
 * Loads implementation classes that may or may not be present in the process, by name.
 */
public class FactoryHelper {

    private static final TraceComponent tc = TrUtil.register(FactoryHelper.class);

    /**
     * Loads className, or defaultClassName when the first cannot be loaded. Each name is tried
     * with the thread's context class loader first and then with this class's loader. When
     * neither class loads, the ClassNotFoundException names the default class.
     */
    public static Class loadClass(String className, String defaultClassName) throws ClassNotFoundException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "loadClass", new Object[] { className, defaultClassName });
        Class c;
        try {
            // The class is initialized as it loads. An error in its static initializer is not a
            // ClassNotFoundException and is not caught here.
            c = load(className);
        } catch (ClassNotFoundException e) {
            if (tc.isDebugEnabled())
                Tr.debug(tc, className + " not found, using " + defaultClassName);
            // If this also fails, its exception propagates, naming the default class.
            c = load(defaultClassName);
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "loadClass", c);
        return c;
    }

    private static Class load(String name) throws ClassNotFoundException {
        // The context loader may be null. Then only this class's loader is tried.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                // not visible to the context loader: try this class's loader
            }
        }
        // The one-argument forName uses the defining loader of FactoryHelper.
        return Class.forName(name);
    }
}
