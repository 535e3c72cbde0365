// Stand-in for the host's server runtime service: holds this server's state (e.g. STARTING,
// STARTED, STOPPING) and tells property change listeners of the "state" property when it changes.
package com.ibm.ws.runtime.service;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class Server {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private String state;

    public Server(String initialState) {
        this.state = initialState;
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        support.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        support.removePropertyChangeListener(property, listener);
    }

    /** Changes the state, telling the "state" listeners when it differs from the old one. */
    public void setState(String newState) {
        String old;
        synchronized (this) {
            old = state;
            state = newState;
        }
        support.firePropertyChange("state", old, newState);
    }
}
