/*
 * Asks a Minecraft server object whether a player identity is the singleplayer owner. It calls by
 * reflection whichever known method name the server has, after converting the identity to that
 * method's parameter type.
 */
package link.e4steam.steam;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/** Discovers MC's singleplayer owner check across published and runtime names. */
public final class MinecraftOwnerCheck {
    private static final String[] METHODS = {"isSingleplayerOwner", "method_19466", "m_7779_"};

    private MinecraftOwnerCheck() {
    }

    public static boolean isOwner(Object server, Object profile) {
        if (server == null || profile == null) {
            throw new IllegalArgumentException("Server and player identity are required");
        }
        ReflectiveOperationException last = null;
        // Names are tried in array order. For each name, only public methods that take one
        // argument and return boolean qualify, and the first one that can be invoked decides the
        // answer.
        for (String name : METHODS) {
            for (Method method : server.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1
                        || method.getReturnType() != boolean.class) {
                    continue;
                }
                try {
                    Object argument = adapt(method.getParameterTypes()[0], profile);
                    method.setAccessible(true);
                    return (Boolean) method.invoke(server, argument);
                } catch (InvocationTargetException failed) {
                    throw new IllegalStateException("Minecraft owner check failed", failed.getCause());
                } catch (ReflectiveOperationException unavailable) {
                    last = unavailable;
                }
            }
        }
        // last is null when no method matched both a name and the signature.
        throw new IllegalStateException("Unsupported Minecraft singleplayer-owner identity API", last);
    }

    /**
     * Conversion order: the profile itself if it fits, then any public constructor that takes it
     * as its one argument, then a (UUID, String) constructor given the profile's id and name. A
     * missing constructor makes isOwner skip this candidate.
     */
    private static Object adapt(Class<?> expected, Object profile) throws ReflectiveOperationException {
        if (expected.isInstance(profile)) return profile;
        for (Constructor<?> constructor : expected.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 1 && parameters[0].isInstance(profile)) {
                return constructor.newInstance(profile);
            }
        }
        return expected.getConstructor(UUID.class, String.class).newInstance(
                SteamMinecraftProfile.profileId(profile),
                SteamMinecraftIdentity.profileName(profile));
    }
}
