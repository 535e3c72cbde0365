// Stand-in for the host's runtime thread pool wrapper: names the thread pool that backs it. The
// stand-in channel framework has no default thread pool, so nothing here makes one.
package com.ibm.ws.runtime;

import com.ibm.ws.util.ThreadPool;

public interface WSThreadPool {

    ThreadPool getBackingThreadPool();
}
