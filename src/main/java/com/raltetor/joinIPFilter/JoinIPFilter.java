/*
 * Velocity proxy plugin that loads a YAML allowlist at proxy start and, before each login, denies
 * connections whose virtual-host string is not on it. Initialization creates the data directory
 * and a commented default config if needed, then fills the allowedIps, kickReason and
 * caseSensitive fields. onPreLogin reads those fields on every login, and a null allowedIps admits
 * everyone. Denied players get the configured reason lines, joined and converted from ampersand
 * colour codes into an Adventure component.
 */
package com.raltetor.joinIPFilter;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@Plugin(id = "joinipfilter", name = "JoinIPFilter", version = "1.0-SNAPSHOT",
        url = "plugins.example", authors = {"PluginAuthor"})
public class JoinIPFilter {

    @Inject
    private ProxyServer server;

    @Inject
    private Logger logger;

    private final Path dataDirectory;
    // Null means every host is admitted, and it stays null when the config has no allowedIps key.
    private List<String> allowedIps;
    // Lines of the deny message, joined with newlines by formatKickReason.
    private List<String> kickReason;
    // When false, onPreLogin lowercases both the host and the list before comparing them.
    private boolean caseSensitive;

    @Inject
    public JoinIPFilter(@DataDirectory Path dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Fills the fields that onPreLogin reads.
        loadConfig();
        logger.info("Initialized JoinIPFilter Velocity");
    }

    private void loadConfig() {
        Path configPath = dataDirectory.resolve("config.yml");
        try {
            // createDirectories also builds any missing parent directories.
            if (Files.notExists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }

            // Check if config exists, if not, create one
            if (Files.notExists(configPath)) {
                logger.info("Config file not found. Creating a default one.");
                createDefaultConfig(configPath);
            }

            // Load the YAML file
            Yaml yaml = new Yaml();
            Map<String, Object> config;
            try (InputStream in = Files.newInputStream(configPath)) {
                config = yaml.load(in);
            }
            // An empty file holds no keys.
            if (config == null) {
                config = Map.of();
            }

            // Extract allowed IPs
            if (config.containsKey("allowedIps")) {
                allowedIps = (List<String>) config.get("allowedIps");
                // A "*" anywhere in the list disables filtering, even alongside real entries. For
                // example, ["*"], [""] or an empty list become null, while ["play.host"] is kept
                // and logs a count of 1.
                if (allowedIps == null || allowedIps.isEmpty() || allowedIps.get(0) == null || allowedIps.get(0).isEmpty() || allowedIps.contains("*")) {
                    logger.info("Config file allows all IPs by default.");
                    allowedIps = null; // Allow all IPs
                } else {
                    logger.info("Loaded {} IPs from config file.", allowedIps.size());
                }
            }

            // Handle kick reason
            Map<String, Object> kickSettings = (Map<String, Object>) config.getOrDefault("deny", Map.of());
            kickReason = (List<String>) kickSettings.get("reason");
            // If kick reason is null or empty, use default reason
            if (kickReason == null || kickReason.isEmpty()) {
                kickReason = List.of("&a-===-", "&cThe IP address you are logging in from is not on the list of allowed ones", "&a-===-");
            }

            // Case sensitivity
            caseSensitive = (boolean) config.getOrDefault("caseSensitivity", false);

        } catch (IOException e) {
            // On an I/O error the fields keep their earlier values, which are null and false on
            // the first load.
            logger.error("Error loading the config file: {}", e.getMessage());
        }
    }

    // The config is written twice: first as a block-style SnakeYAML dump of the map, then
    // overwritten with the hand-commented text carrying the same keys and values.
    private void createDefaultConfig(Path configPath) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(options);

        // Define the object structure for the config file
        Map<String, Object> data = Map.of(
                "allowedIps", List.of("*"),
                "deny", Map.of(
                        "reason", List.of(
                                "&a-===-",
                                "&cThe IP address you are logging in from is not on the list of allowed ones",
                                "&a-===-"
                        )
                ),
                "caseSensitivity", false
        );

        try {
            Files.write(configPath, yaml.dump(data).getBytes());
            logger.info("Default config file created at {}", configPath);
            // Overwrite the dumped file with a commented version
            String configContent = """
                    # Allowed IPs: If left empty or set to "*", all IPs are allowed
                    allowedIps:
                      - "*"  # You can specify IPs like 127.0.0.1 or use "*" to allow all IPs.
                    
                    # Kick configuration: Controls if the player is kicked and the reason for kicking
                    deny:
                      reason:
                        - '&a-===-'  # Customize your reason lines below
                        - '&cThe IP address you are logging in from is not on the list of allowed ones'
                        - '&a-===-'
                    
                    # Case sensitivity for IP check
                    caseSensitivity: false  # If true, "localhost" won't match "Localhost". If false, it will.
                    
                    # If allowedIps is left empty or set to "*", it means all IPs are allowed.
                    """;

            Files.write(configPath, configContent.getBytes());
        } catch (IOException e) {
            logger.error("Error creating default config file: {}", e.getMessage());
        }
    }

    @Subscribe
    public void onPreLogin(PreLoginEvent event) {

        InboundConnection connection = event.getConnection();
        // The virtual host is the address the client used to reach the proxy, not the client's own
        // IP. getHostString returns it as given, without a reverse lookup.
        String connectionIp = connection.getVirtualHost().get().getHostString();

        // Case sensitivity handling
        if (!caseSensitive && allowedIps != null) {
            connectionIp = connectionIp.toLowerCase();
            // This replaces the shared field with a lowercased copy on each login, so later calls
            // see it already lowercased. For example, host "Play.Host" and entry "PLAY.host" both
            // become "play.host" and match.
            allowedIps = allowedIps.stream().map(String::toLowerCase).toList();
        }

        // The result is set only on denial; otherwise the event's existing result is left as it
        // is.
        if (allowedIps != null && !allowedIps.contains(connectionIp)) {
            // Use MiniMessage to format the kick message
            Component kickMessage = formatKickReason();
            event.setResult(PreLoginEvent.PreLoginComponentResult.denied(kickMessage));

            // Log the denied virtual host
            logger.info("Connection IP {} was denied access.", connectionIp);

        }
    }

    private Component formatKickReason() {
        // The three default lines become one string containing two newlines.
        String rawMessage = String.join("\n", kickReason);
        return deserialize(rawMessage);
    }

    // Legacy ampersand codes are parsed into a component, then serialized to MiniMessage tags, so
    // "&cHi" becomes "<red>Hi" and parses back to red text. Removing backslashes drops the escapes
    // MiniMessage adds, so tags written literally in the reason are also parsed as tags.
    public static Component deserialize(String text) {
        MiniMessage mm = MiniMessage.miniMessage();
        Component legacy = LegacyComponentSerializer.legacyAmpersand().deserialize(text);
        String minimessage = mm.serialize(legacy).replace("\\", "");
        return mm.deserialize(minimessage);
    }
}
