// Stand-in for the host's deployed application: an application with its EAR file, its deployment
// configuration and its deployed modules.
package com.ibm.ws.runtime.deploy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile;

import com.ibm.websphere.models.config.appdeployment.ApplicationDeployment;

public class DeployedApplication extends DeployedObject {

    private final ApplicationDeployment applicationDeployment;
    private final List<DeployedModule> deployedModules = new CopyOnWriteArrayList<>();

    public DeployedApplication(String name, ModuleFile earFile, ApplicationDeployment applicationDeployment) {
        super(name, earFile);
        this.applicationDeployment = applicationDeployment;
    }

    public ApplicationDeployment getApplicationDeployment() {
        return applicationDeployment;
    }

    public List<DeployedModule> getDeployedModules() {
        return deployedModules;
    }
}
