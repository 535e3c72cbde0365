// Stand-in for the host's cluster service: hands out identities and keeps the observers interested
// in a notification type for an identity; post tells them.
package com.ibm.wsspi.cluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterService {

    private final Map<Identity, Map<String, List<ClusterObserver>>> interests = new HashMap<>();

    /** The identity with these properties. */
    public Identity getIdentity(Map properties) {
        return new Identity(properties);
    }

    public synchronized void registerInterest(ClusterObserver observer, Identity waiter, String type) {
        List<ClusterObserver> observers = interests.computeIfAbsent(waiter, w -> new HashMap<>()).computeIfAbsent(type, t -> new ArrayList<>());
        if (!observers.contains(observer))
            observers.add(observer);
    }

    /** Tells every observer interested in type for waiter, passing data. */
    public void post(Identity waiter, String type, Object data) {
        List<ClusterObserver> observers;
        synchronized (this) {
            observers = new ArrayList<>(interests.getOrDefault(waiter, new HashMap<>()).getOrDefault(type, new ArrayList<>()));
        }
        for (ClusterObserver o : observers)
            o.notify(waiter, type, data);
    }
}
