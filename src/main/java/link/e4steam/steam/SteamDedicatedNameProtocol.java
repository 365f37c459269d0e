/*
 * Defines the named-dedicated advertisement format and its key proof. Target is a validated record
 * of one server advertisement. encode packs it into a comma-separated Steam game-tag string of 13
 * fields with numbers in base 36, and decode parses that string back, rejecting wrong shapes and
 * timestamps outside a freshness window. fingerprint names an Ed25519 public key. proof and verify
 * sign and check a 32-byte nonce bound to a target's name and endpoint, so a client can confirm
 * the server holds the key its advertised fingerprint names.
 */
package link.e4steam.steam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

public final class SteamDedicatedNameProtocol {
    public static final String MARKER = "e4s2";
    /**
     * 15 minutes, 900000 ms: decode rejects advertisements older than this.
     */
    public static final long MAX_DIRECTORY_AGE_MILLIS = 15L * 60L * 1000L;

    public static final class Target {
        public final SteamDedicatedAddress endpoint;
        public final String minecraft;
        public final String loader;
        public final String core;
        public final String addon;
        public final String name;
        public final String fingerprint;
        public final int wire;
        public final int players;
        public final int capacity;
        public final long updated;

        public Target(SteamDedicatedAddress endpoint, String minecraft, String loader,
                String core, String addon, int wire, int players, int capacity,
                long updated, String fingerprint, String name) {
            this.endpoint = Objects.requireNonNull(endpoint);
            this.minecraft = minecraft;
            this.loader = loader;
            this.core = core;
            this.addon = addon;
            this.wire = wire;
            this.players = players;
            this.capacity = capacity;
            this.updated = updated;
            this.fingerprint = fingerprint;
            this.name = SteamNamedAddress.normalize(name);
            // The name must already be in normalized form, since a name that normalize would
            // change is rejected. The other checks bound every field that encode writes into the
            // tag.
            if (!this.name.equals(name)
                    || !fingerprint.matches("[A-Za-z0-9_-]{22}")
                    || !minecraft.matches("[0-9.]{3,12}")
                    || !Arrays.asList("fabric", "forge", "neoforge", "quilt")
                            .contains(loader)
                    || !core.matches("[0-9A-Za-z.+_-]{1,32}")
                    || !addon.matches("[0-9A-Za-z.+_-]{1,32}")
                    || wire < 1 || wire > 0xff || capacity < 1 || capacity > 64
                    || players < 0 || players > capacity || updated < 0) {
                throw new IllegalArgumentException("Invalid named dedicated advertisement");
            }
        }
    }

    public static String encode(Target target) {
        // Maps the loader to a one-letter code; any loader other than the first three becomes q,
        // and the constructor only admits the four listed ones.
        String loader = target.loader.equals("fabric") ? "f"
                : target.loader.equals("forge") ? "g"
                : target.loader.equals("neoforge") ? "n" : "q";
        // Field order here must match the indexes decode reads. steamId is written unsigned, and
        // updated is in seconds, so 36000 ms becomes "10" and sub-second precision is lost.
        String encoded = MARKER + ","
                + Long.toUnsignedString(target.endpoint.steamId(), 36) + ","
                + Long.toString(target.endpoint.generation(), 36) + ","
                + target.minecraft + "," + loader + "," + target.core + ","
                + target.addon + "," + Integer.toString(target.wire, 36) + ","
                + Integer.toString(target.players, 36) + ","
                + Integer.toString(target.capacity, 36) + ","
                + Long.toString(target.updated / 1000L, 36) + ","
                + target.fingerprint + "," + target.name;
        // Steam's game-tag limit of 127 characters caps the combined length of name, fingerprint
        // and version fields.
        if (encoded.length() > 127) {
            throw new IllegalArgumentException("Named server metadata exceeds Steam's tag limit");
        }
        return encoded;
    }

