// Stand-in for the host's deployed object: an application or module of this server, with its name,
// its archive and its state (STOPPED until the application manager starts it).
package com.ibm.ws.runtime.deploy;

import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile;

public abstract class DeployedObject {

    private final String name;
    private final ModuleFile moduleFile;
    private volatile String state = "STOPPED";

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

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
