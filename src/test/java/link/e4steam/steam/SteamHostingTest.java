/*
 * Runs real game clients against one Steam relay per test. Each client gets the relay address,
 * Steam id, persona and friend list as properties from steam(). The host opens world W and
 * publishes it through the LAN screen, and guests connect to the '<id>.steam' address the host
 * shows. Assertions read console replies through GameProcess.expect and the properties files the
 * host writes into the world folder. Every command waits for its matching reply before the next
 * one is sent, so the steps run in order across processes.
 */
package link.e4steam.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import link.e4steam.GameProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.steam.SteamRelay;

/** Two or three game processes sharing one Steam relay: a host publishes a world, others join it by its Steam address. */
class SteamHostingTest {
    private static final long HOST = 76561198000000001L;
    private static final long FRIEND = 76561198000000002L;
    private static final long OTHER_FRIEND = 76561198000000003L;
    private static final long STRANGER = 76561198000000004L;

    /**
     * Each client gets its own subfolder here, so the host's world files land under host/saves/W,
     * where the tests read them back.
     */
    @TempDir Path directory;
    private SteamRelay relay;

    /**
     * A new relay per test keeps Steam addresses and bindings from one test out of the next, and
     * stopRelay closes it even when a test fails.
     */
    @BeforeEach
    void startRelay() throws IOException {
        relay = SteamRelay.start(0);
    }

    @AfterEach
    void stopRelay() {
        relay.close();
    }

    /**
     * Friends are written unsigned and joined by commas: FRIEND alone gives "76561198000000002",
     * and no friends gives an empty steam.friends value.
     */
    private Map<String, String> steam(long id, String persona, long... friends) {
        StringBuilder list = new StringBuilder();
        for (long friend : friends) list.append(list.length() == 0 ? "" : ",").append(Long.toUnsignedString(friend));
        return Map.of("steam.relay", "127.0.0.1:" + relay.port(), "steam.id", Long.toUnsignedString(id),
                "steam.persona", persona, "steam.friends", list.toString());
    }

    /** Opens world W and its LAN screen. */
    private static void openLanScreen(GameProcess host) {
        // Each send waits on its reply, so the LAN screen is only requested once the world has
        // finished opening.
        host.send("world W");
        host.expect("^> world opened W$", 20_000);
        host.send("lan");
        host.expect("^> screen LanSettingsScreen", 10_000);
    }

    /** Opens world W to LAN through the LAN screen and returns the address its preview screen shows. */
    private static String hostWorld(GameProcess host) throws InterruptedException {
        openLanScreen(host);
        host.send("press Start LAN World");
        host.expect("^> published on port ", 10_000);
        return host.steamAddressShown();
    }

    /**
     * Name-based UUID of "OfflinePlayer:" plus the name, which is the id the host is expected to
     * give a joining player of that name.
     */
    private static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Loads a properties file the host wrote; if the host never wrote it, newBufferedReader throws
     * NoSuchFileException and the test fails.
     */
    private static Properties read(Path file) throws IOException {
        Properties values = new Properties();
        try (Reader input = Files.newBufferedReader(file)) {
            values.load(input);
        }
        return values;
    }

    @Test
    void friendJoinsAHostedWorldBySteamAddressAndOthersAreRefused() throws Exception {
        try (GameProcess host = GameProcess.client(directory.resolve("host"), "Host", steam(HOST, "Host", FRIEND));
             GameProcess friend = GameProcess.client(directory.resolve("friend"), "Guest", steam(FRIEND, "Guest"));
             GameProcess stranger = GameProcess.client(directory.resolve("stranger"), "Stranger", steam(STRANGER, "Stranger"))) {
            // The address shown is the host's unsigned Steam id followed by ".steam".
            String address = hostWorld(host);
            assertEquals(Long.toUnsignedString(HOST) + ".steam", address);

            friend.send("connect " + address);
            friend.expect("^> connected as Guest ", 20_000);
            host.send("players");
            host.expect("^> player Guest " + offline("Guest") + "$", 10_000);
            // The host records the joining Steam id against the offline UUID of the name Guest,
            // inside the world folder.
            assertEquals(offline("Guest").toString(), read(directory.resolve("host/saves/W/e4steam-player-identities.properties"))
                    .getProperty(Long.toUnsignedString(FRIEND)));

            // FRIEND is a Steam user but hosts nothing, so this fails before any friend check; the
            // next connect reaches the host, which refuses STRANGER because it is not on HOST's
            // friend list.
            stranger.send("connect " + Long.toUnsignedString(FRIEND) + ".steam");
            stranger.expect("IOException: This player is not hosting a world over Steam", 20_000);
            stranger.send("connect " + address);
            stranger.expect("IOException: This world is open to Steam friends only", 20_000);
        }
    }

