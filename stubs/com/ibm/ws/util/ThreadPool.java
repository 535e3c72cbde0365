// Stand-in for the host's thread pool as far as its configuration goes: minimum and maximum size
// and whether it may grow past the maximum when needed.
package com.ibm.ws.util;

public class ThreadPool {

    private final String name;
    private final int minimumPoolSize;
    private final int maximumPoolSize;
    private final boolean growAsNeeded;

    public ThreadPool(String name, int minimumPoolSize, int maximumPoolSize, boolean growAsNeeded) {
        if (minimumPoolSize < 0 || maximumPoolSize < minimumPoolSize)
            throw new IllegalArgumentException("bad pool sizes " + minimumPoolSize + ".." + maximumPoolSize);
        this.name = name;
        this.minimumPoolSize = minimumPoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.growAsNeeded = growAsNeeded;
    }

    public int getMinimumPoolSize() {
        return minimumPoolSize;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public boolean isGrowAsNeeded() {
        return growAsNeeded;
    }

    public String toString() {
        return "ThreadPool[" + name + " " + minimumPoolSize + ".." + maximumPoolSize + (growAsNeeded ? " growable]" : "]");
    }
}
