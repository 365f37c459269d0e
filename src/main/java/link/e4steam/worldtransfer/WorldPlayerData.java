/*
 * Moves the player compound embedded in an imported world's level.dat into a standalone playerdata
 * file, stamps LastPlayed, and can re-key a chosen player's data to the local profile. Each gzip
 * file is read whole, up to MAX_NBT bytes. The nested Parser walks it and records byte offsets for
 * the player tag, its UUID and LastPlayed, and those bytes are then patched in place or sliced and
 * written back compressed. The Steam-aware entry point first reads the previous host's UUID and
 * normalizes level.dat and, if present, level.dat_old. It then picks the recipient's player file,
 * records that choice, backs up the local file once, and copies the player data and progress JSON
 * across.
 */
package link.e4steam.worldtransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import link.e4steam.steam.SteamMinecraftIdentity;
import link.e4steam.steam.SteamPlayerDataMigration;

public final class WorldPlayerData {
    /**
     * Upper bound on decompressed NBT bytes (32 MiB); read rejects larger files, and the parser
     * also uses it to bound list counts.
     */
    private static final int MAX_NBT = 32 * 1024 * 1024;
    private WorldPlayerData() {}

    /**
     * Only level.dat hands its player to playerdata; level.dat_old is rewritten the same way, but
     * its player compound is dropped without being saved.
     */
    public static void prepareImportedWorld(Path world) throws IOException {
        normalize(world.resolve("level.dat"), world, true);
        Path old = world.resolve("level.dat_old");
        if (Files.isRegularFile(old, LinkOption.NOFOLLOW_LINKS)) normalize(old, world, false);
    }

    public static void prepareImportedWorld(Path world, long oldHostSteam, long newHostSteam, UUID localProfile) throws IOException {
        prepareImportedWorld(world, oldHostSteam, newHostSteam, localProfile, null);
    }

    public static void prepareImportedWorld(Path world, long oldHostSteam, long newHostSteam, UUID localProfile, UUID joinedProfile) throws IOException {
        // level.dat is parsed before normalization because normalizing strips the Data/Player tag,
        // after which the previous host's UUID could no longer be read; previousHost stays null
        // when the level has no player tag.
        byte[] level = read(world.resolve("level.dat"));
        Parser original = new Parser(level);
        original.root();
        UUID previousHost = original.playerId;
        normalize(world.resolve("level.dat"), world, true, oldHostSteam);
        Path old = world.resolve("level.dat_old");
        if (Files.isRegularFile(old, LinkOption.NOFOLLOW_LINKS)) normalize(old, world, false, oldHostSteam);
        UUID mapped = SteamPlayerDataMigration.savedIdentity(world, newHostSteam);
        // An explicitly joined profile overrides the identity recorded for the new host's Steam
        // ID.
        UUID selected = joinedProfile != null ? joinedProfile : mapped;
        if (selected != null) {
            // An explicit or recorded choice must name a player other than the previous host and
            // must already have a playerdata file; otherwise the import fails instead of falling
            // back to the candidates below.
            if (selected.equals(previousHost)
                    || !Files.isRegularFile(playerFile(world, selected), LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("RECIPIENT_PLAYER_DATA_MISSING");
            }
        } else {
            UUID steamPlayer = SteamMinecraftIdentity.uuid(newHostSteam);
            UUID legacy = SteamMinecraftIdentity.legacyUuid(newHostSteam);
            // With no recorded choice, the newest existing playerdata file among the Steam-derived
            // UUID, the legacy UUID and the local profile wins, skipping the previous host; on
            // equal modification times the earlier candidate is kept because the comparison is
            // strict.
            for (UUID candidate : new UUID[]{steamPlayer, legacy, localProfile}) {
                if (candidate != null && !candidate.equals(previousHost)) {
                    Path data = playerFile(world, candidate);
                    if (Files.isRegularFile(data, LinkOption.NOFOLLOW_LINKS) && (selected == null
                            || Files.getLastModifiedTime(data).compareTo(Files.getLastModifiedTime(
                            playerFile(world, selected))) > 0)) selected = candidate;
                }
            }
        }
        // No candidate file exists, so nothing is recorded or copied.
        if (selected == null) return;
        // The mapping is recorded even when the local profile already is the selected player and
        // no copy follows.
        SteamPlayerDataMigration.recordIdentity(world, newHostSteam, selected);
        if (localProfile.equals(selected)) return;
        Path destination = playerFile(world, localProfile);
        // Existing local data is backed up under e4steam-player-backups/role-<selected>-<local>/,
        // and a symbolic link at either directory level aborts the import.
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            Path backups = world.resolve("e4steam-player-backups");
            if (Files.isSymbolicLink(backups)) throw new IOException("UNSAFE_PLAYER_DATA");
            Path backup = backups.resolve("role-" + selected + "-" + localProfile);
            if (Files.isSymbolicLink(backup)) throw new IOException("UNSAFE_PLAYER_DATA");
            Files.createDirectories(backup);
            Path saved = backup.resolve(localProfile + ".dat");
            // The backup is written only once per selected/local pair, so later imports keep the
            // first saved copy instead of overwriting it with already-replaced data.
            if (!Files.exists(saved, LinkOption.NOFOLLOW_LINKS)) Files.copy(destination, saved);
        }
        copyPlayerIdentity(playerFile(world, selected), destination, selected, localProfile);
        copyProgress(world, selected, localProfile);
    }

