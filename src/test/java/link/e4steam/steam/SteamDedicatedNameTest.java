/*
 * Covers three pieces behind "<name>.steam" dedicated addresses.
 * SteamDedicatedNameDirectory.choose picks one advertised Target, given an optional pinned
 * fingerprint and the client's Minecraft version. SteamDedicatedNameIdentity stores and reads the
 * pinned fingerprint per name under user.dir. SteamDedicatedNameProtocol signs and verifies an
 * Ed25519 proof of a nonce for a target. The target helpers fix the Steam id and vary only the
 * fingerprint, generation, update time and version.
 */
package link.e4steam.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Choosing among named dedicated servers, pinning the chosen identity, and checking its proof. */
class SteamDedicatedNameTest {
    /**
     * Read from the clock, so every target carries a current update time.
     */
    private static final long NOW = System.currentTimeMillis();

    @TempDir
    Path directory;

    @Test
    void choosesTheNewestAdvertisementOfOneIdentity() throws Exception {
        var older = target("a", 1, NOW - 1000, "1.20.4");
        var newer = target("a", 1, NOW, "1.20.4");
        var restarted = target("a", 2, NOW, "1.20.4");
        // All three targets share one fingerprint; restarted and newer have the same update time,
        // and the one with generation 2 wins even though newer comes later in the list.
        assertSame(restarted, SteamDedicatedNameDirectory.choose(List.of(older, restarted, newer), null, "1.20.4"));
        // No advertisements yields null rather than an exception.
        assertNull(SteamDedicatedNameDirectory.choose(List.of(), null, "1.20.4"));
    }

    @Test
    void refusesAmbiguousNamesAndOtherVersionsButFollowsThePin() throws Exception {
        var first = target("a", 1, NOW, "1.20.4");
        var second = target("b", 1, NOW, "1.20.4");
        // Two different fingerprints with no pin count as ambiguous and must be refused.
        IOException ambiguous = assertThrows(IOException.class,
                () -> SteamDedicatedNameDirectory.choose(List.of(first, second), null, "1.20.4"));
        assertEquals("Найдено несколько выделенных серверов с этим именем. Выберите другое имя.", ambiguous.getMessage());
        // A pin selects its own fingerprint among several; when the pinned one is absent, the
        // result is null and there is no fallback to the only remaining candidate.
        assertSame(second, SteamDedicatedNameDirectory.choose(List.of(first, second), second.fingerprint, "1.20.4"));
        assertNull(SteamDedicatedNameDirectory.choose(List.of(first), second.fingerprint, "1.20.4"));
        IOException version = assertThrows(IOException.class,
                () -> SteamDedicatedNameDirectory.choose(List.of(first), null, "1.21"));
        assertEquals("Для сервера нужен Minecraft 1.20.4", version.getMessage());
    }

    @Test
    void pinsTheFirstIdentityAndRefusesAnother() throws Exception {
        // Pin files resolve against the user.dir property, so the test points it at the temp
        // folder and restores it in finally for the tests that follow.
        String workingDirectory = System.getProperty("user.dir");
        System.setProperty("user.dir", directory.toString());
        try {
            assertNull(SteamDedicatedNameIdentity.pinned("survival"));
            SteamDedicatedNameIdentity.remember(target("a", 1, NOW, "1.20.4"));
            // The same fingerprint with a new generation is accepted, so a restarted server keeps
            // its pin.
            SteamDedicatedNameIdentity.remember(target("a", 2, NOW, "1.20.4"));
            // The lookup uses "Survival" while the pin was stored for "survival", so names match
            // without regard to case; the helper expands "a" to 22 characters.
            assertEquals("a".repeat(22), SteamDedicatedNameIdentity.pinned("Survival"));
            IOException changed = assertThrows(IOException.class,
                    () -> SteamDedicatedNameIdentity.remember(target("b", 1, NOW, "1.20.4")));
            assertEquals("Dedicated address identity changed", changed.getMessage());
            // A stored pin of the wrong form makes pinned throw instead of returning it.
            Files.writeString(directory.resolve("config/e4steam/named-dedicated-pins/survival.pin"), "short");
            assertThrows(IOException.class, () -> SteamDedicatedNameIdentity.pinned("survival"));
        } finally {
            System.setProperty("user.dir", workingDirectory);
        }
    }

    @Test
    void proofCountsOnlyForItsKeyChallengeAndEndpoint() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The fingerprint comes from the real public key, so verify can match the key carried in
        // the proof to the target.
        var target = target(SteamDedicatedNameProtocol.fingerprint(key.getPublic()), 1, NOW);
        byte[] nonce = new byte[32];
        byte[] proof = SteamDedicatedNameProtocol.proof(target, nonce, key);
        SteamDedicatedNameProtocol.verify(target, nonce, proof);

        byte[] otherNonce = new byte[32];
        otherNonce[0] = 1;
        // A proof bound to one nonce is rejected for any other nonce.
        assertEquals("Unverified dedicated service", assertThrows(GeneralSecurityException.class,
                () -> SteamDedicatedNameProtocol.verify(target, otherNonce, proof)).getMessage());
        // The same fingerprint with generation 2 is a different endpoint, so the proof does not
        // carry over to it.
        assertEquals("Unverified dedicated service", assertThrows(GeneralSecurityException.class,
                () -> SteamDedicatedNameProtocol.verify(target(target.fingerprint, 2, NOW), nonce, proof)).getMessage());
        var impostor = target(SteamDedicatedNameProtocol.fingerprint(other.getPublic()), 1, NOW);
        // A valid proof signed by a key whose fingerprint differs from the target's is rejected as
        // an identity change.
        assertEquals("Dedicated service identity changed", assertThrows(GeneralSecurityException.class,
                () -> SteamDedicatedNameProtocol.verify(target, nonce,
                        SteamDedicatedNameProtocol.proof(impostor, nonce, other))).getMessage());
        // Truncating the proof to 90 bytes is reported as an invalid service key.
        assertEquals("Invalid service key", assertThrows(GeneralSecurityException.class,
                () -> SteamDedicatedNameProtocol.verify(target, nonce, Arrays.copyOf(proof, 90))).getMessage());
        // Signing itself refuses a key whose fingerprint does not match the target.
        assertThrows(GeneralSecurityException.class, () -> SteamDedicatedNameProtocol.proof(target, nonce, other));
    }

    /** A one-letter fingerprint stands for that letter 22 times. */
    private static SteamDedicatedNameProtocol.Target target(String fingerprint, long generation, long updated,
            String minecraft) {
        return new SteamDedicatedNameProtocol.Target(new SteamDedicatedAddress(76561197960265729L, generation),
                minecraft, "fabric", "1.0.0", "0", 1, 0, 8, updated, fingerprint.length() == 1 ? fingerprint.repeat(22) : fingerprint,
                "survival");
    }

    private static SteamDedicatedNameProtocol.Target target(String fingerprint, long generation, long updated) {
        // Fixes the version at "1.20.4" for the proof test, where the version plays no part.
        return target(fingerprint, generation, updated, "1.20.4");
    }
}
