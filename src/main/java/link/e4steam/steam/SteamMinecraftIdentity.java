package link.e4steam.steam;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The Minecraft UUID that stands for a Steam peer. */
public final class SteamMinecraftIdentity {
    /** Identities accepted at login in this process, by peer. */
    private static final Map<Long, UUID> VERIFIED = new ConcurrentHashMap<>();

    private SteamMinecraftIdentity() {
    }

    public static String profileName(Object profile) {
        return (String) SteamMinecraftProfile.read(profile, "getName", "name");
    }

    /** The identity the peer last logged in with here, or its legacy UUID before any login. */
    public static UUID uuid(long peer) {
        UUID id = VERIFIED.get(peer);
        return id != null ? id : legacyUuid(peer);
    }

    /** Name-based UUID of "SteamPlayer:" and the unsigned Steam id, the id player data was kept under before name binding. */
    public static UUID legacyUuid(long peer) {
        return UUID.nameUUIDFromBytes(("SteamPlayer:" + Long.toUnsignedString(peer)).getBytes(StandardCharsets.UTF_8));
    }

    public static void verified(long peer, UUID id) {
        VERIFIED.put(peer, id);
    }
}
