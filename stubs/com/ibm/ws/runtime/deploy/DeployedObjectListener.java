// Stand-in for the host's listener to state changes of deployed applications and modules.
package com.ibm.ws.runtime.deploy;

import com.ibm.ws.exception.RuntimeError;
import com.ibm.ws.exception.RuntimeWarning;

public interface DeployedObjectListener {

    void stateChanged(DeployedObjectEvent event) throws RuntimeError, RuntimeWarning;
}
