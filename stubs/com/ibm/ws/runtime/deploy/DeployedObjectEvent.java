// Stand-in for the host's deployed object event: a property change (such as "state" going to
// STARTED) of a deployed application or module, which is the event's source.
package com.ibm.ws.runtime.deploy;

import java.beans.PropertyChangeEvent;

public class DeployedObjectEvent extends PropertyChangeEvent {

    public DeployedObjectEvent(DeployedObject source, String propertyName, Object oldValue, Object newValue) {
        super(source, propertyName, oldValue, newValue);
    }

    public DeployedObject getDeployedObject() {
        return (DeployedObject) getSource();
    }
}
