/*
 * Extracts the bundled Steam SDK shared libraries from XZ resources into a home directory under
 * the working directory that only its owner can open, then points this process's HOME at it.
 * prepare calls install, which keeps any library whose SHA-256 already matches and otherwise
 * decompresses, verifies and moves a fresh copy into place. verifyHome then re-checks the
 * directories and every digest before HOME is changed. Symbolic links, non-regular files,
 * oversized output and digest mismatches all end in an IOException.
 */
package link.e4steam.steam;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import link.e4steam.HexCodec;
import org.tukaani.xz.XZInputStream;

/**
 * Keeps the Linux SDK redistributables in a verified process-private HOME.
 */
final class LinuxDedicatedSdk {
    static final String RESOURCE_ROOT = "/e4steam/native/linux-x86_64/";
    /**
     * A 64 MiB ceiling, applied both while decompressing and while hashing.
     */
    private static final long MAX_LIBRARY_BYTES = 64L * 1024L * 1024L;

    private LinuxDedicatedSdk() {
    }

    /**
     * Returns without doing anything on systems other than Linux. On Linux it rejects any
     * architecture except amd64/x86_64, and returns only after the libraries are verified and HOME
     * reads back as the private directory.
     */
    static void prepare() throws IOException {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")) {
            return;
        }
        Path home = Paths.get(System.getProperty("user.dir", "."),
                ".e4steam-steam-home").toAbsolutePath().normalize();
        String architecture = System.getProperty("os.arch", "");
        if (!architecture.equals("amd64") && !architecture.equals("x86_64")) {
            throw new IOException("Dedicated Steam SDK requires Linux x86_64");
        }
        // verifyHome re-reads every library, always against hashes(), so HOME is switched only to
        // a tree whose digests all match.
        install(home);
        verifyHome(home);
        // HOME is set through the C library's setenv so that native code in this process sees it.
        // overwrite=1 replaces any existing value, and reading it back with getenv confirms the
        // change.
        LibC libC = Native.loadLibrary("c", LibC.class);
        if (libC.setenv("HOME", home.toString(), 1) != 0 || !home.toString().equals(libC.getenv("HOME"))) {
            throw new IOException("Could not configure this process's private Steam SDK home");
        }
    }

    /**
     * The insertion order fixes the order in which install handles the libraries. Each value is
     * compared as an exact string with HexCodec's encoding of the SHA-256 digest.
     */
    static Map<String, String> hashes() {
        Map<String, String> hashes = new LinkedHashMap<>();
        hashes.put("steamclient.so",
                "3e32119f473cb9c2615e1b282da8498b9986378e8b71537a4aed9f77e7b797e0");
        hashes.put("libtier0_s.so",
                "8d0622e0ecd9a7c853e0dba0fcc707df34d4876f5ae7a2296ced596e4269931e");
        hashes.put("libvstdlib_s.so",
                "642875157a7aa15dafafdf10031c5252bc70a758a90665ad72c69197c0caff47");
        return hashes;
    }

    static void install(Path home) throws IOException {
        install(home, LinuxDedicatedSdk.class::getResourceAsStream, hashes());
    }

    /**
     * A null stream from source counts as a missing resource. Each library is handled on its own,
     * so a failure partway leaves earlier libraries installed and later ones untouched.
     */
    static void install(Path home, ResourceSource source, Map<String, String> expected)
            throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Steam SDK preparation canceled");
        }
        privateDirectory(home);
        privateDirectory(home.resolve(".steam"));
        Path sdk = home.resolve(".steam/sdk64");
        privateDirectory(sdk);
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            String name = entry.getKey();
            // Only lowercase letters, digits and underscores may come before ".so", so a name can
            // hold neither a slash nor "..", and cannot resolve outside sdk64.
            if (!name.matches("[a-z0-9_]+\\.so")) {
                throw new IOException("Invalid SDK library name");
            }
            Path destination = sdk.resolve(name);
            // A link or non-regular entry aborts the install. A regular file is kept when its
            // digest matches; any verify failure falls through and reinstalls it.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(destination)
                        || !Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Unsafe Steam SDK library path: " + name);
                }
                try {
                    verify(destination, entry.getValue());
                    continue;
                } catch (IOException ignored) {
                    // Replace a partial/stale private copy with a verified bundled copy.
                }
            }
            // The temporary file sits beside the destination, so the move below stays on one
            // filesystem and can be atomic.
            Path temporary = privateTemporary(sdk, name);
            try {
                try (InputStream packed = source.open(RESOURCE_ROOT + name + ".xz")) {
                    if (packed == null) {
                        throw new IOException("Bundled Linux Steam SDK resource missing: " + name);
                    }
                    // The second XZInputStream argument is the decoder memory limit in KiB, here
                    // 131072 KiB (128 MiB).
                    try (InputStream input = new XZInputStream(packed, 128 * 1024);
                            OutputStream output = Files.newOutputStream(temporary)) {
                        byte[] buffer = new byte[64 * 1024];
                        long total = 0;
                        for (int n; (n = input.read(buffer)) != -1;) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedIOException("Steam SDK preparation canceled");
                            }
                            // The total counts decompressed bytes, so a small .xz file that
                            // expands past 64 MiB is stopped partway through.
                            total += n;
                            if (total > MAX_LIBRARY_BYTES) {
                                throw new IOException("Steam SDK library exceeds size limit");
                            }
                            output.write(buffer, 0, n);
                        }
                    }
                }
                // The check runs on the temporary copy, so the destination is only ever replaced
                // by a file that already matched.
                verify(temporary, entry.getValue());
                try {
                    Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException fallback) {
                    Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temporary path is gone and this does nothing; after
                // a failure it removes the partial file.
                Files.deleteIfExists(temporary);
            }
        }
    }

    private static void privateDirectory(Path path) throws IOException {
        try {
            try {
                Files.createDirectory(path, PosixFilePermissions.asFileAttribute(
                        PosixFilePermissions.fromString("rwx------")));
            } catch (UnsupportedOperationException noPosix) {
                Files.createDirectory(path);
            }
        } catch (FileAlreadyExistsException exists) {
            // Verified below; unsafe leftovers fail closed.
        }
        // This runs for new and existing paths alike, and rejects a symbolic link or anything that
        // is not a directory when links are not followed.
        if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Unsafe Steam SDK directory");
        }
    }

    private static Path privateTemporary(Path directory, String name) throws IOException {
        try {
            return Files.createTempFile(directory, name + "-", ".part",
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } catch (UnsupportedOperationException noPosix) {
            return Files.createTempFile(directory, name + "-", ".part");
        }
    }

    /**
     * Creates nothing. isDirectory with NOFOLLOW_LINKS is false for a symbolic link, so a link at
     * any of the three levels fails.
     */
    static void verifyHome(Path home) throws IOException {
        Path steam = home.resolve(".steam");
        Path sdk = steam.resolve("sdk64");
        for (Path directory : new Path[] {home, steam, sdk}) {
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Private Steam SDK directory is missing or is a symbolic link");
            }
        }
        for (Map.Entry<String, String> entry : hashes().entrySet()) {
            verify(sdk.resolve(entry.getKey()), entry.getValue());
        }
    }

    static void verify(Path file, String expected) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.size(file) > MAX_LIBRARY_BYTES) {
            throw new IOException("Missing or unsafe Steam SDK library: " + file.getFileName());
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                // The count is checked again while reading, in case the file grows after the size
                // check.
                for (int n; (n = input.read(buffer)) != -1;) {
                    total += n;
                    if (total > MAX_LIBRARY_BYTES) {
                        throw new IOException("Steam SDK library exceeds size limit");
                    }
                    digest.update(buffer, 0, n);
                }
            }
            if (!expected.equals(HexCodec.encode(digest.digest()))) {
                throw new IOException("Steam SDK checksum mismatch: " + file.getFileName());
            }
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    interface LibC extends Library {
        int setenv(String name, String value, int overwrite);

        String getenv(String name);
    }

    @FunctionalInterface
    interface ResourceSource {
        InputStream open(String path) throws IOException;
    }
}
