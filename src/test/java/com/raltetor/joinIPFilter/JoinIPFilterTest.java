/*
 * Checks JoinIPFilter end to end by creating it through StandInProxy.load in a temporary plugins
 * folder and firing logins with StandInProxy.login, then reading each PreLoginComponentResult.
 * Each test starts from a fresh folder, so the config.yml written by loadWith or by the plug-in's
 * own first start never carries over between tests. Deny reasons are compared as MiniMessage text
 * through tags.
 */
package com.raltetor.joinIPFilter;

import static com.velocitypowered.proxy.StandInProxy.load;
import static com.velocitypowered.proxy.StandInProxy.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinIPFilterTest {

    @TempDir
    Path plugins;

    // Loads the plug-in through the stand-in host with this config.yml.
    private Object loadWith(String config) throws Exception {
        // The config has to exist before load, because load fires ProxyInitializeEvent straight
        // away.
        Files.createDirectories(plugins.resolve("joinipfilter"));
        Files.writeString(plugins.resolve("joinipfilter/config.yml"), config);
        return load(JoinIPFilter.class, plugins);
    }

    // MiniMessage text, where a legacy code left unparsed would still show as "&".
    private static String tags(Component component) {
        return MiniMessage.miniMessage().serialize(component);
    }

    @Test
    void firstStartWritesTheCommentedDefaultAndAllowsEveryHost() throws Exception {
        // Nothing is written first, so the plug-in must create the default file itself.
        Object plugin = load(JoinIPFilter.class, plugins);
        String config = Files.readString(plugins.resolve("joinipfilter/config.yml"));
        assertTrue(config.contains("# Allowed IPs"));
        assertTrue(config.contains("allowedIps:\n  - \"*\""));
        assertTrue(config.contains("deny:\n  reason:\n    - '&a-===-'"));
        assertTrue(config.contains("caseSensitivity: false"));
        assertTrue(login(plugin, "play.example.net").isAllowed());
        assertTrue(login(plugin, "other.example.org").isAllowed());
    }

    @Test
    void onlyAllowedHostsJoinAndOthersGetTheConfiguredReason() throws Exception {
        String config = "allowedIps: [play.example.net]\n"
                + "deny:\n  reason: ['&cNot here <bold>now</bold>', 'Try play.example.net']\n";
        Object plugin = loadWith(config);
        assertTrue(login(plugin, "play.example.net").isAllowed());
        // caseSensitivity is absent here, and this mixed-case host is expected to match anyway.
        assertTrue(login(plugin, "PLAY.Example.net").isAllowed());
        // &c is expected to become <red>, and the two reason entries are joined with a newline.
        assertEquals("<red>Not here <bold>now</bold>\nTry play.example.net",
                tags(login(plugin, "other.example.org").reason()));

        // loadWith overwrites the same config.yml, so this second plug-in reads the extended text.
        plugin = loadWith(config + "caseSensitivity: true\n");
        assertTrue(login(plugin, "play.example.net").isAllowed());
        assertFalse(login(plugin, "PLAY.Example.net").isAllowed());
    }

    @Test
    void deserializeTakesLegacyCodesAndMiniMessageTags() {
        assertEquals("<red>red <bold>bold", tags(JoinIPFilter.deserialize("&cred <bold>bold</bold>")));
    }

    @Test
    void wildcardAnywhereOrAnEmptyListOrFileLetsEveryHostIn() throws Exception {
        // Cases: a wildcard after another host, an empty list, a key with no value, a list holding
        // one empty item, and an empty file.
        for (String config : new String[] {"allowedIps: [play.example.net, '*']", "allowedIps: []",
                "allowedIps:", "allowedIps:\n  -", ""}) {
            assertTrue(login(loadWith(config), "other.example.org").isAllowed(), config);
        }
    }

    @Test
    void anUnreadableDataFolderIsLoggedAndLetsLoginsIn() throws Exception {
        // A plain file where the data folder belongs makes creating or reading the config fail.
        Files.writeString(plugins.resolve("joinipfilter"), "a plain file");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The test expects the plug-in's log on System.err; the finally block restores it even if
        // load throws.
        System.setErr(new PrintStream(log, true));
        Object plugin;
        try {
            plugin = load(JoinIPFilter.class, plugins);
        } finally {
            System.setErr(err);
        }
        // The error is logged, yet startup still finishes and every login stays allowed.
        assertTrue(log.toString().contains("Error loading the config file"));
        assertTrue(log.toString().contains("Initialized JoinIPFilter Velocity"));
        assertTrue(login(plugin, "other.example.org").isAllowed());
    }
}
