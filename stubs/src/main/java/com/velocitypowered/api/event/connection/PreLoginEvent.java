// Stand-in for the proxy's API: fired for each login; a plug-in may deny it.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.InboundConnection;
import net.kyori.adventure.text.Component;

public final class PreLoginEvent {

    private final InboundConnection connection;
    private PreLoginComponentResult result = new PreLoginComponentResult(null);

    public PreLoginEvent(InboundConnection connection) {
        this.connection = connection;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    public PreLoginComponentResult getResult() {
        return result;
    }

    public void setResult(PreLoginComponentResult result) {
        this.result = result;
    }

    // A null reason means the login is allowed.
    public record PreLoginComponentResult(Component reason) {

        public static PreLoginComponentResult denied(Component reason) {
            return new PreLoginComponentResult(reason);
        }

        public boolean isAllowed() {
            return reason == null;
        }
    }
}
