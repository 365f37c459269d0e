/*
 * Provides a dedicated server's persistent Ed25519 name identity and the client-side store of
 * fingerprints pinned per name. load returns null unless an optional class is present and yields a
 * non-empty name for the profile. It then reads or creates the key file, builds the identity, and
 * signs and verifies a sample target with a random challenge before returning it. pinned and
 * remember keep one fingerprint file per normalized name under the working directory, so a name
 * first seen with one key is refused later when it comes with another.
 */
package link.e4steam.steam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Properties;

public final class SteamDedicatedNameIdentity {
    public final String name;
    /**
     * Derived from the public key by SteamDedicatedNameProtocol.fingerprint, so it always matches
     * the key this object signs with.
     */
    public final String fingerprint;
    private final KeyPair key;

    private SteamDedicatedNameIdentity(String name, KeyPair key)
            throws GeneralSecurityException {
        this.name = SteamNamedAddress.normalize(name);
        this.key = key;
        fingerprint = SteamDedicatedNameProtocol.fingerprint(key.getPublic());
    }

    public static SteamDedicatedNameIdentity load(Path profile) throws Exception {
        Class<?> premium;
        try {
            // Loads and initializes the class reflectively; when it is absent, no identity exists
            // and callers get null.
            premium = Class.forName(
                    "dev.k2studio.e4steam.premium.server.PremiumDedicatedName",
                    true, SteamDedicatedNameIdentity.class.getClassLoader());
        } catch (ClassNotFoundException free) {
            return null;
        }
        // Calls that class's static load(Path); a null or empty name also means no identity.
        String name = (String) premium.getMethod("load", Path.class).invoke(null, profile);
        if (name == null || name.isEmpty()) return null;

        Path file = profile.resolve("config/e4steam-premium/dedicated-name-identity.key");
        var properties = new Properties();
        KeyPair keyPair;
        // Existence is checked without following links, and symlinks, non-regular files and files
        // over 4096 bytes are refused before any parsing.
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.isSymbolicLink(file) || !Files.isRegularFile(file)
                    || Files.size(file) > 4096) {
                throw new IOException("Invalid dedicated identity file");
            }
            try (var input = Files.newInputStream(file)) {
                properties.load(input);
            }
            var factory = KeyFactory.getInstance("Ed25519");
            // The key pair is stored as base64 X.509 public and PKCS#8 private encodings under the
            // properties public and private.
            keyPair = new KeyPair(
                    factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder()
                            .decode(properties.getProperty("public", "")))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder()
                            .decode(properties.getProperty("private", "")))));
        } else {
            Files.createDirectories(file.getParent());
            keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            properties.setProperty("public",
                    Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
            properties.setProperty("private",
                    Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
            // The temp file is created in the target directory so the atomic move stays on one
            // file system and readers never see a partly written key.
            Path temporary = Files.createTempFile(file.getParent(), "name-identity-", ".tmp");
            try {
                try {
                    // Restricts the file to its owner before the private key is written; file
                    // systems without POSIX permissions skip this.
                    Files.setPosixFilePermissions(temporary, EnumSet.of(
                            PosixFilePermission.OWNER_READ,
                            PosixFilePermission.OWNER_WRITE));
                } catch (UnsupportedOperationException ignored) {
                    // File system without POSIX permissions.
                }
                try (var output = Files.newOutputStream(temporary)) {
                    properties.store(output,
                            "PRIVATE persistent dedicated-server identity; keep this file across upgrades");
                }
                Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move nothing is left to delete; after a failure this removes
                // the orphaned temp file.
                Files.deleteIfExists(temporary);
            }
        }

        var identity = new SteamDedicatedNameIdentity(name, keyPair);
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        // A target built from this identity's fingerprint and name with values that pass Target
        // validation. Signing and verifying it with a fresh 32-byte challenge makes an unusable or
        // mismatched key pair fail here rather than at first use.
        var self = new SteamDedicatedNameProtocol.Target(
                new SteamDedicatedAddress(1L, 1L),
                "1.17.1", "forge", "0", "0",
                1, 0, 1, System.currentTimeMillis(),
                identity.fingerprint, identity.name);
        SteamDedicatedNameProtocol.verify(self, challenge,
                identity.proof(self, challenge));
        return identity;
    }

    public byte[] proof(SteamDedicatedNameProtocol.Target target, byte[] nonce)
            throws GeneralSecurityException, IOException {
        // Throws if the target advertises a fingerprint other than this key's.
        return SteamDedicatedNameProtocol.proof(target, nonce, key);
    }

    private static Path pins() {
        // Resolved against the process working directory, falling back to the relative path.
        return Paths.get(System.getProperty("user.dir", "."), "config/e4steam/named-dedicated-pins");
    }

    public static String pinned(String requested) throws IOException {
        Path file = pins().resolve(SteamNamedAddress.normalize(requested) + ".pin");
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null;
        // The same link and type checks as the key file, with a 64-byte cap.
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file)
                || Files.size(file) > 64) {
            throw new IOException("Invalid saved dedicated identity");
        }
        String fingerprint = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).trim();
        // Must be exactly 22 URL-safe base64 characters, the shape fingerprint produces.
        if (!fingerprint.matches("[A-Za-z0-9_-]{22}")) {
            throw new IOException("Invalid saved dedicated identity");
        }
        return fingerprint;
    }

    /**
     * Pins on first use: a saved fingerprint that differs throws, an equal one is a no-op, and
     * none is written now. synchronized serializes this JVM's check-then-write, and CREATE_NEW
     * fails if the file appeared meanwhile.
     */
    public static synchronized void remember(SteamDedicatedNameProtocol.Target target)
            throws IOException {
        String existing = pinned(target.name);
        if (existing != null && !existing.equals(target.fingerprint)) {
            throw new IOException("Dedicated address identity changed");
        }
        if (existing != null) return;
        Files.createDirectories(pins());
        // target.name is already normalized by the Target constructor, so this file name matches
        // the one pinned looks up.
        Files.write(pins().resolve(target.name + ".pin"),
                target.fingerprint.getBytes(StandardCharsets.US_ASCII),
                StandardOpenOption.CREATE_NEW);
    }
}
