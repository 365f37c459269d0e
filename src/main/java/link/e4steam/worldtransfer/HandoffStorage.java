/*
 * Moves a world folder out of a saves directory once a handoff is confirmed, and keeps a small
 * address settings file for each identity and owner. captureSource fingerprints a checked world.
 * Later, retireConfirmed recomputes the fingerprint under the world's session.lock and moves the
 * folder into a sibling "e4steam-world-backups" directory with a ".retired" record. cleanupExpired
 * removes backups whose record is at least RETENTION_MILLIS old. rememberAddress copies the
 * settings file from a world into the configuration folder, and restoreAddress copies it into an
 * imported world. Source and backup world paths are checked to be real, non-linked direct children
 * of their roots before they are moved or removed.
 */
package link.e4steam.worldtransfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public final class HandoffStorage {
    private static final String ADDRESS = "e4steam-premium-address.properties";
    /**
     * 259,200,000 ms is 3 × 86,400,000 ms, which is three days.
     */
    static final long RETENTION_MILLIS = 259_200_000L;

    private final Path saves;
    private final Path configuration;

    public HandoffStorage(Path saves, Path configuration) {
        // Stored absolute and normalized so checkedSource can compare a candidate's parent to it
        // with equals.
        this.saves = saves.toAbsolutePath().normalize();
        this.configuration = configuration;
    }

    /**
     * Pairs a checked world path with its fingerprint at capture time; retireConfirmed refuses to
     * move the world if the fingerprint no longer matches.
     */
    public static final class Source {
        final Path world;
        final String stamp;
        Source(Path world, String stamp) { this.world = world; this.stamp = stamp; }
    }

    public Source captureSource(Path world) throws IOException {
        Path source = checkedSource(world);
        return new Source(source, stamp(source));
    }

    public void rememberAddress(UUID identity, long owner, Path sourceWorld) throws IOException {
        Path source = sourceWorld.resolve(ADDRESS);
        // A world without the settings file has nothing to remember, which is not an error.
        if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) return;
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || Files.size(source) > 4096)
            throw new IOException("INVALID_ADDRESS_SETTINGS");
        atomicWrite(addressFile(identity, owner), Files.readAllBytes(source));
    }

    public boolean restoreAddress(UUID identity, long owner, Path importedWorld) throws IOException {
        Path source = addressFile(identity, owner);
        // Returns false when nothing was remembered for this identity and owner pair.
        if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) return false;
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || Files.size(source) > 4096)
            throw new IOException("INVALID_ADDRESS_SETTINGS");
        atomicWrite(importedWorld.resolve(ADDRESS), Files.readAllBytes(source));
        return true;
    }

    public Path retireConfirmed(Source source, UUID transfer) throws IOException {
        return retireConfirmed(source, transfer, System.currentTimeMillis());
    }

    /**
     * Takes the retirement time as an argument; the public overload passes the current clock.
     */
    Path retireConfirmed(Source source, UUID transfer, long now) throws IOException {
        Path world = checkedSource(source.world);
        // session.lock is created if absent and locked without waiting. The stamp comparison
        // happens while the lock is held, and the lock is released when this block ends.
        try (var channel = FileChannel.open(world.resolve("session.lock"), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
             FileLock ignored = lock(channel)) {
            // Any added, removed, resized or re-timestamped file, or any change to the bytes of
            // level.dat, alters the stamp.
            if (!source.stamp.equals(stamp(world))) throw new IOException("WORLD_CHANGED_AFTER_TRANSFER");
        }
        Path backups = checkedBackup(true);
        Path target = backups.resolve(transfer.toString());
        // Atomic, so the world is either still in saves or wholly in backups; a move that cannot
        // be done atomically throws.
        Files.move(world, target, StandardCopyOption.ATOMIC_MOVE);
        Properties record = new Properties();
        record.setProperty("version", "1");
        record.setProperty("retiredAt", Long.toString(now));
        var bytes = new ByteArrayOutputStream();
        record.store(bytes, "Managed world backup; expires 3 days after retirement");
        // Written after the move. If this write fails, the backup has no record, and
        // cleanupExpired, which iterates records only, never removes it.
        atomicWrite(backups.resolve(transfer + ".retired"), bytes.toByteArray());
        return target;
    }

    /**
     * Returns how many backups were removed on this pass; a missing backup root removes nothing.
     */
    public int cleanupExpired(long now) throws IOException {
        Path backups = checkedBackup(false);
        if (backups == null) return 0;
        int removed = 0;
        try (var records = Files.newDirectoryStream(backups, "*.retired")) {
            for (Path record : records) {
                // Errors for one record, including bad UUIDs and unparsable numbers, are swallowed
                // so the remaining records are still processed.
                try {
                    if (!Files.isRegularFile(record, LinkOption.NOFOLLOW_LINKS) || Files.size(record) > 2048)
                        continue;
                    String name = record.getFileName().toString();
                    // Eight characters is the length of ".retired". UUID.fromString accepts
                    // non-canonical text, so the next line skips any name that does not round-trip
                    // exactly.
                    UUID transfer = UUID.fromString(name.substring(0, name.length() - 8));
                    if (!name.equals(transfer + ".retired")) continue;
                    Properties values = new Properties();
                    try (InputStream input = Files.newInputStream(record)) { values.load(input); }
                    // A missing retiredAt becomes -1 and is rejected below, as is a time in the
                    // future. For example, retiredAt 1,000 with now 259,201,000 gives exactly
                    // RETENTION_MILLIS and is expired.
                    long retiredAt = Long.parseLong(values.getProperty("retiredAt", "-1"));
                    if (!"1".equals(values.getProperty("version")) || retiredAt < 0 || retiredAt > now
                            || now - retiredAt < RETENTION_MILLIS) continue;
                    Path world = backups.resolve(transfer.toString());
                    // The backup folder is already gone, so only the orphaned record is dropped.
                    if (!Files.exists(world, LinkOption.NOFOLLOW_LINKS)) {
                        Files.delete(record);
                        continue;
                    }
                    // The backup must still be a non-linked folder directly under the real backup
                    // root and contain level.dat before anything is removed.
                    if (Files.isSymbolicLink(world) || !world.toRealPath().getParent().equals(backups.toRealPath())
                            || !Files.isRegularFile(world.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)) continue;
                    try (var channel = FileChannel.open(world.resolve("session.lock"), StandardOpenOption.CREATE,
                            StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                         FileLock lock = tryLock(channel)) {
                        // A lock held elsewhere means the world is in use, so it is left for a
                        // later pass; the lock is released before removal.
                        if (lock == null) continue;
                    }
                    WorldArchive.removeStaging(world);
                    // The record is deleted only after removeStaging returns, so a failure there
                    // keeps the record for the next pass.
                    Files.delete(record);
                    ++removed;
                } catch (IOException | IllegalArgumentException malformed) {}
            }
        }
        return removed;
    }

    /**
     * The backup root lives beside saves, inside its real parent. With create false, an absent
     * root yields null. A linked root, or one that resolves elsewhere, throws.
     */
    private Path checkedBackup(boolean create) throws IOException {
        Path profile = saves.getParent().toRealPath();
        Path backups = profile.resolve("e4steam-world-backups");
        if (create) Files.createDirectories(backups);
        if (!Files.exists(backups, LinkOption.NOFOLLOW_LINKS)) return null;
        if (Files.isSymbolicLink(backups) || !backups.toRealPath().getParent().equals(profile))
            throw new IOException("UNSAFE_BACKUP_ROOT");
        return backups;
    }

    private static FileLock lock(FileChannel channel) throws IOException {
        FileLock lock = tryLock(channel);
        if (lock == null) throw new IOException("WORLD_STILL_OPEN");
        return lock;
    }

    /**
     * Yields null both when another process holds the lock and when this JVM already holds an
     * overlapping one.
     */
    private static FileLock tryLock(FileChannel channel) throws IOException {
        try { return channel.tryLock(); }
        catch (OverlappingFileLockException already) { return null; }
    }

    /**
     * A path such as saves/A/../B normalizes to saves/B. It passes only if that is a non-linked
     * direct child of the real saves folder with a regular level.dat.
     */
    private Path checkedSource(Path world) throws IOException {
        Path candidate = world.toAbsolutePath().normalize();
        if (!saves.equals(candidate.getParent()) || Files.isSymbolicLink(candidate)
                || !candidate.toRealPath().getParent().equals(saves.toRealPath())
                || !Files.isRegularFile(candidate.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS))
            throw new IOException("UNSAFE_SOURCE_WORLD");
        return candidate;
    }

    private Path addressFile(UUID identity, long owner) {
        return configuration.resolve("owned-addresses")
                .resolve(identity + "-" + Long.toUnsignedString(owner) + ".properties");
    }

    /**
     * The temporary file is created in the target's own directory so the atomic rename stays on
     * one file store.
     */
    private static void atomicWrite(Path target, byte[] content) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = Files.createTempFile(target.getParent(), ".address-", ".tmp");
        try {
            Files.write(temporary, content);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
        finally { Files.deleteIfExists(temporary); }
    }

    /**
     * The stamp is a SHA-256 over sorted entries of relative path, size and modification time,
     * each NUL-terminated, followed by the full bytes of level.dat, encoded in Base64.
     */
    private static String stamp(Path world) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException impossible) { throw new IOException(impossible); }
        List<String> files = new ArrayList<>();
        // Links are not followed, and the walk goes at most 34 levels deep.
        Files.walkFileTree(world, EnumSet.noneOf(FileVisitOption.class), 34,
                new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
                String relative = world.relativize(path).toString();
                // session.lock is skipped because retireConfirmed creates and locks it, which
                // would otherwise change the stamp.
                if (relative.equals("session.lock")) return FileVisitResult.CONTINUE;
                // Links, special files, or more than WorldArchive.MAX_FILES entries make the world
                // unfit to fingerprint.
                if (!attributes.isRegularFile() || attributes.isSymbolicLink() || files.size() >= WorldArchive.MAX_FILES)
                    throw new IOException("UNSAFE_SOURCE_WORLD");
                files.add(relative + '\0' + attributes.size() + '\0' + attributes.lastModifiedTime());
                return FileVisitResult.CONTINUE;
            }
        });
        // Sorting makes the digest independent of the order in which the directory walk visits
        // files.
        Collections.sort(files);
        for (String file : files) {
            digest.update(file.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
        }
        Path level = world.resolve("level.dat");
        // Caps level.dat at 33,554,432 bytes before reading it whole into memory.
        if (Files.size(level) > 32L * 1024 * 1024) throw new IOException("LEVEL_DATA_TOO_LARGE");
        digest.update(Files.readAllBytes(level));
        return Base64.getEncoder().encodeToString(digest.digest());
    }
}
