/*
 * Packs a world directory into a zip snapshot while holding the world's session lock, and installs
 * such a zip into a saves directory through a staging folder and an atomic rename. snapshot takes
 * the lock and calls pack. pack scans the tree once for totals, then walks it again, writing
 * entries through LimitedOutput, and finally hashes the result. install checks the hash and free
 * space, makes a staging folder under a shared container, and calls extract, which first runs
 * validateCentralDirectory and checks every name with safeName. A Finalizer then runs before the
 * move. checkCancelled is polled in every loop, and removeStaging clears a failed staging tree.
 */
package link.e4steam.worldtransfer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Safe helpers for packing and installing one-world archives. */
public final class WorldArchive {
  /**
   * 2 GiB (2,147,483,648 bytes) cap on the compressed zip, enforced by LimitedOutput while packing
   * and by install and validateCentralDirectory while reading.
   */
  public static final long MAX_ARCHIVE = 2L << 30;
  /**
   * 8 GiB cap on total uncompressed bytes, both when packing and as the upper bound for
   * expectedExpanded on install.
   */
  public static final long MAX_EXPANDED = 8L << 30;
  /**
   * In pack this counts directories as well as files; in extract it bounds distinct entry names
   * and distinct path prefixes.
   */
  public static final int MAX_FILES = 200_000;

  /**
   * 128 MiB, used both as the free-space margin in install and as the largest central directory
   * size validateCentralDirectory accepts.
   */
  private static final long SPACE_RESERVE = 128L << 20;
  /**
   * Matched against full relative paths using '/', so only these names at the world's top level
   * are affected; pack skips them and extract rejects them.
   */
  private static final Set<String> EXCLUDED = Collections.unmodifiableSet(new HashSet<>(
      Arrays.asList("session.lock", "e4steam-premium-address.properties", "e4steam-world-transfer.properties")));

  private WorldArchive() {
  }

  /** Reports the current stage; while archiving, done and total are in bytes. */
  @FunctionalInterface public interface Progress {
    /**
     * pack reports "scanning" with done as the count of entries seen and total 0, "archiving" with
     * bytes copied against the scanned byte total, and "hashing" with zeros.
     */
    void update(String stage, long done, long total);
  }

  /**
   * A finished zip in the cache directory; closing it deletes the file, so whoever holds the
   * Snapshot owns the file's lifetime.
   */
  public static final class Snapshot implements AutoCloseable {
    public final Path path;
    public final long size;
    /**
     * Uncompressed bytes actually copied during archiving, whereas size is the zip's length on
     * disk.
     */
    public final long expanded;
    public final String sha256;

    Snapshot(Path path, long size, long expanded, String sha256) {
      this.path = path;
      this.size = size;
      this.expanded = expanded;
      this.sha256 = sha256;
    }

    @Override public void close() throws IOException {
      Files.deleteIfExists(path);
    }
  }

  /** A finalizer lets callers add small control files after validation but
    * before the atomic directory rename. */
  @FunctionalInterface public interface Finalizer {
    void prepare(Path stagingRoot) throws IOException;
  }

  /**
   * Same as the four-argument form with a progress callback that ignores updates.
   */
  public static Snapshot snapshot(Path world, Path cache, BooleanSupplier cancelled) throws IOException {
    return snapshot(world, cache, cancelled, (stage, done, total) -> {
    });
  }

