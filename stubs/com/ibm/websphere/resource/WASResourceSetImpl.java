// Stand-in for the host's resource set, in which configuration documents are loaded as model objects.
package com.ibm.websphere.resource;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

public class WASResourceSetImpl extends ResourceSetImpl {

    /** A resource set that reads every document, whatever its extension, with ConfigModelResource. */
    public WASResourceSetImpl() {
        getResourceFactoryRegistry().getExtensionToFactoryMap().put(Resource.Factory.Registry.DEFAULT_EXTENSION,
                (Resource.Factory) ConfigModelResource::new);
    }
}
