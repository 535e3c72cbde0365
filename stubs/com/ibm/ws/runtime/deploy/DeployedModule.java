// Stand-in for the host's deployed module: a running web or EJB module of a deployed application.
package com.ibm.ws.runtime.deploy;

import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile;

public class DeployedModule extends DeployedObject {

    private final DeployedApplication deployedApplication;

    public DeployedModule(String name, ModuleFile moduleFile, DeployedApplication deployedApplication) {
        super(name, moduleFile);
        this.deployedApplication = deployedApplication;
    }

    public DeployedApplication getDeployedApplication() {
        return deployedApplication;
    }

    /** The module's name within its application: the URI of its archive, e.g. "web.war". */
    public String getModuleName() {
        return getModuleFile().getURI();
    }
}
