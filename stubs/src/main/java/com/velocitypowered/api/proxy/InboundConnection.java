// Stand-in for the proxy's API: a connection that has not joined yet.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;
import java.util.Optional;

public interface InboundConnection {
    // The host and port that the player typed to join.
    Optional<InetSocketAddress> getVirtualHost();
}
