// Stand-in for the host's protocol map of the workload manager client: how a request's protocol
// maps to the protocol used toward the server (direct, SSL ended at the proxy, SSL taken on at the
// proxy). TreeBuilder reads these by name through reflection.
package com.ibm.wsspi.dwlm.client;

public enum ProtocolMap {
    DIRECT, SSL_OFFLOAD, SSL_ONLOAD
}
