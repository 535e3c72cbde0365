// Stand-in for the host's configuration model type: the request metrics settings (pmirm.xml).
package com.ibm.websphere.models.config.pmirm;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface PMIRequestMetrics extends EObject {

    boolean isEnable();

    boolean isEnableARM();

    boolean isEnableLog();

    TraceLevelKind getTraceLevel();

    EList<PMIRMFilter> getFilters();
}
