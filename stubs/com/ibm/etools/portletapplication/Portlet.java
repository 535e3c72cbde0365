// Stand-in for the host's portlet deployment descriptor model type: one portlet.
package com.ibm.etools.portletapplication;

import org.eclipse.emf.ecore.EObject;

public interface Portlet extends EObject {

    String getPortletName();
}
