/*
 * Looks up Simple Voice Chat by reflection, first through the thread's context class loader and
 * then through this class's own loader.
 */
package link.e4steam.steam;

/** Reflective bridge to the API exposed by Simple Voice Chat's loader modules. */
final class SimpleVoicechatPort {
    private SimpleVoicechatPort() {
    }

    private static ClassLoader[] loaders() {
        return new ClassLoader[] {
                Thread.currentThread().getContextClassLoader(),
                SimpleVoicechatPort.class.getClassLoader()
        };
    }

    static boolean present() {
        for (ClassLoader loader : loaders()) {
            try {
                // Passing false loads the class without running its static initializers.
                Class.forName("de.maxhenkel.voicechat.Voicechat", false, loader);
                return true;
            } catch (ClassNotFoundException | LinkageError ignored) {
                // Try the next loader.
            }
        }
        return false;
    }

    /**
     * Follows the static SERVER field, then getServer() and getPort(), and returns the first port
     * in 1..65535 from either loader. It returns 0 when no such port is found, and any failure
     * moves on to the next loader.
     */
    static int bound() {
        for (ClassLoader loader : loaders()) {
            try {
                Class<?> voice = Class.forName("de.maxhenkel.voicechat.Voicechat", false, loader);
                Object events = voice.getField("SERVER").get(null);
                if (events == null) {
                    continue;
                }
                Object server = events.getClass().getMethod("getServer").invoke(events);
                if (server == null) {
                    continue;
                }
                Object value = server.getClass().getMethod("getPort").invoke(server);
                if (value instanceof Number) {
                    int port = ((Number) value).intValue();
                    if (port > 0 && port <= 65_535) {
                        return port;
                    }
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                // Simple Voice Chat may not be loaded here or may not have bound its port yet.
            }
        }
        return 0;
    }
}
