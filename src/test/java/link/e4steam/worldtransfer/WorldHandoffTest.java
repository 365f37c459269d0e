package link.e4steam.worldtransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import link.e4steam.GameProcess;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.steam.SteamRelay;

/**
 * Game processes joined over Steam: a host made premium by test code hands its world to a friend,
 * after a declined offer and one to a player with another mod set; the world then goes back to
 * its origin by the free return path.
 */
class WorldHandoffTest {
    private static final long HOST = 76561198000000031L;
    private static final long FRIEND = 76561198000000032L;
    private static final long DECLINER = 76561198000000033L;
    private static final long OTHER = 76561198000000034L;

    @Test
    void aWorldIsHandedOverAndReturnedOverSteam(@TempDir Path directory) throws Exception {
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(
                Files.createDirectories(directory.resolve("other/mods")).resolve("extra.jar")))) {
            jar.putNextEntry(new ZipEntry("extra.txt"));
        }
        SteamRelay relay = SteamRelay.start(0);
        String steam = "127.0.0.1:" + relay.port();
        try (GameProcess host = GameProcess.client(directory.resolve("host"), "Host",
                steam(steam, HOST, true, FRIEND, DECLINER, OTHER));
             GameProcess friend = GameProcess.client(directory.resolve("friend"), "Guest", steam(steam, FRIEND, false));
             GameProcess decliner = GameProcess.client(directory.resolve("decliner"), "Decliner", steam(steam, DECLINER, false));
             GameProcess other = GameProcess.client(directory.resolve("other"), "Other", steam(steam, OTHER, false))) {
            host.send("world W");
            host.expect("^> world opened W$", 20_000);
            // Random bytes do not compress, so the world takes several data packets and acknowledgements.
            byte[] region = new byte[150_000];
            new Random(7).nextBytes(region);
            Files.write(Files.createDirectories(directory.resolve("host/saves/W/region")).resolve("r.0.0.mca"), region);
            host.send("lan");
            host.expect("^> screen LanSettingsScreen", 10_000);
            host.send("press Start LAN World");
            host.expect("^> published on port ", 10_000);
            host.steamAddressShown();
            for (GameProcess guest : new GameProcess[] {friend, decliner, other}) {
                guest.send("connect " + Long.toUnsignedString(HOST) + ".steam");
                guest.expect("^> connected as ", 20_000);
            }

            offer(host, "Other");
            other.expect("World transfer stopped: MODPACK_MISMATCH", 10_000);
            host.expect("World transfer stopped: PEER_DECLINED", 10_000);
            press(host, "Back");

            offer(host, "Decliner");
            press(decliner, "Decline");
            // The offer screen showed the panel and labels that LanSettingsRenderMixin draws around it.
            decliner.expect("^> fill \\d+ \\d+ \\d+ \\d+ #ff16222f$", 1_000);
            decliner.expect("^> text World offered to you$", 1_000);
            decliner.expect("World transfer stopped: TRANSFER_CANCELLED", 10_000);
            host.expect("World transfer stopped: PEER_DECLINED", 10_000);
            press(host, "Back");

            offer(host, "Guest");
            press(friend, "Accept");
            String imported = friend.expect("^> world opened e4steam-", 30_000).substring("> world opened ".length());
            friend.expect("^> published on port ", 10_000);
            assertArrayEquals(region, Files.readAllBytes(directory.resolve("friend/saves").resolve(imported).resolve("region/r.0.0.mca")));
            // The stand-in's local profile UUID is the offline UUID of its name, so the old host's
            // exported player file needs the binding the login asks its owner for.
            Files.writeString(directory.resolve("friend/saves").resolve(imported).resolve("e4steam-offline-identities.properties"),
                    UUID.nameUUIDFromBytes("OfflinePlayer:Host".getBytes(StandardCharsets.UTF_8)) + "=" + Long.toUnsignedString(HOST) + "\n");
            host.expect("^> world closed W$", 10_000);
            host.expect("confirmed source moved out of the world list into local backups", 20_000);
            assertTrue(Files.isRegularFile(only(directory.resolve("host/e4steam-world-backups")).resolve("level.dat")));

            // The friend is not premium: the world goes back to its origin once the origin joins.
            // The friend's Steam session starts a moment after its world is published.
            for (int attempt = 0; ; attempt++) {
                host.send("connect " + Long.toUnsignedString(FRIEND) + ".steam");
                if (host.expect("^> (connected as Host |connect failed)", 20_000).startsWith("> connected")) break;
                if (attempt == 20) throw new AssertionError("The origin could not join the friend's world");
                Thread.sleep(250);
            }
            host.expect("^> world opened e4steam-", 60_000);
            host.expect("^> published on port ", 10_000);
            friend.expect("confirmed source moved out of the world list into local backups", 20_000);
        } finally {
            relay.close();
        }
    }

    private static Map<String, String> steam(String relay, long id, boolean premium, long... friends) {
        Map<String, String> properties = new HashMap<>(Map.of("steam.relay", relay, "steam.id", Long.toUnsignedString(id)));
        StringBuilder list = new StringBuilder();
        for (long friend : friends) list.append(list.length() == 0 ? "" : ",").append(Long.toUnsignedString(friend));
        properties.put("steam.friends", list.toString());
        if (premium) properties.put("e4steam.test.premium", "true");
        return properties;
    }

    /** Leaving through the pause screen offers the handover; the named player gets the world offered. */
    private static void offer(GameProcess host, String player) throws InterruptedException {
        host.send("pause");
        press(host, "Save and Quit to Title");
        press(host, "Hand world to a player");
        press(host, player);
    }

    /** Presses the button once the current screen shows it active. */
    private static void press(GameProcess game, String label) throws InterruptedException {
        for (int attempt = 0; attempt < 100; attempt++) {
            game.send("screen");
            boolean shown = false;
            // Every button line of this rendering is read, so none is left over for a later press.
            for (String line = ""; !line.equals("> end screen"); line = game.expect("^> (button .*|end screen)$", 10_000))
                shown |= line.equals("> button " + label + " [active]");
            if (shown) {
                game.send("press " + label);
                game.expect("^> pressed \\Q" + label + "\\E$", 10_000);
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no active button " + label);
    }

    private static Path only(Path folder) throws Exception {
        try (var entries = Files.list(folder)) {
            return entries.filter(Files::isDirectory).findFirst().orElseThrow();
        }
    }
}
