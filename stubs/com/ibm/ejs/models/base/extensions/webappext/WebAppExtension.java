// Stand-in for the host's web module extensions model type (ibm-web-ext).
package com.ibm.ejs.models.base.extensions.webappext;

import org.eclipse.emf.ecore.EObject;

public interface WebAppExtension extends EObject {

    boolean isFileServingEnabled();

    /** Whether serving servlets by class name is enabled. */
    boolean isServeServletsByClassnameEnabled();
}
