/*
 * Exercises LinuxDedicatedSdk.install with a temporary HOME, an opener (packed) that returns
 * XZ-compressed LIBRARY for any resource name, and a map from library file name to its expected
 * SHA-256 hex digest. A correct library must replace a differing file under .steam/sdk64. A
 * checksum mismatch must leave that folder empty, a symlink at the destination must be refused,
 * and a name containing ".." must be refused without anything being written outside the folder.
 */
package link.e4steam.steam;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.stream.Stream;

import link.e4steam.HexCodec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/** Installing the SDK libraries into the private HOME, with packed files the test makes. */
class LinuxDedicatedSdkTest {
    /**
     * Every packed resource decompresses to these bytes, so their digest is the checksum that lets
     * an install succeed.
     */
    private static final byte[] LIBRARY = "not really a shared library".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    Path home;

    @Test
    void installsVerifiedLibraryOverAStaleCopy() throws Exception {
        Path installed = home.resolve(".steam/sdk64/steamclient.so");
        Files.createDirectories(installed.getParent());
        // Three bytes that differ from LIBRARY act as a stale copy that install must overwrite.
        Files.write(installed, new byte[] {1, 2, 3});
        LinuxDedicatedSdk.install(home, this::packed, Map.of("steamclient.so", sha256(LIBRARY)));
        assertArrayEquals(LIBRARY, Files.readAllBytes(installed));
    }

    @Test
    void refusesMismatchedSymlinkedAndBadlyNamedLibraries() throws Exception {
        // The expected digest is that of empty input, which cannot match LIBRARY, so the install
        // must fail.
        IOException mismatch = assertThrows(IOException.class, () ->
                LinuxDedicatedSdk.install(home, this::packed, Map.of("steamclient.so", sha256(new byte[0]))));
        assertTrue(mismatch.getMessage().startsWith("Steam SDK checksum mismatch"), mismatch.getMessage());
        // Files.list would throw if the folder were missing, so this proves the folder exists and
        // holds no file after the failed install.
        try (Stream<Path> left = Files.list(home.resolve(".steam/sdk64"))) {
            assertEquals(0, left.count());
        }

        Path elsewhere = Files.write(home.resolve("elsewhere"), LIBRARY);
        // The link points at a file with the correct content, so the refusal comes from the link
        // itself and not from the checksum.
        Files.createSymbolicLink(home.resolve(".steam/sdk64/libtier0_s.so"), elsewhere);
        IOException symlink = assertThrows(IOException.class, () ->
                LinuxDedicatedSdk.install(home, this::packed, Map.of("libtier0_s.so", sha256(LIBRARY))));
        assertEquals("Unsafe Steam SDK library path: libtier0_s.so", symlink.getMessage());

        IOException name = assertThrows(IOException.class, () ->
                LinuxDedicatedSdk.install(home, this::packed, Map.of("../steamclient.so", sha256(LIBRARY))));
        assertEquals("Invalid SDK library name", name.getMessage());
        assertFalse(Files.exists(home.resolve(".steam/steamclient.so")));
    }

    /**
     * The resource name is ignored, and each call builds a new stream, so install can open as many
     * resources as it needs.
     */
    private ByteArrayInputStream packed(String resource) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XZOutputStream output = new XZOutputStream(bytes, new LZMA2Options())) {
            output.write(LIBRARY);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * Hex text of the digest, in the form the install map expects.
     */
    private static String sha256(byte[] data) throws Exception {
        return HexCodec.encode(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
