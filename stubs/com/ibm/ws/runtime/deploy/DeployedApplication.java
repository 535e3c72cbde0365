// Stand-in for the host's deployed application: a running application with its EAR file and its
// deployment configuration.
package com.ibm.ws.runtime.deploy;

import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile;

import com.ibm.websphere.models.config.appdeployment.ApplicationDeployment;

public class DeployedApplication extends DeployedObject {

    private final ApplicationDeployment applicationDeployment;

    public DeployedApplication(String name, ModuleFile earFile, ApplicationDeployment applicationDeployment) {
        super(name, earFile);
        this.applicationDeployment = applicationDeployment;
    }

    public ApplicationDeployment getApplicationDeployment() {
        return applicationDeployment;
    }
}
