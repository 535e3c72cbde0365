// Stand-in for the host's portlet application extensions model type (ibm-portlet-ext.xmi).
package com.ibm.etools.portletapplicationext;

import org.eclipse.emf.ecore.EObject;

public interface PortletApplicationExtension extends EObject {

    boolean isPortletServingEnabled();
}
