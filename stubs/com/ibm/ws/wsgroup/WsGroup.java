// Stand-in for the host's group service, between the processes of this machine: one handle per
// member and group, each a JGroups channel of its own over TCP on loopback (127.0.0.1, the ports of
// the setting wsgroup.ports, "first-last", 7800-7819 by default; no multicast). A started member is
// in the group once the members it found have its published properties and it has theirs; the others
// are told when it joins or leaves, messages sent to a member (or broadcast to all the others) reach
// its listeners serialized, in order, on that member's own delivery thread, and each member's
// published properties are a copy of its property map taken on start and on each membership update.
package com.ibm.ws.wsgroup;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;
import org.jgroups.BytesMessage;
import org.jgroups.JChannel;
import org.jgroups.MergeView;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;

import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.wsgroup.nd.WsGroupUtil;

public class WsGroup implements Receiver {

    private static final long JOIN_TIMEOUT = 10000;
    /** The library's own log, kept to its warnings, without those of connections to members that are gone. */
    private static final Logger JGROUPS_LOG = Logger.getLogger("org.jgroups");
    private static final Logger CONNECTION_LOG = Logger.getLogger("org.jgroups.blocks.cs.TcpConnection");

    static {
        JGROUPS_LOG.setLevel(Level.WARNING);
        CONNECTION_LOG.setLevel(Level.OFF);
    }

    private final String name;
    private final Map properties;
    private final List<WsGroupListener> listeners = new CopyOnWriteArrayList<>();
    private final WsGroupMember self;
    /** The other members whose properties arrived, by address, in that order. */
    private final Map<Address, WsGroupMember> others = new LinkedHashMap<>();
    private JChannel channel; // set while started
    private ExecutorService dispatcher; // set while started

    /** What a member publishes: its name and properties; joining asks the receiver for its own in return. */
    private static class Announcement implements Serializable {
        private static final long serialVersionUID = 1L;
        final String memberName;
        final Map properties;
        final boolean joining;

        Announcement(String memberName, Map properties, boolean joining) {
            this.memberName = memberName;
            this.properties = properties;
            this.joining = joining;
        }
    }

    WsGroup(String name, String memberName, Map properties) {
        this.name = name;
        this.properties = properties;
        this.self = new WsGroupMember(this, memberName);
    }

    public WsGroupMember getSelf() {
        return self;
    }

    public void addListener(WsGroupListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WsGroupListener listener) {
        listeners.remove(listener);
    }

