package link.e4steam.steam;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/** Reads and rebinds authlib profiles, whose accessors are getId/getName in some versions and id/name in others. */
public final class SteamMinecraftProfile {
    private SteamMinecraftProfile() {
    }

    public static UUID profileId(Object profile) {
        return (UUID) read(profile, "getId", "id");
    }

    /** The same name under the given id; the peer's Steam identity is recorded by the caller once every check passed. */
    public static GameProfile bind(GameProfile profile, long peer, UUID id) {
        return new GameProfile(id, SteamMinecraftIdentity.profileName(profile));
    }

    /** Calls the first public no-argument accessor of the given names. */
    static Object read(Object profile, String... names) {
        for (String name : names) {
            try {
                return profile.getClass().getMethod(name).invoke(profile);
            } catch (NoSuchMethodException tryNext) {
            } catch (IllegalAccessException | InvocationTargetException failure) {
                throw new IllegalStateException("Cannot read Minecraft profile", failure);
            }
        }
        throw new IllegalStateException("Unsupported Minecraft profile API");
    }
}
