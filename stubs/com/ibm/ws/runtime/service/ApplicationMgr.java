// Stand-in for the host's application manager service: keeps the deployed object listeners and
// hands each state change of a deployed application or module to all of them.
package com.ibm.ws.runtime.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.ws.exception.RuntimeError;
import com.ibm.ws.exception.RuntimeWarning;
import com.ibm.ws.runtime.deploy.DeployedObjectEvent;
import com.ibm.ws.runtime.deploy.DeployedObjectListener;

public class ApplicationMgr {

    private final List<DeployedObjectListener> listeners = new CopyOnWriteArrayList<>();

    public void addDeployedObjectListener(DeployedObjectListener listener) {
        listeners.add(listener);
    }

    public void removeDeployedObjectListener(DeployedObjectListener listener) {
        listeners.remove(listener);
    }

    /** Every listener is told; the first listener failure is thrown afterwards. */
    public void fireStateChanged(DeployedObjectEvent event) throws RuntimeError, RuntimeWarning {
        Exception failure = null;
        for (DeployedObjectListener l : listeners) {
            try {
                l.stateChanged(event);
            } catch (RuntimeError | RuntimeWarning e) {
                if (failure == null)
                    failure = e;
            }
        }
        if (failure instanceof RuntimeError)
            throw (RuntimeError) failure;
        if (failure != null)
            throw (RuntimeWarning) failure;
    }
}
