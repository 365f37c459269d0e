package link.e4steam.steam;

import java.util.Locale;
import java.util.Optional;

/**
 * A user's world reached by Steam ID: "<SteamID64 unsigned decimal>.steam". Digits only, so it never
 * overlaps a named address (which holds a letter) or a dedicated one ("ds_").
 */
public record SteamAddress(long steamId) {
    private static final String SUFFIX = ".steam";

    /** Empty for anything else than 1 to 20 digits before ".steam" that make a nonzero unsigned 64-bit id. */
    public static Optional<SteamAddress> tryParse(String host) {
        if (host == null || !host.toLowerCase(Locale.ROOT).endsWith(SUFFIX)) return Optional.empty();
        String digits = host.substring(0, host.length() - SUFFIX.length());
        if (digits.isEmpty() || digits.length() > 20 || !digits.chars().allMatch(c -> c >= '0' && c <= '9'))
            return Optional.empty();
        try {
            long steamId = Long.parseUnsignedLong(digits);
            return steamId == 0 ? Optional.empty() : Optional.of(new SteamAddress(steamId));
        } catch (NumberFormatException tooLarge) {
            return Optional.empty();
        }
    }

    public String format() {
        return Long.toUnsignedString(steamId) + SUFFIX;
    }
}
