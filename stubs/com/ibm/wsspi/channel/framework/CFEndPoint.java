// Stand-in for the host's end point of an inbound chain (plain data): where the chain listens,
// on which virtual host, with or without SSL, and whether it is reachable only in process.
package com.ibm.wsspi.channel.framework;

import java.io.Serializable;
import java.net.InetAddress;

public class CFEndPoint implements Serializable {

    private final String name;
    private final InetAddress address;
    private final int port;
    private final String vhost;
    private final boolean sslEnabled;
    private final boolean local;

    public CFEndPoint(String name, InetAddress address, int port, String vhost, boolean sslEnabled, boolean local) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.vhost = vhost;
        this.sslEnabled = sslEnabled;
        this.local = local;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getVhost() {
        return vhost;
    }

    public boolean isSSLEnabled() {
        return sslEnabled;
    }

    public boolean isLocal() {
        return local;
    }

    public String toString() {
        return "CFEndPoint[" + name + " " + address.getHostName() + ":" + port + " vhost=" + vhost
            + (sslEnabled ? " ssl" : "") + (local ? " local" : "") + "]";
    }
}
