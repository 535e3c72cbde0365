// Stand-in for the host's configuration model enumeration: the protocol of a web server's admin server (0 is HTTP).
package com.ibm.websphere.models.config.webserver;

import com.ibm.websphere.models.config.ModelEnumerator;

public enum WebserverAdminProtocolKind implements ModelEnumerator {
    HTTP, HTTPS
}
