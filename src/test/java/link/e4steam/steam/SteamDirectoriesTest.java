package link.e4steam.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import link.e4steam.GameProcess;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.steam.SteamRelay;

/** Steam directories across processes through the Steam relay. */
class SteamDirectoriesTest {
    private static final String PROBE = SteamDirectoryProbe.class.getName();
    private static SteamRelay relay;

    @BeforeAll
    static void startRelay() throws Exception {
        relay = SteamRelay.start(0);
    }

    @AfterAll
    static void stopRelay() {
        relay.close();
    }

    private static Map<String, String> steam(String id) {
        return Map.of("steam.relay", "127.0.0.1:" + relay.port(), "steam.id", id);
    }

    @Test
    void findsANamedWorldPublishedByAnotherProcess() {
        try (GameProcess host = GameProcess.java(PROBE, steam("76561197960265802"), "publish", "castle");
                GameProcess searcher = GameProcess.java(PROBE, steam("76561197960265801"), "search")) {
            // "published castle.steam <game lobby> <owner> <world>"
            String[] published = host.expect("published .*", 20_000).split(" ");
            assertEquals("castle.steam 76561197960265802", published[1] + " " + published[3]);
            searcher.send("named castle");
            searcher.expect("named \\[" + published[2] + " " + published[3] + " " + published[4] + "]", 10_000);
        }
    }

    @Test
    void findsAGameServerByItsTags() {
        try (GameProcess server = GameProcess.java(PROBE, steam(""), "server");
                GameProcess searcher = GameProcess.java(PROBE, steam("76561197960265801"), "search")) {
            long id = Long.parseUnsignedLong(server.expect("server \\d+", 10_000).substring(7));
            long now = System.currentTimeMillis();
            server.send("tags " + SteamDedicatedAdvertisement.encode(id, 3, "Open world", "1.20.4", "fabric",
                    "1.0", "1.0", 1, 0, 10, now));
            server.expect("tags set", 10_000);
            searcher.send("public");
            searcher.expect("public \\[Open world " + new SteamDedicatedAddress(id, 3) + "]", 10_000);
            server.send("tags " + SteamDedicatedNameProtocol.encode(new SteamDedicatedNameProtocol.Target(
                    new SteamDedicatedAddress(id, 4), "1.20.4", "fabric", "1.0", "1.0", 1, 0, 10, now,
                    "a".repeat(22), "survival")));
            server.expect("tags set", 10_000);
            searcher.send("dedicated survival");
            searcher.expect("dedicated \\[survival " + Long.toUnsignedString(id) + "]", 10_000);
        }
    }
}
