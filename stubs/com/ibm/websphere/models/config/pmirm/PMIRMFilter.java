// Stand-in for the host's configuration model type: a request metrics filter.
package com.ibm.websphere.models.config.pmirm;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface PMIRMFilter extends EObject {

    PMIRMFilterKind getType();

    boolean isEnable();

    EList<PMIRMFilterValue> getFilterValues();
}
