// Stand-in for the host's security context manager factory: one context manager for the process.
package com.ibm.ws.security.core;

public class ContextManagerFactory {

    private static final ContextManager INSTANCE = new ContextManager();

    public static ContextManager getInstance() {
        return INSTANCE;
    }
}
