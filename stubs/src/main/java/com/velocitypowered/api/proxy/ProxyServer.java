// Stand-in for the proxy's API: the proxy itself, injected into plug-ins.
package com.velocitypowered.api.proxy;

public interface ProxyServer {
}
