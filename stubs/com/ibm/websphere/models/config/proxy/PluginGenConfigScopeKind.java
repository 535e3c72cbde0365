// Stand-in for the host's configuration model enumeration: the scope of web server plug-in generation.
package com.ibm.websphere.models.config.proxy;

import com.ibm.websphere.models.config.ModelEnumerator;

public enum PluginGenConfigScopeKind implements ModelEnumerator {
    None, Server, Node, Cluster, Cell, All
}
