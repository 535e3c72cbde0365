// Stand-in for the host's description of one channel of a transport chain (plain data).
package com.ibm.websphere.channel.framework;

import java.io.Serializable;

public class ChannelData implements Serializable {

    private final String name;

    public ChannelData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return "ChannelData[" + name + "]";
    }
}
