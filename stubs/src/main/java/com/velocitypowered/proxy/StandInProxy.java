// Stand-in for the proxy (not the real one): it creates one plug-in through Guice, fires its
// events and makes logins. Arguments: the plug-in's main class, then one join host per login.
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.ProxyServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Optional;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy {

    public static void main(String[] args) throws Exception {
        Object plugin = load(Class.forName(args[0]), Path.of("plugins"));
        for (int i = 1; i < args.length; i++) {
            PreLoginEvent.PreLoginComponentResult result = login(plugin, args[i]);
            System.out.println(args[i] + (result.isAllowed() ? ": allowed"
                    : ": denied: " + LegacyComponentSerializer.legacyAmpersand().serialize(result.reason())));
        }
    }

    // Creates the plug-in with its data folder <pluginsFolder>/<id>, then fires ProxyInitializeEvent.
    public static Object load(Class<?> mainClass, Path pluginsFolder) throws ReflectiveOperationException {
        String id = mainClass.getAnnotation(Plugin.class).id();
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(new ProxyServer() { });
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsFolder.resolve(id));
        }).getInstance(mainClass);
        fire(plugin, new ProxyInitializeEvent());
        return plugin;
    }

    // Fires a PreLoginEvent for a player who typed joinHost, and returns its result.
    public static PreLoginEvent.PreLoginComponentResult login(Object plugin, String joinHost)
            throws ReflectiveOperationException {
        InboundConnection connection = () -> Optional.of(InetSocketAddress.createUnresolved(joinHost, 25565));
        PreLoginEvent event = new PreLoginEvent(connection);
        fire(plugin, event);
        return event.getResult();
    }

    // Calls each @Subscribe method of the plug-in that takes this event's type.
    private static void fire(Object plugin, Object event) throws ReflectiveOperationException {
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == event.getClass()) {
                method.setAccessible(true);
                method.invoke(plugin, event);
            }
        }
    }
}
