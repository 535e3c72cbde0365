// Stand-in for the host's configuration model enumeration: the request metrics trace level.
package com.ibm.websphere.models.config.pmirm;

import com.ibm.websphere.models.config.ModelEnumerator;

public enum TraceLevelKind implements ModelEnumerator {
    NONE, HOPS, PERF_DEBUG, DEBUG
}
