// Stand-in for the host's runtime thread pool wrapper: names the thread pool that backs it.
package com.ibm.ws.runtime;

import com.ibm.ws.util.ThreadPool;

public interface WSThreadPool {

    ThreadPool getBackingThreadPool();
}
