// Stand-in for the host's thread pool as far as its configuration goes: minimum and maximum size
// and whether it may grow past the maximum when needed.
package com.ibm.ws.util;

public interface ThreadPool {

    int getMinimumPoolSize();

    int getMaximumPoolSize();

    boolean isGrowAsNeeded();
}
