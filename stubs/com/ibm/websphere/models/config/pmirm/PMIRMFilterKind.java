// Stand-in for the host's configuration model enumeration: the kind of a request metrics filter.
package com.ibm.websphere.models.config.pmirm;

import com.ibm.websphere.models.config.ModelEnumerator;

public enum PMIRMFilterKind implements ModelEnumerator {
    URI, EJB, SOURCE_IP, JMS, WEB_SERVICES
}
