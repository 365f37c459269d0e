/*
 * Round-trips the compact game-tag strings: SteamDedicatedAdvertisement.encode and decode for the
 * listing form, and SteamDedicatedNameProtocol.encode and decode for the named form. Both decoders
 * take the current time and refuse tags that are too old or dated too far ahead. A named tag also
 * decodes as a listing whose target parses to the same SteamDedicatedAddress. Malformed input is
 * made by editing a valid tag string.
 */
package link.e4steam.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import link.e4steam.api.directory.PublicDirectoryService.DedicatedListing;
import org.junit.jupiter.api.Test;

/** The e4s1 and e4s2 game tags a dedicated server advertises and a client lists or joins by. */
class SteamDedicatedTagsTest {
    /**
     * A fixed instant keeps the freshness checks the same on every run.
     */
    private static final long NOW = 1_700_000_000_000L;
    // High bit set: the id must travel unsigned.
    private static final long STEAM_ID = 0x9000000000000001L;

    @Test
    void advertisementRoundTripsToAJoinableTarget() {
        // The Cyrillic name checks that non-ASCII text survives the round trip.
        String tags = SteamDedicatedAdvertisement.encode(STEAM_ID, 7, "Сервер", "1.20.4", "fabric",
                "1.0.0", "0", 1, 3, 20, NOW);
        // A tag 89 s old is still accepted.
        DedicatedListing listing = SteamDedicatedAdvertisement.decode(tags, NOW + 89_000);
        assertEquals("Сервер", listing.name());
        assertEquals(3, listing.players());
        assertEquals(20, listing.capacity());
        assertEquals(NOW, listing.updated());
        SteamDedicatedAddress address = SteamDedicatedAddress.tryParse(listing.target().value()).orElseThrow();
        assertEquals(STEAM_ID, address.steamId());
        assertEquals(7, address.generation());
    }

    @Test
    void advertisementRejectsStaleTooLongAndMalformedTags() {
        String tags = SteamDedicatedAdvertisement.encode(STEAM_ID, 7, "x", "1.20.4", "fabric",
                "1.0.0", "0", 1, 3, 20, NOW);
        // Listing tags are refused once 91 s old, or when dated 31 s in the future.
        assertThrows(IllegalArgumentException.class, () -> SteamDedicatedAdvertisement.decode(tags, NOW + 91_000));
        assertThrows(IllegalArgumentException.class, () -> SteamDedicatedAdvertisement.decode(tags, NOW - 31_000));
        // A long name is cut to fit 127 characters; metadata that leaves no room for it is refused.
        String cut = SteamDedicatedAdvertisement.encode(STEAM_ID, 7, "n".repeat(200), "1.20.4", "fabric",
                "1.0.0", "0", 1, 3, 20, NOW);
        // A 200-character name is cut so that the whole tag fits 127 characters, and the decoded
        // name is a prefix of the original.
        assertTrue(cut.length() <= 127);
        assertTrue("n".repeat(200).startsWith(SteamDedicatedAdvertisement.decode(cut, NOW).name()));
        // A 60-character loader leaves no room for the name, and a comma inside a version would
        // split a field, so both are refused at encode time.
        assertThrows(IllegalArgumentException.class, () -> SteamDedicatedAdvertisement.encode(STEAM_ID, 7, "x",
                "1.20.4", "f".repeat(60), "1.0.0", "0", 1, 3, 20, NOW));
        assertThrows(IllegalArgumentException.class, () -> SteamDedicatedAdvertisement.encode(STEAM_ID, 7, "x",
                "1,20", "fabric", "1.0.0", "0", 1, 3, 20, NOW));
        // A lone 0xc3 byte starts a two-byte UTF-8 sequence that is never finished; it is placed
        // as the name value after ",n".
        String badUtf8 = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[] {(byte) 0xc3});
        for (String malformed : new String[] {
                tags.replace(",p3", ",m1"), tags.replace(",p3", ""), tags + ",", "e4s0" + tags.substring(4),
                tags.substring(0, tags.indexOf(",n") + 2) + badUtf8}) {
            assertThrows(IllegalArgumentException.class, () -> SteamDedicatedAdvertisement.decode(malformed, NOW),
                    malformed);
        }
    }

    @Test
    void namedTagRoundTripsAndListsAsItsEndpoint() {
        SteamDedicatedNameProtocol.Target target = target("survival", NOW + 999);
        String tags = SteamDedicatedNameProtocol.encode(target);
        // Named tags stay valid much longer: accepted at 899 s old here and refused at 901 s
        // below. Updated NOW+999 decodes as NOW, so the time travels in whole seconds.
        SteamDedicatedNameProtocol.Target decoded = SteamDedicatedNameProtocol.decode(tags, NOW + 899_000);
        assertEquals(target.endpoint, decoded.endpoint);
        assertEquals(target.fingerprint, decoded.fingerprint);
        assertEquals("survival", decoded.name);
        assertEquals(NOW, decoded.updated);
        DedicatedListing listing = SteamDedicatedAdvertisement.decode(tags, NOW);
        assertEquals(target.endpoint, SteamDedicatedAddress.tryParse(listing.target().value()).orElseThrow());
    }

    @Test
    void namedTagRejectsStaleTooLongAndMalformedTags() {
        String tags = SteamDedicatedNameProtocol.encode(target("survival", NOW));
        assertThrows(IllegalArgumentException.class, () -> SteamDedicatedNameProtocol.decode(tags, NOW + 901_000));
        assertThrows(IllegalArgumentException.class, () -> SteamDedicatedNameProtocol.decode(tags, NOW - 31_000));
        // The endpoint's generation is set to a millisecond timestamp and two fields are 32
        // characters long, which together exceed the tag limit.
        assertThrows(IllegalArgumentException.class, () -> SteamDedicatedNameProtocol.encode(
                new SteamDedicatedNameProtocol.Target(new SteamDedicatedAddress(STEAM_ID, NOW), "1.20.4", "fabric",
                        "c".repeat(32), "a".repeat(32), 1, 0, 8, NOW, "A".repeat(22), "survival")));
        for (String malformed : new String[] {
                tags.replace(",survival", ""), tags.replace(",f,", ",x,"), tags.replace(",survival", ",Survival"),
                tags.replace(",survival", ",surv,al")}) {
            assertThrows(IllegalArgumentException.class, () -> SteamDedicatedNameProtocol.decode(malformed, NOW),
                    malformed);
        }
    }

    /**
     * Generation 5 and a 22-character fingerprint; only the name and update time vary between
     * tests.
     */
    static SteamDedicatedNameProtocol.Target target(String name, long updated) {
        return new SteamDedicatedNameProtocol.Target(new SteamDedicatedAddress(STEAM_ID, 5), "1.20.4", "fabric",
                "1.0.0", "0", 1, 2, 8, updated, "A".repeat(22), name);
    }
}
