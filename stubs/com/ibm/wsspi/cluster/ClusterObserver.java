// Stand-in for the host's cluster observer: told of notifications of a type it registered interest
// in for an identity (the waiter), with the notification's data.
package com.ibm.wsspi.cluster;

public interface ClusterObserver {

    void notify(Identity waiter, String type, Object data);
}
