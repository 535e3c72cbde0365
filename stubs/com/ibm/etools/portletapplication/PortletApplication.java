// Stand-in for the host's portlet deployment descriptor model type: a portlet application (portlet.xml).
package com.ibm.etools.portletapplication;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface PortletApplication extends EObject {

    EList<Portlet> getPortlets();
}
