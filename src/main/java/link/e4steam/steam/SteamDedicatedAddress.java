package link.e4steam.steam;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

/**
 * A dedicated game server's Steam endpoint. Its address is "ds_" followed by the unpadded
 * base64url of descriptor(), so it never ends in ".steam" like the other two Steam forms.
 * generation tells one run of a server from the next; the higher value is the newer run.
 */
public record SteamDedicatedAddress(long steamId, long generation) {
    private static final String PREFIX = "ds_";

    public SteamDedicatedAddress {
        if (steamId == 0 || generation < 0) {
            throw new IllegalArgumentException("Invalid dedicated endpoint");
        }
    }

    /**
     * "<unsigned Steam id>:<generation>", both decimal.
     */
    public String descriptor() {
        return Long.toUnsignedString(steamId) + ":" + generation;
    }

    /**
     * Only the exact form toString writes is accepted; anything else is not a dedicated address.
     */
    public static Optional<SteamDedicatedAddress> tryParse(String host) {
        if (host == null || !host.startsWith(PREFIX)) {
            return Optional.empty();
        }
        try {
            String descriptor = new String(Base64.getUrlDecoder().decode(
                    host.substring(PREFIX.length())), StandardCharsets.US_ASCII);
            int separator = descriptor.indexOf(':');
            SteamDedicatedAddress address = new SteamDedicatedAddress(
                    Long.parseUnsignedLong(descriptor.substring(0, separator)),
                    Long.parseLong(descriptor.substring(separator + 1)));
            return address.toString().equals(host) ? Optional.of(address) : Optional.empty();
        } catch (RuntimeException malformed) {
            return Optional.empty();
        }
    }

    /** The "ds_..." address a player connects to. */
    @Override
    public String toString() {
        return PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(descriptor().getBytes(StandardCharsets.US_ASCII));
    }
}
