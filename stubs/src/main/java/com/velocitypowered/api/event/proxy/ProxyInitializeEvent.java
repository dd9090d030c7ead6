// Stand-in for the proxy's API: fired once when the proxy starts.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