  public static Snapshot snapshot(Path world, Path cache, BooleanSupplier cancelled, Progress progress) throws IOException {
    Path root = world.toAbsolutePath().normalize();
    if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(root)
        || !Files.isRegularFile(root.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS))
      throw new IOException("WORLD_NOT_FOUND");
    // A cache inside the world would place the temporary zip inside the tree being walked and
    // packed.
    if (cache.toAbsolutePath().normalize().startsWith(root))
      throw new IOException("UNSAFE_CACHE");
    Files.createDirectories(cache);
    // Checked after createDirectories, so an existing symbolic link at the cache path is refused
    // rather than used.
    if (Files.isSymbolicLink(cache)) throw new IOException("UNSAFE_CACHE");
    Path lockFile = root.resolve("session.lock");
    if (Files.isSymbolicLink(lockFile))
      throw new IOException("UNSAFE_LOCK");
    // Hold the world's session lock for the whole copy so an open world is refused.
    try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE,
          StandardOpenOption.WRITE)) {
      FileLock lock;
      try {
        // tryLock returns null when another process holds the lock and throws
        // OverlappingFileLockException when this JVM already holds it; both mean the world is in
        // use.
        lock = channel.tryLock();
      } catch (OverlappingFileLockException busy) {
        throw new IOException("WORLD_STILL_OPEN");
      }
      if (lock == null) throw new IOException("WORLD_STILL_OPEN");
      // The lock is released before the channel closes, and the whole pack runs while it is held.
      try (FileLock ignored = lock) {
        return pack(root, cache, cancelled, progress);
      }
    }
  }

  /**
   * Two walks: the first counts entries and bytes so that progress has a total, and the second
   * writes the zip while rechecking every limit, because files may change between the walks.
   */
  private static Snapshot pack(Path root, Path cache, BooleanSupplier cancelled, Progress progress) throws IOException {
    // One-element arrays let the anonymous visitors update these counters.
    long[] expected = { 0L };
    int[] scanned = { 0 };
    progress.update("scanning", 0L, 0L);
    // Without FOLLOW_LINKS links are not followed; a directory at depth 34 is handed to visitFile
    // and refused there as a non-regular file.
    Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), 34,
        new SimpleFileVisitor<Path>() {
          @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            checkCancelled(cancelled);
            // The root directory itself counts here, and a linked directory is reported as too
            // large rather than as a link.
            if (++scanned[0] > MAX_FILES || attrs.isSymbolicLink())
              throw new IOException("WORLD_TOO_LARGE");
            return FileVisitResult.CONTINUE;
          }

          @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            checkCancelled(cancelled);
            String name = root.relativize(file).toString().replace(File.separatorChar, '/');
            if (EXCLUDED.contains(name)) return FileVisitResult.CONTINUE;
            if (!attrs.isRegularFile() || attrs.isSymbolicLink())
              throw new IOException("WORLD_LINK_NOT_ALLOWED");
            // Written as a subtraction so the sum cannot overflow: with 8 GiB minus 1 byte already
            // counted, a 2-byte file fails.
            if (++scanned[0] > MAX_FILES || attrs.size() > MAX_EXPANDED - expected[0])
              throw new IOException("WORLD_TOO_LARGE");
            expected[0] += attrs.size();
            progress.update("scanning", scanned[0], 0L);
            return FileVisitResult.CONTINUE;
          }
        });
    progress.update("archiving", 0L, expected[0]);

    // The .part file is deleted in the finally block unless hashing succeeds.
    Path result = Files.createTempFile(cache, "world-", ".zip.part");
    boolean success = false;
    long[] expanded = { 0L };
    int[] count = { 0 };
    Set<String> packedNames = new HashSet<>();
    // Real paths of every directory and file are compared with this, so a component swapped for a
    // link after the scan leads outside and is refused.
    Path realRoot = root.toRealPath();
    try {
      // LimitedOutput sits below the buffer, so it counts the bytes that reach the file, including
      // the central directory written when the ZipOutputStream closes.
      try (OutputStream out = new LimitedOutput(Files.newOutputStream(result), MAX_ARCHIVE);
          ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(out))) {
        zip.setLevel(Deflater.BEST_SPEED);
        Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), 34,
            new SimpleFileVisitor<Path>() {
              @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                checkCancelled(cancelled);
                if (attrs.isSymbolicLink() || !dir.toRealPath().startsWith(realRoot))
                  throw new IOException("WORLD_LINK_NOT_ALLOWED");
                // The root gets no entry; every other directory gets one so empty folders survive
                // extraction.
                if (!dir.equals(root)) {
                  String name = root.relativize(dir).toString().replace(File.separatorChar, '/');
                  safeName(name);
                  // Lowercased names make two paths differing only in case fail here, matching the
                  // case-insensitive check in extract.
                  if (++count[0] > MAX_FILES || !packedNames.add(name.toLowerCase(Locale.ROOT)))
                    throw new IOException("WORLD_TOO_LARGE");
                  // The trailing slash marks a directory entry; extract strips it before checking
                  // the name.
                  zip.putNextEntry(new ZipEntry(name + "/"));
                  zip.closeEntry();
                }
                return FileVisitResult.CONTINUE;
              }

              @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                checkCancelled(cancelled);
                String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                if (EXCLUDED.contains(name)) return FileVisitResult.CONTINUE;
                safeName(name);
                if (!packedNames.add(name.toLowerCase(Locale.ROOT)))
                  throw new IOException("UNSAFE_ARCHIVE_ENTRY");
                // Rechecked here because the file may have been replaced since the scanning walk.
                if (!attrs.isRegularFile() || attrs.isSymbolicLink()
                    || !file.toRealPath().startsWith(realRoot))
                  throw new IOException("WORLD_LINK_NOT_ALLOWED");
                // count[0] already includes directories, so the MAX_FILES limit covers both kinds.
                if (++count[0] > MAX_FILES || attrs.size() > MAX_EXPANDED - expanded[0])
                  throw new IOException("WORLD_TOO_LARGE");
                ZipEntry entry = new ZipEntry(name);
                entry.setLastModifiedTime(attrs.lastModifiedTime());
                zip.putNextEntry(entry);
                long copied = 0L;
                try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                  byte[] buffer = new byte[64 * 1024];
                  int read;
                  while ((read = in.read(buffer)) != -1) {
                    checkCancelled(cancelled);
                    // Checked before writing, so expanded[0] never exceeds MAX_EXPANDED even if a
                    // file grows mid-read.
                    if (read > MAX_EXPANDED - expanded[0]) throw new IOException("WORLD_TOO_LARGE");
                    zip.write(buffer, 0, read);
                    copied += read;
                    expanded[0] += read;
                    progress.update("archiving", expanded[0], expected[0]);
                  }
                }
                // A byte count different from the size seen at visit time means the file grew or
                // shrank while being read.
                if (copied != attrs.size())
                  throw new IOException("WORLD_CHANGED_DURING_SAVE");
                // Size and modification time are read again after copying; any change means the
                // copy may mix old and new data.
                BasicFileAttributes after = Files.readAttributes(file, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
                if (!attrs.lastModifiedTime().equals(after.lastModifiedTime())
                    || after.size() != copied)
                  throw new IOException("WORLD_CHANGED_DURING_SAVE");
                zip.closeEntry();
                return FileVisitResult.CONTINUE;
              }
            });
      }
      // Hashing starts only after the zip stream is closed, so the digest covers the finished
      // central directory.
      progress.update("hashing", 0L, 0L);
      String hash = sha256(result, cancelled);
      success = true;
      return new Snapshot(result, Files.size(result), expanded[0], hash);
    } finally {
      if (!success) Files.deleteIfExists(result);
    }
  }

  public static Path install(Path archive, Path saves, UUID id, long expectedExpanded, String expectedSha,
      BooleanSupplier cancelled) throws IOException {
    // Same as the seven-argument form with a finalizer that adds nothing.
    return install(archive, saves, id, expectedExpanded, expectedSha, cancelled, path -> {
    });
  }

  public static Path install(Path archive, Path saves, UUID id, long expectedExpanded, String expectedSha,
      BooleanSupplier cancelled, Finalizer finalizer) throws IOException {
    // Every check here, including the size cap and hex format, reports ARCHIVE_HASH_MISMATCH. The
    // expected value must be 64 lowercase hex characters, the format sha256 produces.
    // MessageDigest.isEqual compares the two byte arrays.
    if (expectedExpanded < 1L || expectedExpanded > MAX_EXPANDED || Files.size(archive) > MAX_ARCHIVE
        || !expectedSha.matches("[0-9a-f]{64}")
        || !MessageDigest.isEqual(expectedSha.getBytes(StandardCharsets.US_ASCII),
            sha256(archive, cancelled).getBytes(StandardCharsets.US_ASCII)))
      throw new IOException("ARCHIVE_HASH_MISMATCH");
    Files.createDirectories(saves);
    // Later paths are resolved under the real path, so target and container sit under the resolved
    // saves directory.
    Path root = saves.toRealPath();
    // Space needed is the declared size plus 128 MiB; for example, a 1 GiB world needs 1.125 GiB
    // usable.
    if (Files.isSymbolicLink(saves) || Files.getFileStore(root).getUsableSpace() < expectedExpanded + SPACE_RESERVE)
      throw new IOException("NOT_ENOUGH_SPACE");
    Path target = root.resolve("e4steam-" + id);
    // NOFOLLOW_LINKS makes even a dangling link named like the target count as already present.
    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS))
      throw new IOException("WORLD_ALREADY_IMPORTED");
    Path container = root.resolve(".e4steam-transfers");
    Path staging;
    // The shared container is created and removed under one lock, so another install cannot remove
    // it between its creation here and the staging folder made in it.
    synchronized (WorldArchive.class) {
      Files.createDirectories(container);
      if (Files.isSymbolicLink(container) || !container.toRealPath().startsWith(root))
        throw new IOException("UNSAFE_SAVE_ROOT");
      // Each install gets a uniquely named staging folder, so concurrent installs never share one.
      staging = Files.createTempDirectory(container, "incoming-");
    }
    boolean committed = false;
    try {
      // The declared expanded size, not MAX_EXPANDED, is the budget, so an archive whose contents
      // exceed what was promised fails.
      extract(archive, staging, expectedExpanded, MAX_FILES, cancelled);
      if (!Files.isRegularFile(staging.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS))
        throw new IOException("MISSING_LEVEL_DATA");
      checkCancelled(cancelled);
      // Runs after level.dat is confirmed; files it adds do not go through extract's checks.
      finalizer.prepare(staging);
      checkCancelled(cancelled);
      // Staging and target share the saves file store, so the world appears all at once;
      // ATOMIC_MOVE throws instead of copying when it cannot be atomic.
      Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
      committed = true;
      return target;
    } finally {
      if (!committed) removeStaging(staging);
      try {
        // The container is removed only when empty; DirectoryNotEmptyException means another
        // install's staging folder is still inside and is ignored.
        synchronized (WorldArchive.class) { Files.deleteIfExists(container); }
      } catch (DirectoryNotEmptyException ignored) {
      }
    }
  }

  /**
   * Throws on the first bad entry and leaves files already written in target for the caller to
   * remove, as install does through removeStaging.
   */
  static void extract(Path archive, Path target, long maxExpanded, int maxFiles, BooleanSupplier cancelled) throws IOException {
    long expanded = 0L;
    Set<String> names = new HashSet<>();
    Map<String, String> pathCasing = new HashMap<>();
    validateCentralDirectory(archive);
    // Revalidate names independently of archive creation.
    try (ZipFile zip = new ZipFile(archive.toFile())) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        checkCancelled(cancelled);
        ZipEntry entry = entries.nextElement();
        String name = entry.getName();
        // Directory names end with '/', which is removed so safeName does not see an empty last
        // segment.
        if (entry.isDirectory()) name = name.substring(0, name.length() - 1);
        safeName(name);
        // Case-insensitive file systems can collide names
        // such as World/Level and world/level. Every parent
        // and leaf must keep one spelling.
        String ancestry = "";
        for (String segment : name.split("/")) {
          ancestry = ancestry.isEmpty() ? segment : ancestry + "/" + segment;
          // Each prefix's lowercase form maps to its first spelling: after "World/a", the entry
          // "world/b" finds "World" for key "world" and is refused.
          String previous = pathCasing.putIfAbsent(ancestry.toLowerCase(Locale.ROOT), ancestry);
          // Bounds the prefix map as well, since deep names add one key per new prefix.
          if (pathCasing.size() > MAX_FILES) throw new IOException("ARCHIVE_TOO_LARGE");
          if (previous != null && !previous.equals(ancestry))
            throw new IOException("UNSAFE_ARCHIVE_ENTRY");
        }
        if (!names.add(name.toLowerCase(Locale.ROOT)) || names.size() > maxFiles || EXCLUDED.contains(name))
          throw new IOException("UNSAFE_ARCHIVE_ENTRY");
        // safeName already rejects ".." segments; the normalized prefix check still confines the
        // destination to target.
        Path destination = target.resolve(name).normalize();
        // A size of -1 means unknown and is refused, so every entry must declare a size that fits
        // the remaining budget.
        if (!destination.startsWith(target) || entry.getSize() < 0L || entry.getSize() > maxExpanded - expanded)
          throw new IOException("ARCHIVE_TOO_LARGE");
        if (entry.isDirectory()) {
          Files.createDirectories(destination);
          continue;
        }
        // Parents are created here because a file entry may come before or without its directory
        // entry.
        Files.createDirectories(destination.getParent());
        long copied = 0L;
        CRC32 crc = new CRC32();
        // CREATE_NEW fails if the destination already exists instead of overwriting it.
        try (InputStream in = zip.getInputStream(entry);
            OutputStream out = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE)) {
          byte[] buffer = new byte[64 * 1024];
          int read;
          while ((read = in.read(buffer)) != -1) {
            checkCancelled(cancelled);
            // Actual bytes are counted separately from the declared size, so a stream yielding
            // more than declared still stops at the budget.
            if (read > maxExpanded - expanded) throw new IOException("ARCHIVE_TOO_LARGE");
            out.write(buffer, 0, read);
            crc.update(buffer, 0, read);
            copied += read;
            expanded += read;
          }
        }
        // Entry metadata must match the bytes actually produced.
        if (copied != entry.getSize() || crc.getValue() != entry.getCrc())
          throw new IOException("ARCHIVE_CORRUPTED");
        FileTime modified = entry.getLastModifiedTime();
        // Times before the epoch, or none at all, are left as the time of extraction.
        if (modified != null && modified.toMillis() >= 0L)
          Files.setLastModifiedTime(destination, modified);
      }
    }
  }

  /**
   * Finds the End of Central Directory record, follows the zip64 records when its fields say so,
   * and requires one disk, a consistent entry count and a directory lying wholly before the record
   * that ends it.
   */
  private static void validateCentralDirectory(Path archive) throws IOException {
    // Reject malformed or contradictory End of Central Directory records
    // before the archive is opened with ZipFile.
    try (RandomAccessFile raw = new RandomAccessFile(archive.toFile(), "r")) {
      long length = raw.length();
      if (length < 22L || length > MAX_ARCHIVE) throw new IOException("INVALID_ARCHIVE_DIRECTORY");
      // The record is 22 bytes plus a comment of at most 65535 bytes, so it must start within this
      // tail.
      int tailLength = (int) Math.min(length, 22L + 0xFFFFL);
      byte[] tail = new byte[tailLength];
      raw.seek(length - tailLength);
      raw.readFully(tail);
      ByteBuffer bytes = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
      int eocd = -1;
      // Searches backward and accepts a signature only when its comment length reaches exactly the
      // file's end, so bytes appended after the comment cause rejection.
      for (int i = tailLength - 22; i >= 0; i--) {
        if (bytes.getInt(i) == 0x06054b50
            && i + 22 + Short.toUnsignedInt(bytes.getShort(i + 20)) == tailLength) {
          eocd = i;
          break;
        }
      }
      if (eocd < 0) throw new IOException("INVALID_ARCHIVE_DIRECTORY");
      // Offsets 4 and 6 hold this disk's number and the directory's disk number, and both must be
      // zero for a single-disk archive.
      if (bytes.getShort(eocd + 4) != 0 || bytes.getShort(eocd + 6) != 0)
        throw new IOException("INVALID_ARCHIVE_DIRECTORY");
      // Offset 10 is the total entry count, 12 the directory size and 16 its offset; offset 8, the
      // count on this disk, is compared below.
      long total = Short.toUnsignedInt(bytes.getShort(eocd + 10));
      long directorySize = Integer.toUnsignedLong(bytes.getInt(eocd + 12));
      long directoryOffset = Integer.toUnsignedLong(bytes.getInt(eocd + 16));
      // Absolute file position where the record begins, which is where the central directory must
      // end.
      long directoryEnd = length - tailLength + eocd;
      // All-ones values mean the real numbers are in zip64 records, reached through the 20-byte
      // locator just before this record.
      if (total == 0xFFFFL || directorySize == 0xFFFFFFFFL || directoryOffset == 0xFFFFFFFFL) {
        if (directoryEnd < 20L) throw new IOException("INVALID_ARCHIVE_DIRECTORY");
        byte[] locatorBytes = new byte[20];
        raw.seek(directoryEnd - 20L);
        raw.readFully(locatorBytes);
        ByteBuffer locator = ByteBuffer.wrap(locatorBytes).order(ByteOrder.LITTLE_ENDIAN);
        // Locator signature, then the disk holding the zip64 record, which must be zero.
        if (locator.getInt() != 0x07064b50 || locator.getInt() != 0)
          throw new IOException("INVALID_ARCHIVE_DIRECTORY");
        long zip64Offset = locator.getLong();
        int zip64Disks = locator.getInt();
        // The zip64 record's fixed part is 56 bytes, so its offset must leave that much before the
        // end of the file.
        if (zip64Disks != 1 || zip64Offset < 0L || zip64Offset > length - 56L)
          throw new IOException("INVALID_ARCHIVE_DIRECTORY");
        byte[] zip64Bytes = new byte[56];
        raw.seek(zip64Offset);
        raw.readFully(zip64Bytes);
        ByteBuffer zip64 = ByteBuffer.wrap(zip64Bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The size at 4 excludes the first 12 bytes, so 44 is its minimum; the disk numbers at 16
        // and 20 must be zero.
        if (zip64.getInt(0) != 0x06064b50 || zip64.getLong(4) < 44L
            || zip64.getInt(16) != 0 || zip64.getInt(20) != 0)
          throw new IOException("INVALID_ARCHIVE_DIRECTORY");
        // Offsets 24, 32, 40 and 48 hold this disk's entries, total entries, directory size and
        // directory offset.
        total = zip64.getLong(32);
        directorySize = zip64.getLong(40);
        directoryOffset = zip64.getLong(48);
        long disk = zip64.getLong(24);
        if (disk != total) throw new IOException("INVALID_ARCHIVE_DIRECTORY");
        // With zip64 the central directory must end where the zip64 record begins.
        directoryEnd = zip64Offset;
      } else if (Short.toUnsignedInt(bytes.getShort(eocd + 8)) != total) {
        throw new IOException("INVALID_ARCHIVE_DIRECTORY");
      }
      // Values read from zip64 records are signed longs, so negatives are refused; for example, an
      // offset of 100 with size 50 and an end at 140 fails because 50 exceeds 40.
      if (total < 1L || total > MAX_FILES || directorySize < 0L
          || directorySize > SPACE_RESERVE || directoryOffset < 0L
          || directoryOffset > directoryEnd
          || directorySize > directoryEnd - directoryOffset)
        throw new IOException("INVALID_ARCHIVE_DIRECTORY");
    }
  }

  /**
   * Throws for any name that could escape, collide or be invalid on Windows or other common file
   * systems; it returns nothing on success.
   */
  static void safeName(String name) throws IOException {
    // Backslashes and colons are refused so no Windows separator, drive letter or stream suffix
    // survives.
    if (name.isEmpty() || name.length() > 512 || name.startsWith("/") || name.contains("\\") || name.contains(":"))
      throw new IOException("UNSAFE_ARCHIVE_ENTRY");
    // The -1 limit keeps trailing empty parts, so "a/" and "a//b" both fail on an empty part.
    String[] parts = name.split("/", -1);
    if (parts.length > 32) throw new IOException("UNSAFE_ARCHIVE_ENTRY");
    for (String part : parts) {
      // Reject components that are invalid
      // or ambiguous on Windows file systems.
      if (part.isEmpty() || part.equals(".") || part.equals("..") || part.length() > 120
          || part.endsWith(".") || part.endsWith(" ")
          || part.chars().anyMatch(c -> c < 32 || c == 127 || "<>\"|?*".indexOf(c) >= 0))
        throw new IOException("UNSAFE_ARCHIVE_ENTRY");
      // Only the part before the first dot is compared, and the whole stem must match: "con.txt"
      // yields "CON" and fails, while "Console" passes.
      String stem = part.split("\\.", 2)[0].toUpperCase(Locale.ROOT);
      if (stem.matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]"))
        throw new IOException("UNSAFE_ARCHIVE_ENTRY");
    }
  }

  /**
   * Returns 64 lowercase hex characters, the form install expects and Snapshot stores.
   */
  public static String sha256(Path file, BooleanSupplier cancelled) throws IOException {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          checkCancelled(cancelled);
          digest.update(buffer, 0, read);
        }
      }
      StringBuilder text = new StringBuilder(64);
      for (byte b : digest.digest())
        text.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
      return text.toString();
    } catch (NoSuchAlgorithmException impossible) {
      // Every Java platform must provide SHA-256, so this path signals a broken runtime.
      throw new IllegalStateException(impossible);
    }
  }

  static void checkCancelled(BooleanSupplier cancelled) throws IOException {
    // isInterrupted leaves the interrupt flag set, so callers further up can still see it.
    if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean())
      throw new InterruptedIOException("TRANSFER_CANCELLED");
  }

  /**
   * Deletes files first and each directory after its contents; without FOLLOW_LINKS a link inside
   * is deleted as a file and its target is left alone.
   */
  public static void removeStaging(Path root) throws IOException {
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
      @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override public FileVisitResult postVisitDirectory(Path dir, IOException error) throws IOException {
        // An error listing the directory is rethrown instead of deleting a directory that may
        // still hold files.
        if (error != null) throw error;
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /**
   * Counts bytes passed to the wrapped stream and throws before a write would take the total past
   * maximum.
   */
  private static final class LimitedOutput extends FilterOutputStream {
    private final long maximum;
    private long size;

    LimitedOutput(OutputStream out, long maximum) {
      super(out);
      this.maximum = maximum;
    }

    @Override public void write(int value) throws IOException {
      if (++size > maximum) throw new IOException("ARCHIVE_TOO_LARGE");
      out.write(value);
    }

    @Override public void write(byte[] buffer, int offset, int length) throws IOException {
      // Compared as a subtraction so it cannot overflow, and size grows only after the underlying
      // write succeeds.
      if (length > maximum - size) throw new IOException("ARCHIVE_TOO_LARGE");
      out.write(buffer, offset, length);
      size += length;
    }
  }
}
