// Stand-in for the host's group service, in process: one handle per member and group. A started
// member is in the group; the others are told when it joins or leaves, messages sent to a member
// (or broadcast to all the others) reach its listeners in order on that member's own delivery
// thread, and each member's published properties are a copy of its property map taken on start
// and on each membership update.
package com.ibm.ws.wsgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import com.ibm.ws.ffdc.FFDCFilter;

public class WsGroup {

    /** The started members of each group of the JVM, by group name, in the order they joined. */
    private static final Map<String, List<WsGroup>> STARTED = new HashMap<>();

    private final String name;
    final String memberName;
    private final Map properties;
    private final List<WsGroupListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Map published = Collections.emptyMap();
    private ExecutorService dispatcher; // set while started

    WsGroup(String name, String memberName, Map properties) {
        this.name = name;
        this.memberName = memberName;
        this.properties = properties;
    }

    public WsGroupMember getSelf() {
        return new WsGroupMember(this, this);
    }

    public void addListener(WsGroupListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WsGroupListener listener) {
        listeners.remove(listener);
    }

    /** Joins the group: the other members get a joined message, this member a group-is-ready one. */
    public void start() {
        List<WsGroup> others;
        synchronized (STARTED) {
            if (dispatcher != null)
                return;
            dispatcher = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "WsGroup " + name + " " + memberName);
                t.setDaemon(true);
                return t;
            });
            publish();
            List<WsGroup> members = STARTED.computeIfAbsent(name, n -> new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(this);
        }
        for (WsGroup other : others)
            other.deliver(this, new WsMessageJoinedGroup());
        deliver(this, new WsMessageGroupIsReady());
    }

    /** Leaves the group: the other members get a left message; messages already queued here are still delivered. */
    public void stop() {
        List<WsGroup> others;
        synchronized (STARTED) {
            if (dispatcher == null)
                return;
            List<WsGroup> members = STARTED.get(name);
            members.remove(this);
            others = new ArrayList<>(members);
            dispatcher.shutdown();
            dispatcher = null;
        }
        for (WsGroup other : others)
            other.deliver(this, new WsMessageLeftGroup());
    }

    /** Publishes the current contents of this member's property map to the other members. */
    public void updateMemberShip() {
        publish();
    }

    private void publish() {
        synchronized (properties) {
            published = Collections.unmodifiableMap(new HashMap(properties));
        }
    }

    Map getPublished() {
        return published;
    }

    public WsGroupMember[] getMembers() {
        synchronized (STARTED) {
            List<WsGroup> members = STARTED.getOrDefault(name, Collections.emptyList());
            WsGroupMember[] result = new WsGroupMember[members.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = new WsGroupMember(this, members.get(i));
            return result;
        }
    }

    /** The started member of that name, or null. */
    public WsGroupMember getMember(String memberName) {
        synchronized (STARTED) {
            for (WsGroup g : STARTED.getOrDefault(name, Collections.emptyList())) {
                if (g.memberName.equals(memberName))
                    return new WsGroupMember(this, g);
            }
            return null;
        }
    }

    /** Sends the message to every other started member. */
    public void broadcastMessage(Object message) {
        List<WsGroup> others;
        synchronized (STARTED) {
            others = new ArrayList<>(STARTED.getOrDefault(name, Collections.emptyList()));
        }
        others.remove(this);
        for (WsGroup other : others) {
            try {
                other.deliver(this, message);
            } catch (IllegalStateException e) {
                // that member left meanwhile
            }
        }
    }

    /** Queues the message from sender for this member's listeners; fails when this member is not started. */
    void deliver(WsGroup sender, Object message) {
        WsMessageEnvelope envelope = new WsMessageEnvelope(new WsGroupMember(this, sender), message);
        synchronized (STARTED) {
            if (dispatcher == null)
                throw new IllegalStateException(memberName + " is not a started member of " + name);
            try {
                dispatcher.execute(() -> {
                    for (WsGroupListener l : listeners) {
                        try {
                            l.onMessage(envelope);
                        } catch (Throwable t) {
                            FFDCFilter.processException(t, WsGroup.class.getName(), "onMessage", l);
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                throw new IllegalStateException(memberName + " is stopping", e);
            }
        }
    }

    public String toString() {
        return "WsGroup[" + name + " of " + memberName + "]";
    }
}
