// Stand-in for the host's configuration model enumeration: the protocol a proxy uses to reach a module.
package com.ibm.websphere.models.config.proxy;

import com.ibm.websphere.models.config.ModelEnumerator;

public enum TransportProtocolKind implements ModelEnumerator {
    ClientProtocol, HTTP, HTTPS
}
