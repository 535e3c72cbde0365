// Stand-in for the host's service registry: the runtime services of this process by the class
// they are looked up with. The host stand-in's start (and tests) add them.
package com.ibm.wsspi.runtime.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WsServiceRegistry {

    private static final Map<Class, Object> services = new ConcurrentHashMap<>();

    /** The service registered for serviceClass, or null when there is none. */
    public static Object getService(Object caller, Class serviceClass) {
        return services.get(serviceClass);
    }

    /** Registers service under serviceClass, replacing any earlier one; null removes it. */
    public static void addService(Class serviceClass, Object service) {
        if (service == null)
            services.remove(serviceClass);
        else if (!serviceClass.isInstance(service))
            throw new IllegalArgumentException(service + " is not a " + serviceClass.getName());
        else
            services.put(serviceClass, service);
    }
}
