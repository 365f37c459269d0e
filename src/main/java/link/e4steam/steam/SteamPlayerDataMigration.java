/*
 * Keeps per-world properties files that tie Minecraft identities to Steam accounts, and moves a
 * player's saved data from an older UUID to a canonical one. `offlineIdentity` derives the offline
 * UUID for a name and reserves it for one Steam id in e4steam-offline-identities.properties.
 * `recordIdentity` and `savedIdentity` keep the UUID last recorded for each Steam id. The two
 * migrate entry points copy playerdata, stats and advancements once per key, tracked in
 * e4steam-identity-migrations.properties. Every public method is static synchronized, so
 * read-modify-write of these files does not interleave within one JVM, and each write goes through
 * a temp file and an atomic move.
 */
package link.e4steam.steam;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

import link.e4steam.worldtransfer.WorldPlayerData;

public final class SteamPlayerDataMigration {
    private SteamPlayerDataMigration() {
    }

    /**
     * Passes `verifiedName` as false, so existing player data blocks a claim that has no binding.
     */
    public static synchronized UUID offlineIdentity(Path world, long steam, String name) throws IOException {
        return offlineIdentity(world, steam, name, false);
    }

    public static synchronized UUID offlineIdentity(Path world, long steam, String name,
            boolean verifiedName) throws IOException {
        // Accepts names of 1 to 16 characters with no control characters (below 32, or 127).
        if (name == null || name.isEmpty() || name.length() > 16 || name.chars().anyMatch(c -> c < 32 || c == 127))
            throw new IOException("Invalid Minecraft name");
        // Derived the same way as Minecraft's offline-mode UUID: a type 3 UUID of "OfflinePlayer:"
        // plus the name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Path bindings = world.resolve("e4steam-offline-identities.properties");
        Properties values = read(bindings);
        String owner = values.getProperty(id.toString());
        // Bindings are keyed by UUID with the Steam id as an unsigned decimal; a name already
        // bound to another account is refused.
        if (owner != null && !owner.equals(Long.toUnsignedString(steam)))
            throw new IOException("This Minecraft name belongs to another Steam account");
        if (owner == null) {
            // On a first claim, existing playerdata for this UUID is not taken silently. The error
            // tells the operator the exact line to add to approve it.
            if (!verifiedName && Files.exists(world.resolve("playerdata").resolve(id + ".dat"),
                    LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Existing offline player data needs an owner-approved binding in "
                        + "e4steam-offline-identities.properties: " + id + "=" + Long.toUnsignedString(steam));
            values.setProperty(id.toString(), Long.toUnsignedString(steam));
            write(bindings, values);
        }
        return id;
    }

    /**
     * Moves data from the legacy UUID for this Steam id; the key "<steam>.<canonical>" makes the
     * move happen once per pair.
     */
    public static synchronized void migrate(Path world, long steam, UUID canonical) throws IOException {
        migrateFrom(world, steam, SteamMinecraftIdentity.legacyUuid(steam), canonical,
                Long.toUnsignedString(steam) + "." + canonical);
    }

    public static synchronized void migrateVerifiedOfflineIdentity(Path world, long steam, String name,
            UUID canonical) throws IOException {
        if (name == null || name.isEmpty() || name.length() > 16)
            throw new IOException("Invalid Minecraft name");
        UUID offline = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Runs only when the offline UUID differs from the canonical one, is the identity last
        // recorded for this Steam id, and is bound to this Steam id.
        if (offline.equals(canonical) || !offline.equals(savedIdentity(world, steam))) return;
        Properties owners = read(world.resolve("e4steam-offline-identities.properties"));
        if (!Long.toUnsignedString(steam).equals(owners.getProperty(offline.toString()))) return;
        migrateFrom(world, steam, offline, canonical,
                Long.toUnsignedString(steam) + "." + offline + "." + canonical);
    }

    private static void migrateFrom(Path world, long steam, UUID legacy, UUID canonical, String key)
            throws IOException {
        if (legacy.equals(canonical)) return;
        Path marker = world.resolve("e4steam-identity-migrations.properties");
        Properties values = read(marker);
        // "1" means done. "pending" means an earlier run stopped partway, and it forces a redo
        // below.
        if ("1".equals(values.getProperty(key))) return;
        Path players = world.resolve("playerdata");
        Path source = players.resolve(legacy + ".dat");
        Path target = players.resolve(canonical + ".dat");
        // With no source file nothing is marked, so a later call can still migrate.
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) return;
        if (Files.isSymbolicLink(players) || Files.isSymbolicLink(source) || Files.isSymbolicLink(target))
            throw new IOException("Unsafe player data path");
        // Copies when the marker is pending, the target is missing, or the source is at least as
        // new. For example, a source modified at 10:00 and a target at 09:00 gives a copy; a newer
        // target is kept and only marked done.
        boolean useLegacy = "pending".equals(values.getProperty(key)) || !Files.exists(target)
                || Files.getLastModifiedTime(source).compareTo(Files.getLastModifiedTime(target)) >= 0;
        if (useLegacy) {
            Path backup = world.resolve("e4steam-player-backups").resolve(legacy + "-" + canonical);
            Files.createDirectories(backup);
            if (Files.isSymbolicLink(backup) || Files.isSymbolicLink(backup.getParent()))
                throw new IOException("Unsafe player backup path");
            // "pending" is stored before any copy, so an interrupted run repeats the copy instead
            // of trusting a partial target.
            values.setProperty(key, "pending");
            write(marker, values);
            // Backups are taken only when absent, so a rerun keeps the first originals.
            if (Files.exists(target) && !Files.exists(backup.resolve(canonical + ".dat")))
                Files.copy(target, backup.resolve(canonical + ".dat"));
            if (!Files.exists(backup.resolve(legacy + ".dat"))) Files.copy(source, backup.resolve(legacy + ".dat"));
            WorldPlayerData.copyPlayerIdentity(source, target, legacy, canonical);
            // Matching times make a rerun compare as equal.
            Files.setLastModifiedTime(target, Files.getLastModifiedTime(source));
            for (String folder : new String[] {"stats", "advancements"}) {
                Path from = world.resolve(folder).resolve(legacy + ".json");
                Path to = world.resolve(folder).resolve(canonical + ".json");
                if (!Files.isRegularFile(from, LinkOption.NOFOLLOW_LINKS)) continue;
                if (Files.isSymbolicLink(from) || Files.isSymbolicLink(to)
                        || Files.isSymbolicLink(from.getParent()))
                    throw new IOException("Unsafe player progress path");
                if (Files.exists(to) && !Files.exists(backup.resolve(folder + "-" + canonical + ".json")))
                    Files.copy(to, backup.resolve(folder + "-" + canonical + ".json"));
                // The temp file sits in the target's folder so the atomic move stays on one file
                // system; `deleteIfExists` removes it if the copy or move failed.
                Path tmp = Files.createTempFile(to.getParent(), ".identity-", ".tmp");
                try {
                    Files.copy(from, tmp, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(tmp, to, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    Files.deleteIfExists(tmp);
                }
            }
        }
        // Marked done even when a newer target was kept, so the comparison is not repeated.
        values.setProperty(key, "1");
        write(marker, values);
    }

    public static synchronized UUID savedIdentity(Path world, long steam) throws IOException {
        String value = read(world.resolve("e4steam-player-identities.properties"))
                .getProperty(Long.toUnsignedString(steam));
        // Null when nothing is recorded; a malformed value raises an IOException instead.
        if (value == null) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid saved player identity", invalid);
        }
    }

    public static synchronized void recordIdentity(Path world, long steam, UUID id) throws IOException {
        if (steam == 0 || id == null) throw new IOException("Missing authenticated player identity");
        Path file = world.resolve("e4steam-player-identities.properties");
        Properties values = read(file);
        String key = Long.toUnsignedString(steam);
        // Skips the write when the stored value already matches.
        if (id.toString().equals(values.getProperty(key))) return;
        values.setProperty(key, id.toString());
        write(file, values);
    }

    private static Properties read(Path file) throws IOException {
        Properties values = new Properties();
        // A missing file reads as empty. Links, non-regular files and files over 1 MiB are
        // refused.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return values;
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file) || Files.size(file) > 1_048_576)
            throw new IOException("Invalid player identity file");
        try (Reader input = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            values.load(input);
        }
        return values;
    }

    private static void write(Path file, Properties values) throws IOException {
        // The temp file is created in the same folder as the target so the move can replace it
        // atomically.
        Path tmp = Files.createTempFile(file.getParent(), ".identities-", ".tmp");
        try {
            try (Writer output = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                values.store(output, "Server-owned Minecraft/Steam identity compatibility");
            }
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }
}
