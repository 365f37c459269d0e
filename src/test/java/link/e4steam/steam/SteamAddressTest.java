/*
 * Checks parsing and formatting of Steam host names: a plain unsigned 64-bit id before ".steam",
 * the named "<name>.steam" form, and the dedicated form. Any given host must parse as at most one
 * of the three.
 */
package link.e4steam.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class SteamAddressTest {
    @Test
    void plainAddressIsAnUnsignedSteamIdBeforeSteamSuffix() {
        // The suffix is matched without regard to case; 18446744073709551615 is 2^64−1, held in a
        // long as −1, so ids above Long.MAX_VALUE round-trip as unsigned values.
        assertEquals(Optional.of(new SteamAddress(76561198000000001L)), SteamAddress.tryParse("76561198000000001.steam"));
        assertEquals(Optional.of(new SteamAddress(-1L)), SteamAddress.tryParse("18446744073709551615.STEAM"));
        assertEquals("18446744073709551615.steam", new SteamAddress(-1L).format());
        // Refused: a zero id, 2^64 (overflow), any sign, an empty id, inner spaces, a missing
        // suffix, and extra labels after ".steam".
        for (String invalid : List.of("0.steam", "18446744073709551616.steam", "+765.steam", "-1.steam",
                ".steam", "765 .steam", "76561198000000001", "76561198000000001.steam.example")) {
            assertEquals(Optional.empty(), SteamAddress.tryParse(invalid), invalid);
        }
    }

    @Test
    void theThreeSteamFormsNeverOverlap() {
        String plain = "76561198000000001.steam";
        String named = "world-7.steam";
        String dedicated = new SteamDedicatedAddress(90071992547409921L, 3).toString();
        for (String host : List.of(plain, named, dedicated, "example.org")) {
            int forms = (SteamAddress.tryParse(host).isPresent() ? 1 : 0)
                    + (SteamNamedAddress.tryParse(host).isPresent() ? 1 : 0)
                    + (SteamDedicatedAddress.tryParse(host).isPresent() ? 1 : 0);
            // Each Steam host matches exactly one parser, and "example.org" matches none.
            assertEquals(host.equals("example.org") ? 0 : 1, forms, host);
        }
        assertTrue(SteamAddress.tryParse(plain).isPresent() && SteamNamedAddress.tryParse(named).isPresent());
    }
}