    private static Path playerFile(Path world, UUID id) {
        return world.resolve("playerdata").resolve(id + ".dat");
    }

    private static void normalize(Path level, Path world, boolean savePlayer) throws IOException {
        normalize(level, world, savePlayer, 0L);
    }

    /**
     * Compares n against the remaining capacity rather than computing size + n, so the check
     * cannot overflow; it fails with LEVEL_DATA_TOO_LARGE as soon as more than 32 MiB would be
     * held.
     */
    private static byte[] read(Path file) throws IOException {
        try (InputStream raw = Files.newInputStream(file); InputStream input = new GZIPInputStream(raw);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n; while ((n = input.read(buffer)) != -1) {
                if (n > MAX_NBT - output.size()) throw new IOException("LEVEL_DATA_TOO_LARGE");
                output.write(buffer, 0, n);
            }
            return output.toByteArray();
        }
    }

    /**
     * Closing the gzip stream through try-with-resources writes its trailer; the file is
     * overwritten.
     */
    private static void write(Path file, byte[] bytes) throws IOException {
        try (OutputStream output = new GZIPOutputStream(Files.newOutputStream(file))) { output.write(bytes); }
    }

    /**
     * The source must parse as one root compound whose top-level UUID equals expected, or
     * PLAYER_ID_MISMATCH is thrown; only the UUID bytes are patched, so every other byte of the
     * player is kept.
     */
    public static void copyPlayerIdentity(Path source, Path destination, UUID expected,
                                          UUID replacement) throws IOException {
        if (Files.isSymbolicLink(source) || Files.isSymbolicLink(destination)) throw new IOException("UNSAFE_PLAYER_DATA");
        byte[] bytes = read(source);
        Parser parsed = new Parser(bytes);
        parsed.root();
        if (!expected.equals(parsed.playerId)) throw new IOException("PLAYER_ID_MISMATCH");
        parsed.replaceUuid(bytes, replacement, 0);
        Files.createDirectories(destination.getParent());
        // The temp file sits in the destination directory so the atomic move stays on one file
        // system; after a successful move the finally block finds nothing to delete, and after a
        // failure it removes the temp file.
        Path tmp = Files.createTempFile(destination.getParent(), ".identity-", ".tmp");
        try {
            write(tmp, bytes);
            Files.move(tmp, destination, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static void normalize(Path level, Path world, boolean savePlayer,
                                  long oldHostSteam) throws IOException {
        byte[] bytes = read(level);
        Parser parser = new Parser(bytes);
        parser.root();
        // A level without Data/Player is left untouched, including its LastPlayed value.
        if (parser.playerStart < 0) return;
        if (parser.playerId == null) throw new IOException("PLAYER_ID_MISSING");
        if (savePlayer) {
            Path players = world.resolve("playerdata");
            Files.createDirectories(players);
            try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(
                    Files.newOutputStream(players.resolve(parser.playerId + ".dat"))))) {
                // The payload runs from just after the Data/Player name to just past its end tag,
                // so prefixing type byte 10 and an empty name (writeUTF writes a zero length)
                // yields a complete root compound.
                output.writeByte(10); output.writeUTF(""); output.write(bytes, parser.playerPayload, parser.playerEnd - parser.playerPayload);
            }
            // The old host also gets a copy of this player, stored under the identity recorded for
            // its Steam ID or, when none is recorded, under the UUID derived from it.
            if (TransferProtocol.validSteam(oldHostSteam)) {
                UUID hostUuid = SteamPlayerDataMigration.savedIdentity(world, oldHostSteam);
                if (hostUuid == null) hostUuid = SteamMinecraftIdentity.uuid(oldHostSteam);
                if (!hostUuid.equals(parser.playerId)) {
                    // Parser offsets are positions in the whole level, so playerPayload is passed
                    // as base; e.g. a UUID array payload at 100 gives uuidOffset 104, and with
                    // playerPayload 60 the high bits land at slice index 44 and the low bits at
                    // 52.
                    byte[] player = Arrays.copyOfRange(bytes, parser.playerPayload, parser.playerEnd);
                    parser.replaceUuid(player, hostUuid, parser.playerPayload);
                    try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(
                            Files.newOutputStream(players.resolve(hostUuid + ".dat"))))) {
                        output.writeByte(10); output.writeUTF(""); output.write(player);
                    }
                    // Stats and advancements are duplicated so the extra player file under hostUuid
                    // has matching progress.
                    copyProgress(world, parser.playerId, hostUuid);
                }
            }
        }
        // LastPlayed is an 8-byte big-endian long patched in place with the current time in
        // milliseconds; it reaches disk because the level is rewritten from these same bytes
        // below.
        if (parser.lastPlayedOffset >= 0) ByteBuffer.wrap(bytes, parser.lastPlayedOffset, 8)
                .putLong(System.currentTimeMillis());
        // Rewrite the level without its embedded player tag
        try (OutputStream output = new GZIPOutputStream(Files.newOutputStream(level))) {
            // NBT compounds end with a terminator tag rather than a length prefix, so cutting the
            // bytes from the player's type byte through its end tag leaves the enclosing Data
            // compound valid.
            output.write(bytes, 0, parser.playerStart);
            output.write(bytes, parser.playerEnd, bytes.length - parser.playerEnd);
        }
    }

    /**
     * A missing stats or advancements file is skipped, and an existing target file is replaced.
     */
    private static void copyProgress(Path world, UUID from, UUID to) throws IOException {
        for (String folder : new String[]{"stats", "advancements"}) {
            Path source = world.resolve(folder).resolve(from + ".json");
            if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS))
                Files.copy(source, world.resolve(folder).resolve(to + ".json"),
                        StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Validates an uncompressed NBT array in a single pass and records offsets that callers use to
     * patch or slice the original array; root must run before any field is read. Paths join
     * compound names with '/', and list elements add "/[]", so tags nested inside lists never
     * match the tracked paths.
     */
    private static final class Parser {
        final byte[] bytes; final ByteArrayInputStream source; final DataInputStream input;
        /**
         * playerStart marks the tag's type byte, playerPayload the byte after its name, and
         * playerEnd the byte after its end tag; an offset of -1 means not found.
         */
        int playerStart = -1, playerEnd, playerPayload, uuidOffset = -1, lastPlayedOffset = -1;
        int mostOffset = -1, leastOffset = -1; long most, least; UUID playerId;
        /**
         * An int-array UUID is preferred over the UUIDMost/UUIDLeast pair when both exist, both
         * here and in replaceUuid.
         */
        boolean hasUuid() { return uuidOffset >= 0 || mostOffset >= 0 && leastOffset >= 0; }
        void replaceUuid(byte[] target, UUID id, int base) throws IOException {
            if (!hasUuid()) throw new IOException("PLAYER_ID_MISSING");
            int mostIndex = (uuidOffset >= 0 ? uuidOffset : mostOffset) - base;
            int leastIndex = (uuidOffset >= 0 ? uuidOffset + 8 : leastOffset) - base;
            // Offsets outside target are rejected, which is what happens when the UUID lies
            // outside the sliced player range.
            if (mostIndex < 0 || leastIndex < 0 || mostIndex + 8 > target.length || leastIndex + 8 > target.length)
                throw new IOException("INVALID_PLAYER_NBT");
            ByteBuffer.wrap(target, mostIndex, 8).putLong(id.getMostSignificantBits());
            ByteBuffer.wrap(target, leastIndex, 8).putLong(id.getLeastSignificantBits());
        }
        Parser(byte[] bytes) { this.bytes = bytes; this.source = new ByteArrayInputStream(bytes); this.input = new DataInputStream(source); }
        /**
         * available() on a ByteArrayInputStream is the number of unread bytes, so subtracting it
         * from the length gives the read offset.
         */
        int position() { return bytes.length - source.available(); }
        void root() throws IOException {
            // The input must be a single compound of type 10 whose name is discarded, consumed
            // exactly, with no bytes after its end tag.
            if (input.readUnsignedByte() != 10) throw new IOException("INVALID_LEVEL_NBT");
            input.readUTF(); compound(0, "");
            if (source.available() != 0) throw new IOException("TRAILING_LEVEL_NBT");
        }
        void compound(int depth, String path) throws IOException {
            if (depth > 64) throw new IOException("NBT_TOO_DEEP");
            // Duplicate names within one compound are rejected, so each tracked path is seen at
            // most once per compound.
            Set<String> names = new HashSet<>();
            while (true) {
                // start is taken before the type byte so that playerStart covers the whole tag.
                int start = position(), type = input.readUnsignedByte();
                if (type == 0) return;
                String name = input.readUTF();
                if (!names.add(name)) throw new IOException("DUPLICATE_NBT_TAG");
                String child = path.isEmpty() ? name : path + "/" + name;
                int payload = position();
                if (child.equals("Data/Player") && type != 10) throw new IOException("INVALID_PLAYER_NBT");
                skip(type, depth + 1, child);
                if (child.equals("Data/Player")) { playerStart = start; playerPayload = payload; playerEnd = position(); }
                // A UUID int array is a 4-byte length followed by four ints
                if ((child.equals("Data/Player/UUID") || child.equals("UUID"))
                        && type == 11
                        && position() - payload == 20) {
                    // The 20-byte size means the array length is four ints; e.g. a payload at 100
                    // puts the 16 UUID bytes at 104 through 119.
                    ByteBuffer uuid = ByteBuffer.wrap(bytes, payload + 4, 16);
                    uuidOffset = payload + 4;
                    playerId = new UUID(uuid.getLong(), uuid.getLong());
                }
                if (type == 4 && (child.equals("Data/Player/UUIDMost")
                        || child.equals("UUIDMost"))) {
                    mostOffset = payload; most = ByteBuffer.wrap(bytes, payload, 8).getLong();
                }
                if (type == 4 && (child.equals("Data/Player/UUIDLeast")
                        || child.equals("UUIDLeast"))) {
                    leastOffset = payload; least = ByteBuffer.wrap(bytes, payload, 8).getLong();
                }
                // A Most/Least pair sets playerId only while no int-array UUID is recorded, and a
                // later int array overwrites it, so the int array wins in either order.
                if (uuidOffset < 0 && mostOffset >= 0 && leastOffset >= 0) playerId = new UUID(most, least);
                if (child.equals("Data/LastPlayed") && type == 4) lastPlayedOffset = payload;
            }
        }
        void skip(int type, int depth, String path) throws IOException {
            if (depth > 64) throw new IOException("NBT_TOO_DEEP");
            // Tag ids follow the NBT format: fixed-width numbers are consumed by size, strings by
            // their length prefix, compounds recursively, and arrays after a checked element
            // count.
            switch (type) {
                case 0 -> throw new IOException("UNKNOWN_NBT_TAG");
                case 1 -> consume(1);
                case 2 -> consume(2);
                case 3, 5 -> consume(4);
                case 4, 6 -> consume(8);
                case 8 -> input.readUTF();
                case 10 -> compound(depth, path);
                case 7 -> consume(arrayLength(1));
                case 11 -> consume(arrayLength(4));
                case 12 -> consume(arrayLength(8));
                case 9 -> {
                    int element = input.readUnsignedByte(), count = input.readInt();
                    // Element type 0 is allowed only for an empty list, and counts above MAX_NBT
                    // are rejected before looping; each element is walked one level deeper, so
                    // list nesting also counts toward the limit of 64.
                    if (count < 0 || count > MAX_NBT || element > 12 || element == 0 && count > 0)
                        throw new IOException("INVALID_NBT_LIST");
                    for (int i = 0; i < count; i++) skip(element, depth + 1, path + "/[]");
                }
                default -> throw new IOException("UNKNOWN_NBT_TAG");
            }
        }
        int arrayLength(int width) throws IOException {
            int count = input.readInt();
            // Dividing the remaining bytes by width avoids int overflow and guarantees that count
            // * width fits in what is left; e.g. with 10 bytes left and width 4, at most 2
            // elements pass.
            if (count < 0 || count > source.available() / width) throw new IOException("INVALID_NBT_ARRAY");
            return count * width;
        }
        void consume(int size) throws IOException {
            // Too few bytes, or a skip that moves fewer bytes than asked, raises EOFException
            // TRUNCATED_NBT.
            if (size > source.available() || input.skipBytes(size) != size) throw new EOFException("TRUNCATED_NBT");
        }
    }
}