    /**
     * Joins the group: announces this member to the members found, waits for their properties, then
     * gives this member a group-is-ready message; the others get a joined message.
     */
    public void start() {
        JChannel joining;
        synchronized (this) {
            if (channel != null)
                return;
            dispatcher = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "WsGroup " + name + " " + self.getName());
                t.setDaemon(true);
                return t;
            });
            String[] ports = System.getProperty("wsgroup.ports", "7800-7819").split("-");
            int range = Integer.parseInt(ports[1]) - Integer.parseInt(ports[0]);
            String config = "<config><TCP bind_addr=\"127.0.0.1\" bind_port=\"" + ports[0] + "\" port_range=\"" + range + "\"/>"
                            + "<TCPPING initial_hosts=\"127.0.0.1[" + ports[0] + "]\" port_range=\"" + range + "\"/>"
                            + "<MERGE3/><FD_SOCK2 bind_addr=\"127.0.0.1\"/><VERIFY_SUSPECT2/><pbcast.NAKACK2/><UNICAST3/><pbcast.STABLE/>"
                            + "<pbcast.GMS print_local_addr=\"false\" join_timeout=\"1000\"/><FRAG2/></config>";
            try {
                joining = channel = new JChannel(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))).name(self.getName());
            } catch (Exception e) {
                throw new IllegalStateException(self.getName() + " cannot join " + name, e);
            }
            channel.setReceiver(this);
        }
        try {
            joining.connect(name); // without the lock: the views arrive on the group's own threads meanwhile
        } catch (Exception e) {
            stop();
            throw new IllegalStateException(self.getName() + " cannot join " + name, e);
        }
        synchronized (this) {
            self.address = joining.getAddress();
            List<Address> found = new ArrayList<>(joining.getView().getMembers());
            snapshot();
            publish(found, true);
            long end = System.currentTimeMillis() + JOIN_TIMEOUT;
            try {
                // until each member found has answered, or has left meanwhile
                while (System.currentTimeMillis() < end) {
                    found.retainAll(joining.getView().getMembers());
                    found.remove(self.address);
                    if (others.keySet().containsAll(found))
                        break;
                    wait(100);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            queue(self, new WsMessageGroupIsReady());
        }
    }

    /** Leaves the group: the other members get a left message; messages already queued here are still delivered. */
    public void stop() {
        JChannel leaving;
        synchronized (this) {
            leaving = channel;
            if (leaving == null)
                return;
            channel = null;
        }
        leaving.close();
        synchronized (this) {
            others.clear();
            dispatcher.shutdown();
            dispatcher = null;
        }
    }

    /** Publishes the current contents of this member's property map to the other members. */
    public synchronized void updateMemberShip() {
        snapshot();
        if (channel != null)
            publish(others.keySet(), false);
    }

    private void snapshot() {
        synchronized (properties) {
            self.map = Collections.unmodifiableMap(new HashMap(properties));
        }
    }

    /** Sends the properties this member published last to those members. */
    private void publish(Iterable<Address> to, boolean joining) {
        byte[] announcement = WsGroupUtil.objectToByteArray(new Announcement(self.getName(), self.map, joining), false);
        for (Address member : to) {
            if (!member.equals(self.address))
                send(member, announcement);
        }
    }

    public synchronized WsGroupMember[] getMembers() {
        List<WsGroupMember> members = new ArrayList<>();
        if (channel != null) {
            members.add(self);
            members.addAll(others.values());
        }
        return members.toArray(new WsGroupMember[0]);
    }

    /** The started member of that name, or null. */
    public WsGroupMember getMember(String memberName) {
        WsGroupMember found = null;
        for (WsGroupMember m : getMembers()) {
            if (m.getName().equals(memberName))
                found = m;
        }
        return found;
    }

    /** Sends the message to every other member. */
    public synchronized void broadcastMessage(Object message) {
        if (channel == null)
            return;
        byte[] bytes = WsGroupUtil.objectToByteArray(message, false);
        for (Address member : others.keySet())
            send(member, bytes);
    }

    /** Sends the message to that member; fails when this member is not started. */
    synchronized void sendMessage(WsGroupMember to, Object message) {
        if (channel == null)
            throw new IllegalStateException(self.getName() + " is not a started member of " + name);
        send(to.address, WsGroupUtil.objectToByteArray(message, false));
    }

    private void send(Address to, byte[] bytes) {
        try {
            channel.send(new BytesMessage(to, bytes));
        } catch (Exception e) {
            FFDCFilter.processException(e, WsGroup.class.getName(), "send", this);
        }
    }

    public synchronized void receive(Message msg) {
        if (channel == null)
            return;
        Object message;
        try {
            message = WsGroupUtil.byteArrayToObject(msg.getArray());
        } catch (RuntimeException e) {
            FFDCFilter.processException(e, WsGroup.class.getName(), "receive", this);
            return;
        }
        WsGroupMember sender = others.get(msg.getSrc());
        if (message instanceof Announcement) {
            Announcement a = (Announcement) message;
            if (sender == null) {
                sender = new WsGroupMember(this, a.memberName);
                sender.address = msg.getSrc();
                others.put(sender.address, sender);
            }
            sender.map = a.properties;
            if (a.joining) {
                publish(Collections.singleton(sender.address), false);
                queue(sender, new WsMessageJoinedGroup());
            }
            notifyAll();
        } else if (sender != null) {
            queue(sender, message);
        }
    }

    /** The members no longer in the view have left; after a merge, the members not known yet are asked for their properties. */
    public synchronized void viewAccepted(View view) {
        if (channel == null || self.address == null)
            return;
        for (Address member : new ArrayList<>(others.keySet())) {
            if (!view.containsMember(member))
                queue(others.remove(member), new WsMessageLeftGroup());
        }
        if (view instanceof MergeView) {
            List<Address> unknown = new ArrayList<>(view.getMembers());
            unknown.removeAll(others.keySet());
            publish(unknown, true);
        }
        notifyAll();
    }

    /** Queues the message from sender for this member's listeners. */
    private void queue(WsGroupMember sender, Object message) {
        WsMessageEnvelope envelope = new WsMessageEnvelope(sender, message);
        dispatcher.execute(() -> {
            for (WsGroupListener l : listeners) {
                try {
                    l.onMessage(envelope);
                } catch (Throwable t) {
                    FFDCFilter.processException(t, WsGroup.class.getName(), "onMessage", l);
                }
            }
        });
    }

    public String toString() {
        return "WsGroup[" + name + " of " + self.getName() + "]";
    }
}
