// Stand-in for the host's description of a transport chain (plain data): its name, whether it
// accepts inbound connections, and its channels in order.
package com.ibm.websphere.channel.framework;

import java.io.Serializable;
import java.util.Arrays;

public class ChainData implements Serializable {

    private final String name;
    private final boolean inbound;
    private final ChannelData[] channels;

    public ChainData(String name, boolean inbound, ChannelData[] channels) {
        this.name = name;
        this.inbound = inbound;
        this.channels = channels;
    }

    public String getName() {
        return name;
    }

    public boolean isInbound() {
        return inbound;
    }

    public ChannelData[] getChannelList() {
        return channels;
    }

    public String toString() {
        return "ChainData[" + name + (inbound ? ", inbound, " : ", outbound, ") + Arrays.toString(channels) + "]";
    }
}
