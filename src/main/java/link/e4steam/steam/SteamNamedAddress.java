package link.e4steam.steam;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * "<name>.steam": a named world or named dedicated server. A name holds at least one letter, so it
 * never reads as the "<SteamID64>.steam" form.
 */
public final class SteamNamedAddress {
    private static final String SUFFIX = ".steam";
    /**
     * Letters, digits and hyphens only: the name goes unescaped into Steam tags, lobby filters and
     * pin file names.
     */
    private static final Pattern NAME = Pattern.compile("(?=.*[a-z])[a-z0-9-]{1,32}");

    private SteamNamedAddress() {
    }

    /** The world a named lobby advertises: who hosts it and which world it is. */
    public record Identity(long owner, UUID world) {
    }

    /** A named world found by search: the host's game lobby and the Minecraft version it runs. */
    public record Target(long lobby, Identity identity, String minecraft) {
    }

    /**
     * Lowercases and trims; throws IllegalArgumentException for anything that is not a valid name.
     */
    public static String normalize(String name) {
        String normalized = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (!NAME.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Invalid Steam name");
        }
        return normalized;
    }

    /** Returns the normalized name of a "<name>.steam" host. */
    public static Optional<String> tryParse(String host) {
        if (host == null || !host.toLowerCase(Locale.ROOT).endsWith(SUFFIX)) {
            return Optional.empty();
        }
        try {
            return Optional.of(normalize(host.substring(0, host.length() - SUFFIX.length())));
        } catch (IllegalArgumentException notNamed) {
            return Optional.empty();
        }
    }

    /**
     * The advertised owner counts only if it is a real id and Steam, when it reports the lobby's
     * owner at all (0 when unknown), reports the same one.
     */
    public static boolean acceptSearchOwner(long knownOwner, long advertisedOwner) {
        return advertisedOwner != 0 && (knownOwner == 0 || knownOwner == advertisedOwner);
    }
}
