/*
 * Packs a dedicated server's identity and status into one comma-separated game-tag string of at
 * most 127 characters, and unpacks such strings into directory listings. Tags that begin with
 * "e4s2," go to SteamDedicatedNameProtocol. Both forms give a target of "ds_" plus the URL-safe
 * Base64 of the address descriptor.
 */
package link.e4steam.steam;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import link.e4steam.api.directory.PublicDirectoryService;

final class SteamDedicatedAdvertisement {
    static final String MARKER = "e4s1";

    static String encode(long steamId, long generation, String name, String mc, String loader,
            String core, String addon, int wire, int players, int capacity, long nowMillis) {
        String encoded = "";
        String prefix = MARKER + ",s" + Long.toUnsignedString(steamId, 36)
                + ",g" + Long.toString(generation, 36) + ",m" + mc + ",l" + loader
                + ",c" + core + ",a" + addon + ",w" + wire + ",p" + players
                + ",x" + capacity + ",u" + Long.toString(nowMillis / 1000L, 36) + ",n";
        // A prefix of at most 119 characters leaves at least 8 for the name, which holds 6 UTF-8
        // bytes, since Base64 turns every 3 bytes into 4 characters.
        if (prefix.length() > 119) {
            throw new IllegalArgumentException("advertisement metadata too long");
        }
        // Drop trailing code points until the encoded name fits the tag limit.
        String trimmed = name;
        // Dropping whole code points never splits a surrogate pair. An empty name skips the loop
        // and is rejected below.
        while (!trimmed.isEmpty()) {
            encoded = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(trimmed.getBytes(StandardCharsets.UTF_8));
            if (prefix.length() + encoded.length() <= 127) {
                break;
            }
            trimmed = trimmed.substring(
                    0, trimmed.offsetByCodePoints(trimmed.length(), -1));
        }
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("advertisement name too long");
        }
        String tags = prefix + encoded;
        // Decoding the result rejects output that decode would refuse, such as a comma inside the
        // mc, loader, core or addon text.
        decode(tags, nowMillis);
        return tags;
    }

    static PublicDirectoryService.DedicatedListing decode(String tags, long nowMillis) {
        if (tags != null && tags.startsWith("e4s2,")) {
            SteamDedicatedNameProtocol.Target named = SteamDedicatedNameProtocol.decode(tags, nowMillis);
            String target = "ds_" + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(named.endpoint.descriptor().getBytes(StandardCharsets.US_ASCII));
            return new PublicDirectoryService.DedicatedListing(
                    new PublicDirectoryService.OpaqueTargetRef(target), named.name, named.minecraft,
                    named.loader, named.core, named.addon, named.wire, named.players,
                    named.capacity, named.updated);
        }
        if (tags == null || tags.length() > 127 || !tags.startsWith(MARKER + ",")) {
            throw new IllegalArgumentException("invalid advertisement");
        }
        Map<Character, String> fields = new HashMap<>();
        for (String item : tags.substring(MARKER.length() + 1).split(",", -1)) {
            // With limit -1, split keeps a trailing empty item. Each item must be a key letter
            // plus at least one character, and repeated keys are rejected.
            if (item.length() < 2 || fields.put(item.charAt(0), item.substring(1)) != null) {
                throw new IllegalArgumentException("duplicate or empty advertisement field");
            }
        }
        if (fields.size() != 11) {
            throw new IllegalArgumentException("missing advertisement fields");
        }
        // The timestamp must fall between 90 seconds ago and 30 seconds ahead, and multiplyExact
        // throws on overflow. Since encode keeps whole seconds, a tag checked with the same
        // nowMillis is at most 999 ms old.
        long updated = Math.multiplyExact(Long.parseLong(required(fields, 'u'), 36), 1000L);
        if (updated > nowMillis + 30_000L || updated < nowMillis - 90_000L) {
            throw new IllegalArgumentException("stale advertisement");
        }
        long id = Long.parseUnsignedLong(required(fields, 's'), 36);
        long generation = Long.parseLong(required(fields, 'g'), 36);
        String descriptor = new SteamDedicatedAddress(id, generation).descriptor();
        String target = "ds_" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(descriptor.getBytes(StandardCharsets.US_ASCII));
        byte[] nameBytes = Base64.getUrlDecoder().decode(required(fields, 'n'));
        String name = new String(nameBytes, StandardCharsets.UTF_8);
        // Malformed UTF-8 decodes to replacement characters, so the re-encoded bytes no longer
        // match.
        if (!Arrays.equals(nameBytes, name.getBytes(StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException("invalid UTF-8 advertisement");
        }
        return new PublicDirectoryService.DedicatedListing(
                new PublicDirectoryService.OpaqueTargetRef(target), name,
                required(fields, 'm'), required(fields, 'l'), required(fields, 'c'),
                required(fields, 'a'), Integer.parseInt(required(fields, 'w')),
                Integer.parseInt(required(fields, 'p')), Integer.parseInt(required(fields, 'x')),
                updated);
    }

    private static String required(Map<Character, String> fields, char key) {
        String value = fields.get(key);
        if (value == null) {
            throw new IllegalArgumentException("missing advertisement field");
        }
        return value;
    }
}
