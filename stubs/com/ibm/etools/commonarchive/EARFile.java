// Stand-in for the host's enterprise archive type: the Eclipse EAR archive plus the host's bindings and extensions.
package com.ibm.etools.commonarchive;

import com.ibm.ejs.models.base.extensions.webappext.WebAppExtension;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jst.j2ee.application.Module;
import org.eclipse.jst.j2ee.application.WebModule;

public interface EARFile extends org.eclipse.jst.j2ee.commonarchivecore.internal.EARFile {

    /** The application's bindings document (ibm-application-bnd). */
    EObject getBindings();

    /** The application's extensions document (ibm-application-ext). */
    EObject getExtensions();

    /** The bindings document of the given module, e.g. a WebAppBinding for a web module. */
    EObject getBindings(Module module);

    /** The extensions document of the given web module. */
    WebAppExtension getExtensions(WebModule module);
}
