// Stand-in for the host's configuration model type: an inbound UDP channel.
package com.ibm.websphere.models.config.channelservice.channels;

import com.ibm.websphere.models.config.channelservice.TransportChannel;

public interface UDPInboundChannel extends TransportChannel {

    String getEndPointName();
}
