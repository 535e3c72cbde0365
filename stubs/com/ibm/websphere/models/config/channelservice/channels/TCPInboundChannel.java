// Stand-in for the host's configuration model type: an inbound TCP channel.
package com.ibm.websphere.models.config.channelservice.channels;

import com.ibm.websphere.models.config.channelservice.TransportChannel;

public interface TCPInboundChannel extends TransportChannel {

    String getEndPointName();
}
