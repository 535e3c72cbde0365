// Stand-in for the host's configuration model enumerations: each value's name is its literal and
// its position is its value.
package com.ibm.websphere.models.config;

import org.eclipse.emf.common.util.Enumerator;

public interface ModelEnumerator extends Enumerator {

    String name();

    int ordinal();

    default int getValue() {
        return ordinal();
    }

    default String getName() {
        return name();
    }

    default String getLiteral() {
        return name();
    }
}
