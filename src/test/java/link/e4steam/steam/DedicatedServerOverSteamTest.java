/*
 * Starts a dedicated server child process with its Steam runtime against a local relay stub that
 * is created fresh for each test. Lister and client child processes are then driven through
 * GameProcess by sending commands and waiting for output lines that match regular expressions. The
 * first test finds the server through the public listing and joins it by its "ds_..." target,
 * hears a voice echo, and checks that a direct TCP login to the game port is refused. The second
 * test joins by name and checks that the client pins the server's key on disk.
 */
package link.e4steam.steam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import link.e4steam.GameProcess;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.steam.SteamRelay;

/** A dedicated server with its Steam runtime, listed and joined by "ds_..." and "<name>.steam" addresses. */
class DedicatedServerOverSteamTest {
    /**
     * Each child runs DedicatedSteamProcess.main, and its first argument selects the mode
     * ("server" or "list").
     */
    private static final String PROCESS = DedicatedSteamProcess.class.getName();

    @TempDir
    Path directory;
    private SteamRelay relay;

    @BeforeEach
    void startRelay() throws Exception {
        // Port 0 lets the relay bind any free port; children learn it from relay.port() through
        // the steam.relay property.
        relay = SteamRelay.start(0);
    }

    @AfterEach
    void stopRelay() {
        // The relay lives for one test, so each test's children only see the server that test
        // started.
        relay.close();
    }

    @Test
    void listedServerIsJoinedOverSteamAndRefusesDirectLogins() {
        // Resources close in reverse order (client, then lister, then server), so the server
        // outlives the processes connected to it.
        try (GameProcess server = server(Map.of());
                GameProcess lister = GameProcess.java(PROCESS, steam("list", "76561197960265801"), "list");
                GameProcess client = GameProcess.client(directory.resolve("client"), "alice",
                        steam("client", "76561197960265802"))) {
            // The prefix "> listening on port " is 20 characters long, so substring(20) leaves
            // only the port digits used for the direct login below.
            String port = server.expect("^> listening on port \\d+$", 10_000).substring(20);
            // "> listed A Minecraft Server " is 28 characters, so substring(28) leaves the
            // "ds_..." target; this holds only while the server advertises exactly that name.
            String target = lister.expect("^> listed A Minecraft Server ds_\\S+$", 30_000).substring(28);
            client.send("connect " + target);
            client.expect("^> connected as alice ", 20_000);
            server.expect("^> joined alice ", 10_000);
            client.send("voice");
            client.expect("^> voice echo ", 10_000);
            client.send("disconnect");
            client.expect("^> disconnected", 10_000);
            // This bypasses Steam and goes straight to the TCP port the server reported, which
            // must be refused.
            client.send("connect 127.0.0.1:" + port);
            client.expect("This server requires an authenticated e4steam connection", 20_000);
        }
    }

    @Test
    void namedServerIsJoinedByItsProvenName() {
        try (GameProcess server = server(Map.of("e4steam.test.premiumName", "Survival"));
                GameProcess client = GameProcess.client(directory.resolve("client"), "alice",
                        steam("client", "76561197960265802"))) {
            // The server advertises "Survival", yet the lowercase address reaches it; the 30 s
            // wait covers finding the advertisement.
            client.send("connect survival.steam");
            client.expect("^> connected as alice ", 30_000);
            client.send("disconnect");
            client.expect("^> disconnected", 10_000);
            // A name that no server advertises must fail with the not-found message, not hang.
            client.send("connect nobody.steam");
            client.expect("^> connect failed: Адрес nobody.steam не найден", 30_000);
        }
        // The first proof pinned the server's key for its name.
        assertTrue(Files.isRegularFile(directory.resolve("client/config/e4steam/named-dedicated-pins/survival.pin")));
    }

    /**
     * Blocks until the child reports its Steam runtime; on an expect timeout the process is closed
     * before the AssertionError is rethrown, so no child outlives the failed test.
     */
    private GameProcess server(Map<String, String> extra) {
        Map<String, String> properties = new HashMap<>(extra);
        properties.put("steam.relay", "127.0.0.1:" + relay.port());
        properties.put("user.dir", directory.resolve("server").toString());
        // With "--port 0" the server picks a free port, which the first test reads back from its
        // output.
        GameProcess server = GameProcess.java(PROCESS, properties, "server", "--gameDir",
                directory.resolve("server").toString(), "--port", "0", "--online-mode", "false");
        try {
            server.expect("^> steam runtime started$", 20_000);
            return server;
        } catch (AssertionError failure) {
            server.close();
            throw failure;
        }
    }

    /**
     * Gives each Steam-side child the relay address, its own Steam id and its own user.dir; the
     * client's pin file checked at the end of the second test lies under the "client" user.dir.
     */
    private Map<String, String> steam(String home, String steamId) {
        return Map.of("steam.relay", "127.0.0.1:" + relay.port(), "steam.id", steamId,
                "user.dir", directory.resolve(home).toString());
    }
}
