package link.e4steam.steam;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;
import java.util.Map;

import link.e4steam.GameProcess;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.steam.SteamRelay;

/** A friend joined over Steam reaches the host's voice server through the loopback proxy. */
class SteamVoiceTest {
    private static final long HOST = 76561198000000011L;
    private static final long FRIEND = 76561198000000012L;
    /**
     * Matches every outcome of the voice command, so expect returns as soon as any reply arrives
     * and the checks below can report it.
     */
    private static final String PING = "^> voice (echo|wrong|timeout|failed|not) ";

    @Test
    void voiceDatagramsRoundTripThroughSteam(@TempDir Path directory) throws Exception {
        SteamRelay relay = SteamRelay.start(0);
        String steam = "127.0.0.1:" + relay.port();
        try (GameProcess host = GameProcess.client(directory.resolve("host"), "Host", Map.of("steam.relay", steam,
                "steam.id", Long.toUnsignedString(HOST), "steam.friends", Long.toUnsignedString(FRIEND)));
             GameProcess friend = GameProcess.client(directory.resolve("friend"), "Guest", Map.of("steam.relay", steam,
                "steam.id", Long.toUnsignedString(FRIEND)))) {
            host.send("world W");
            host.expect("^> world opened W$", 20_000);
            host.send("lan");
            host.expect("^> screen LanSettingsScreen", 10_000);
            host.send("press Start LAN World");
            // Strips every non-digit from the published line, leaving the LAN port that the direct
            // join uses later.
            String port = host.expect("^> published on port ", 10_000).replaceAll("\\D", "");
            host.steamAddressShown();

            friend.send("connect " + Long.toUnsignedString(HOST) + ".steam");
            friend.expect("^> connected as Guest ", 20_000);
            friend.expect("^> voice ready$", 10_000);
            friend.send("voice");
            String proxied = friend.expect(PING, 10_000);
            // Through Steam, the voice address the friend sees must be a loopback port.
            if (!proxied.matches("> voice echo 127\\.0\\.0\\.1:\\d+")) throw new AssertionError(proxied);

            // Joined without Steam, the voice getters keep the voice server's own address.
            friend.send("disconnect");
            friend.expect("^> disconnected$", 10_000);
            friend.send("connect 127.0.0.1:" + port);
            friend.expect("^> connected as Guest ", 20_000);
            friend.expect("^> voice ready$", 10_000);
            friend.send("voice");
            String direct = friend.expect(PING, 10_000);
            if (!direct.startsWith("> voice echo ")) throw new AssertionError(direct);
            // Both replies carry an address, so their being unequal shows the direct join did not
            // go through the proxy.
            assertNotEquals(proxied, direct);
        } finally {
            relay.close();
        }
    }
}
