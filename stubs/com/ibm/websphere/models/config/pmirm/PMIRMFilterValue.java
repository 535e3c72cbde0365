// Stand-in for the host's configuration model type: one value of a request metrics filter.
package com.ibm.websphere.models.config.pmirm;

import org.eclipse.emf.ecore.EObject;

public interface PMIRMFilterValue extends EObject {

    String getValue();

    boolean isEnable();
}
