// Stand-in for the host's application manager service: keeps the applications installed in this
// server and the deployed object listeners. Starting an application moves it to STARTING, each of
// its modules to STARTING and STARTED, and it to STARTED; stopping moves it to STOPPING, its
// modules to STOPPING and STOPPED, and it to STOPPED. Each state change goes to all listeners.
package com.ibm.ws.runtime.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.ws.exception.RuntimeError;
import com.ibm.ws.exception.RuntimeWarning;
import com.ibm.ws.runtime.deploy.DeployedApplication;
import com.ibm.ws.runtime.deploy.DeployedModule;
import com.ibm.ws.runtime.deploy.DeployedObject;
import com.ibm.ws.runtime.deploy.DeployedObjectEvent;
import com.ibm.ws.runtime.deploy.DeployedObjectListener;

public class ApplicationMgr {

    private final List<DeployedObjectListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, DeployedApplication> applications = new ConcurrentHashMap<>();

    public void addDeployedObjectListener(DeployedObjectListener listener) {
        listeners.add(listener);
    }

    public void removeDeployedObjectListener(DeployedObjectListener listener) {
        listeners.remove(listener);
    }

    /** Installs an application in this server; it stays STOPPED until started. */
    public void addApplication(DeployedApplication application) {
        applications.put(application.getName(), application);
    }

    public synchronized void startApplication(String name) throws RuntimeError, RuntimeWarning {
        move(name, "STARTING", "STARTED");
    }

    public synchronized void stopApplication(String name) throws RuntimeError, RuntimeWarning {
        move(name, "STOPPING", "STOPPED");
    }

    /** Moves the application to state during, each of its modules to during and then to after, and it to after. */
    private void move(String name, String during, String after) throws RuntimeError, RuntimeWarning {
        DeployedApplication app = applications.get(name);
        if (app == null)
            throw new IllegalArgumentException("no application " + name + " in this server");
        setState(app, during);
        for (DeployedModule module : app.getDeployedModules()) {
            setState(module, during);
            setState(module, after);
        }
        setState(app, after);
    }

    /** Every listener is told; the first listener failure is thrown afterwards. */
    private void setState(DeployedObject object, String state) throws RuntimeError, RuntimeWarning {
        DeployedObjectEvent event = new DeployedObjectEvent(object, "state", object.getState(), state);
        object.setState(state);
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
