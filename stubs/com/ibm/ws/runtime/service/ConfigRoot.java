// Stand-in for the host's configuration root: the configuration documents of one cell, node and
// server (and one application or cluster), reached by scope level and path relative to that
// scope's folder.
package com.ibm.ws.runtime.service;

import org.eclipse.emf.ecore.resource.Resource;

public interface ConfigRoot {

    /** cells/&lt;cell&gt; */
    int CELL = 0;
    /** cells/&lt;cell&gt;/applications/&lt;value&gt;, the value being "&lt;app&gt;.ear" */
    int APPLICATION = 1;
    /** cells/&lt;cell&gt;/clusters/&lt;value&gt; */
    int CLUSTER = 2;
    /** cells/&lt;cell&gt;/nodes/&lt;node&gt; */
    int NODE = 3;
    /** cells/&lt;cell&gt;/nodes/&lt;node&gt;/servers/&lt;server&gt; */
    int SERVER = 4;

    /** Sets the name that selects the folder of a scope level. */
    void setValue(int level, String value);

    /** The absolute file path of relativePath under the level's folder ("" for the folder itself). */
    String getAbsolutePath(int level, String relativePath);

    /** The document at relativePath under the level's folder, loaded; FileNotFoundException when missing. */
    Resource getResource(int level, String relativePath) throws Exception;
}
