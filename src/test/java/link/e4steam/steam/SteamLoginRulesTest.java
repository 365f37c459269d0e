/*
 * Checks host login rules without a running game. SteamPlayerDataMigration.offlineIdentity
 * validates names, binds each name to the first Steam account that uses it, and refuses unbound
 * existing player data unless approved. migrate moves a legacy player file to the canonical UUID
 * and resumes a run left pending. MinecraftOwnerCheck finds the owner check on server objects
 * whose methods take different identity types. writePlayer builds the minimal gzip NBT files used
 * here and by SteamHostingTest, and playerMarker reads back whose data ended up at a path.
 */
package link.e4steam.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SteamLoginRulesTest {
    private static final long ALICE = 76561198000000001L;
    private static final long BOB = 76561198000000002L;

    @Test
    void offlineNamesAreValidatedAndBoundToTheFirstSteamAccount(@TempDir Path world) throws IOException {
        // The empty name, a 17-character name and a name containing a tab all fail with the same
        // message.
        for (String invalid : new String[] {"", "SeventeenLetters1", "Tab\tName"}) {
            assertEquals("Invalid Minecraft name",
                    assertThrows(IOException.class, () -> SteamPlayerDataMigration.offlineIdentity(world, ALICE, invalid)).getMessage());
        }
        UUID alice = SteamPlayerDataMigration.offlineIdentity(world, ALICE, "Alice");
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)), alice);
        // Asking again for the same account returns the same UUID rather than failing as a
        // duplicate binding.
        assertEquals(alice, SteamPlayerDataMigration.offlineIdentity(world, ALICE, "Alice"));
        assertEquals("This Minecraft name belongs to another Steam account",
                assertThrows(IOException.class, () -> SteamPlayerDataMigration.offlineIdentity(world, BOB, "Alice")).getMessage());

        // Player data nobody bound yet needs the owner's approval unless the name is verified.
        UUID carol = UUID.nameUUIDFromBytes("OfflinePlayer:Carol".getBytes(StandardCharsets.UTF_8));
        writePlayer(world.resolve("playerdata/" + carol + ".dat"), carol, "carol's");
        // Carol's player file exists but is bound to no account, so BOB is refused; the message
        // ends with the line "offline UUID = Bob's unsigned Steam id" that would bind it in the
        // identities file.
        IOException unapproved = assertThrows(IOException.class,
                () -> SteamPlayerDataMigration.offlineIdentity(world, BOB, "Carol"));
        assertTrue(unapproved.getMessage().endsWith(carol + "=" + Long.toUnsignedString(BOB)));
        // With the extra true argument the same login goes through, so the approval check applies
        // only when that flag is false.
        assertEquals(carol, SteamPlayerDataMigration.offlineIdentity(world, BOB, "Carol", true));
    }

    @Test
    void legacyPlayerDataMovesToTheCanonicalIdAndAPendingRunResumesFromIt(@TempDir Path root) throws IOException {
        UUID legacy = SteamMinecraftIdentity.legacyUuid(ALICE);
        UUID canonical = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        // Runs once without and once with a pending marker, each in its own world folder.
        for (boolean interrupted : new boolean[] {false, true}) {
            Path world = root.resolve("interrupted-" + interrupted);
            Path source = world.resolve("playerdata/" + legacy + ".dat");
            Path target = world.resolve("playerdata/" + canonical + ".dat");
            writePlayer(source, legacy, "legacy");
            writePlayer(target, canonical, "current");
            // The canonical file looks newer, as after a crash in the middle of a copy.
            Files.setLastModifiedTime(source, FileTime.fromMillis(1_000_000));
            Files.setLastModifiedTime(target, FileTime.fromMillis(2_000_000));
            String key = Long.toUnsignedString(ALICE) + "." + canonical;
            // A pending marker means an earlier run started the move; migrate must then redo it
            // from the legacy file even though the target looks newer.
            if (interrupted) Files.writeString(world.resolve("e4steam-identity-migrations.properties"), key + "=pending\n");

            SteamPlayerDataMigration.migrate(world, ALICE, canonical);

            Properties markers = new Properties();
            markers.load(Files.newBufferedReader(world.resolve("e4steam-identity-migrations.properties")));
            assertEquals("1", markers.getProperty(key));
            // Without the marker the existing canonical data stays and no backup is made; with it
            // the legacy data replaces the target and the legacy file is backed up. In both runs
            // the marker ends as "1".
            assertEquals(interrupted ? "legacy" : "current", playerMarker(target));
            assertEquals(interrupted, Files.exists(world.resolve("e4steam-player-backups/" + legacy + "-" + canonical
                    + "/" + legacy + ".dat")));
        }
    }

    /**
     * A server exposing the owner check under a readable name, with a GameProfile parameter.
     */
    public static final class OwnedServer {
        public boolean isSingleplayerOwner(GameProfile profile) {
            return "Host".equals(profile.getName());
        }
    }

    /** An identity type other than the profile, built from its id and name. */
    public record NameAndId(UUID id, String name) {
    }

    /**
     * A server whose owner method takes NameAndId instead of GameProfile, so isOwner must build
     * that type from the profile's id and name.
     */
    public static final class NamedOwnerServer {
        public boolean method_19466(NameAndId player) {
            return "Host".equals(player.name());
        }
    }

    @Test
    void ownerCheckFindsTheServersMethodAndAdaptsTheProfile() {
        GameProfile host = new GameProfile(UUID.randomUUID(), "Host");
        GameProfile guest = new GameProfile(UUID.randomUUID(), "Guest");
        assertTrue(MinecraftOwnerCheck.isOwner(new OwnedServer(), host));
        assertFalse(MinecraftOwnerCheck.isOwner(new OwnedServer(), guest));
        assertTrue(MinecraftOwnerCheck.isOwner(new NamedOwnerServer(), host));
        assertFalse(MinecraftOwnerCheck.isOwner(new NamedOwnerServer(), guest));
        // An object with neither method makes isOwner throw rather than answer false.
        assertThrows(IllegalStateException.class, () -> MinecraftOwnerCheck.isOwner(new Object(), host));
    }

    /** A gzip NBT player file: UUID int array and a string marking whose data it is. */
    static void writePlayer(Path file, UUID id, String marker) throws IOException {
        Files.createDirectories(file.getParent());
        try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            // Root compound tag (10) with an empty name, which writeUTF writes as a two-byte zero
            // length.
            output.writeByte(10);
            output.writeUTF("");
            // Int array tag (11) named UUID with length 4; the two longs that follow supply those
            // four ints, high bits first.
            output.writeByte(11);
            output.writeUTF("UUID");
            output.writeInt(4);
            output.writeLong(id.getMostSignificantBits());
            output.writeLong(id.getLeastSignificantBits());
            // String tag (8) named Marker, then tag 0 to close the compound.
            output.writeByte(8);
            output.writeUTF("Marker");
            output.writeUTF(marker);
            output.writeByte(0);
        }
    }

    private static String playerMarker(Path file) throws IOException {
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            // Skips the 39 bytes before the marker string: 1 root tag, 2 for the empty name, 1
            // tag, 2+4 for "UUID", 4 for the array length, 16 for the UUID, 1 tag and 2+6 for
            // "Marker". This holds only for files laid out as writePlayer writes them.
            input.skipNBytes(1 + 2 + 1 + 2 + 4 + 4 + 16 + 1 + 2 + "Marker".length());
            return input.readUTF();
        }
    }
}