    public static Target decode(String encoded, long now) {
        if (encoded == null || encoded.length() > 127) {
            throw new IllegalArgumentException("Invalid named advertisement");
        }
        // The limit of -1 keeps trailing empty fields, so a string ending in a comma still counts
        // 13 parts and fails later validation instead of slipping through.
        String[] parts = encoded.split(",", -1);
        if (parts.length != 13 || !MARKER.equals(parts[0])) {
            throw new IllegalArgumentException("Invalid named advertisement");
        }
        // An unknown code maps to a loader the Target constructor rejects.
        String loader = parts[4].equals("f") ? "fabric"
                : parts[4].equals("g") ? "forge"
                : parts[4].equals("n") ? "neoforge"
                : parts[4].equals("q") ? "quilt" : "";
        // Converts seconds back to milliseconds; multiplyExact throws ArithmeticException on
        // overflow instead of wrapping.
        long updated = Math.multiplyExact(Long.parseLong(parts[10], 36), 1000);
        // Accepts from 15 minutes in the past to 30 s in the future: with now = 1000000, updated
        // must lie in 100000..1030000.
        if (updated < now - MAX_DIRECTORY_AGE_MILLIS || updated > now + 30_000L) {
            throw new IllegalArgumentException("Stale named advertisement");
        }
        // Number parsing errors are NumberFormatException, which like the constructor's check is
        // an IllegalArgumentException.
        return new Target(
                new SteamDedicatedAddress(Long.parseUnsignedLong(parts[1], 36),
                        Long.parseLong(parts[2], 36)),
                parts[3], loader, parts[5], parts[6],
                Integer.parseInt(parts[7], 36), Integer.parseInt(parts[8], 36),
                Integer.parseInt(parts[9], 36), updated, parts[11], parts[12]);
    }

    public static String fingerprint(PublicKey key)
            throws GeneralSecurityException {
        // SHA-256 of the encoded key, truncated to 16 bytes; URL-safe base64 without padding makes
        // that exactly 22 characters, the length every fingerprint check demands.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(
                MessageDigest.getInstance("SHA-256").digest(key.getEncoded()), 16));
    }

    private static byte[] challenge(Target target, byte[] nonce) throws IOException {
        if (nonce == null || nonce.length != 32) throw new IOException("Invalid name challenge");
        var output = new ByteArrayOutputStream();
        try (var data = new DataOutputStream(output)) {
            // The protocol label, name, endpoint and nonce are all signed, so a proof made for one
            // name, endpoint or challenge fails verification for any other.
            data.writeUTF("e4steam-named-dedicated-v1");
            data.writeUTF(target.name);
            data.writeLong(target.endpoint.steamId());
            data.writeLong(target.endpoint.generation());
            data.write(nonce);
        }
        return output.toByteArray();
    }

    public static byte[] proof(Target target, byte[] nonce, KeyPair identity)
            throws GeneralSecurityException, IOException {
        if (!target.fingerprint.equals(fingerprint(identity.getPublic()))) {
            throw new GeneralSecurityException("Wrong service key");
        }
        var signature = Signature.getInstance("Ed25519");
        signature.initSign(identity.getPrivate());
        signature.update(challenge(target, nonce));
        byte[] key = identity.getPublic().getEncoded();
        byte[] signed = signature.sign();
        var output = new ByteArrayOutputStream();
        try (var data = new DataOutputStream(output)) {
            // Proof layout: a 2-byte key length, the encoded public key, then the 64-byte Ed25519
            // signature.
            data.writeShort(key.length);
            data.write(key);
            data.write(signed);
        }
        return output.toByteArray();
    }

    public static void verify(Target target, byte[] nonce, byte[] proof)
            throws GeneralSecurityException, IOException {
        // 194 bytes at most: a length prefix, a key of up to 128 bytes and a signature.
        if (proof == null || proof.length > 2 + 128 + 64) {
            throw new GeneralSecurityException("Invalid service proof");
        }
        try (var data = new DataInputStream(new ByteArrayInputStream(proof))) {
            int size = data.readUnsignedShort();
            // On a byte-array stream available() is the exact remaining count, so the proof must
            // hold the declared key plus 64 signature bytes with nothing extra.
            if (size < 32 || size > 128 || data.available() != size + 64) {
                throw new GeneralSecurityException("Invalid service key");
            }
            byte[] key = new byte[size];
            byte[] signed = new byte[64];
            data.readFully(key);
            data.readFully(signed);
            var factory = KeyFactory.getInstance("Ed25519");
            var publicKey = factory.generatePublic(new X509EncodedKeySpec(key));
            // The embedded key must hash to the advertised fingerprint before its signature is
            // even checked.
            if (!target.fingerprint.equals(fingerprint(publicKey))) {
                throw new GeneralSecurityException("Dedicated service identity changed");
            }
            var verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(challenge(target, nonce));
            if (!verifier.verify(signed)) {
                throw new GeneralSecurityException("Unverified dedicated service");
            }
        }
    }
}
