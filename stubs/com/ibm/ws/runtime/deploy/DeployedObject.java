// Stand-in for the host's deployed object: an application or module running in this server, with
// its name and its archive.
package com.ibm.ws.runtime.deploy;

import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile;

public abstract class DeployedObject {

    private final String name;
    private final ModuleFile moduleFile;

    protected DeployedObject(String name, ModuleFile moduleFile) {
        this.name = name;
        this.moduleFile = moduleFile;
    }

    public String getName() {
        return name;
    }

    public ModuleFile getModuleFile() {
        return moduleFile;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