    @Test
    void aWorldPublishedWithSteamHostingOffGoesBackToTheGame() throws Exception {
        try (GameProcess host = GameProcess.client(directory.resolve("host"), "Host", steam(HOST, "Host", FRIEND))) {
            openLanScreen(host);
            // Switching the toggle off before starting publishes to LAN only, so no Steam address
            // screen should follow.
            host.send("press Host over Steam: ON");
            host.send("press Start LAN World");
            host.expect("^> published on port ", 10_000);
            String shown = "";
            // Polls up to 50 times, 100 ms apart (about five seconds), because the screen closes
            // some time after publishing; shown keeps the last reply for the assertion.
            for (int attempt = 0; attempt < 50 && !shown.equals("> screen none"); attempt++) {
                Thread.sleep(100);
                host.send("screen");
                shown = host.expect("^> screen ", 10_000);
            }
            assertEquals("> screen none", shown);
        }
    }

    @Test
    void friendJoinsANamedWorldByItsName() throws Exception {
        // Copied because the map from steam() cannot be changed; the extra property makes
        // TestNamedWorld publish the host's world under the name "home".
        Map<String, String> named = new HashMap<>(steam(HOST, "Host", FRIEND));
        named.put("e4steam.test.namedWorld", "home");
        try (GameProcess host = GameProcess.client(directory.resolve("host"), "Host", named);
             GameProcess friend = GameProcess.client(directory.resolve("friend"), "Guest", steam(FRIEND, "Guest"))) {
            hostWorld(host);
            // TestNamedWorld prints this line once publishing succeeds, so the name resolves
            // before the friend connects by it.
            host.expect("^> named world published home.steam$", 20_000);
            friend.send("connect home.steam");
            friend.expect("^> connected as Guest ", 20_000);
        }
    }

    @Test
    void loginBindsTheSteamPeerToItsMinecraftIdentity() throws Exception {
        try (GameProcess host = GameProcess.client(directory.resolve("host"), "Host", steam(HOST, "Host", FRIEND, OTHER_FRIEND));
             GameProcess heir = GameProcess.client(directory.resolve("heir"), "Heir", steam(FRIEND, "Heir"));
             GameProcess rival = GameProcess.client(directory.resolve("rival"), "Taken", steam(OTHER_FRIEND, "Rival"))) {
            // The files below are written after publishing but before the heir connects, which is
            // when the host reads them.
            String address = hostWorld(host);
            Path world = directory.resolve("host/saves/W");
            // The friend's data from before names were bound sits under its legacy Steam UUID; the
            // name "Taken" already belongs to another Steam account.
            UUID legacy = SteamMinecraftIdentity.legacyUuid(FRIEND);
            SteamLoginRulesTest.writePlayer(world.resolve("playerdata/" + legacy + ".dat"), legacy, "legacy");
            // Binds the offline UUID of "Taken" to a Steam id no client here uses, so the rival's
            // login under that name must be refused.
            Files.writeString(world.resolve("e4steam-offline-identities.properties"), offline("Taken") + "=76561198000000099\n");

            heir.send("connect " + address);
            // The heir gets the offline UUID of its name, not the legacy UUID its old data sits
            // under.
            heir.expect("^> connected as Heir " + offline("Heir") + "$", 20_000);
            assertEquals(Long.toUnsignedString(FRIEND), read(world.resolve("e4steam-offline-identities.properties"))
                    .getProperty(offline("Heir").toString()));
            // A migration marker of "1", keyed by Steam id and canonical UUID, plus a backup of
            // the legacy file under a legacy-canonical folder, show that the old data was moved
            // over.
            assertEquals("1", read(world.resolve("e4steam-identity-migrations.properties"))
                    .getProperty(Long.toUnsignedString(FRIEND) + "." + offline("Heir")));
            assertTrue(Files.isRegularFile(world.resolve("e4steam-player-backups/" + legacy + "-" + offline("Heir")
                    + "/" + legacy + ".dat")));

            rival.send("connect " + address);
            rival.expect("This Minecraft name belongs to another Steam account", 20_000);
            host.send("players");
            // Only the host and the heir are in the world; the refused rival is not counted.
            host.expect("^> players 2$", 10_000);
        }
    }
}
