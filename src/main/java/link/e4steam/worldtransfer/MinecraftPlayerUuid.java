/*
 * Reads a player object's UUID by reflection, trying several method names in turn for a public,
 * parameterless, non-static method that returns UUID. The first match is cached per runtime class
 * through a ClassValue. read returns null for a null player, for a class with no matching method,
 * or for any failure while invoking it.
 */
package link.e4steam.worldtransfer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.UUID;

public final class MinecraftPlayerUuid {
    /**
     * Tried in this order; the first suitable method wins.
     */
    private static final String[] NAMES = {"getUUID", "getUuid", "method_5667", "m_20148_", "m_142081_"};

    private static final ClassValue<Optional<Method>> READERS = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            for (String name : NAMES) {
                try {
                    // getMethod finds only public methods, including inherited ones, that take no
                    // parameters.
                    Method method = type.getMethod(name);
                    if (method.getReturnType() == UUID.class && !Modifier.isStatic(method.getModifiers())) {
                        // The result is ignored; if access is still denied, the invoke in read
                        // fails and yields null.
                        method.trySetAccessible();
                        return Optional.of(method);
                    }
                } catch (NoSuchMethodException | SecurityException ignored) {
                    // Another known mapping name may still resolve.
                }
            }
            return Optional.empty();
        }
    };

    private MinecraftPlayerUuid() {}

    public static UUID read(Object player) {
        if (player == null) return null;
        try {
            // The lookup runs once per class; later calls reuse the cached Optional, even when it
            // is empty.
            Optional<Method> method = READERS.get(player.getClass());
            return method.isPresent() ? (UUID) method.get().invoke(player) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }
}
