/*
 * Reports whether a Minecraft connection has Netty encryption installed, and finds its Channel
 * field by type instead of by name. CHANNEL locates that field and caches it per connection class;
 * isEncrypted reads the field and looks for both cipher handlers in the pipeline.
 */
package link.e4steam.steam;

import io.netty.channel.Channel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Reads Minecraft's current encrypted-pipeline shape without depending on it. */
public final class MinecraftConnectionEncryption {
    /**
     * Walks the class and its superclasses for instance fields of a Channel type. Exactly one must
     * exist, or computeValue throws, and that exception reaches whoever calls get.
     */
    private static final ClassValue<Field> CHANNEL = new ClassValue<>() {
        @Override protected Field computeValue(Class<?> type) {
            Field channel = null;
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())
                            || !Channel.class.isAssignableFrom(field.getType())) continue;
                    if (channel != null) throw new IllegalStateException(
                            "Ambiguous Minecraft connection channel");
                    field.setAccessible(true);
                    channel = field;
                }
            }
            if (channel == null) throw new IllegalStateException("Unsupported Minecraft connection channel");
            return channel;
        }
    };

    private MinecraftConnectionEncryption() {}

    public static boolean isEncrypted(Object connection) {
        if (connection == null) throw new IllegalArgumentException("Minecraft connection is required");
        try {
            Channel channel = (Channel) CHANNEL.get(connection.getClass()).get(connection);
            // A channel that is still null counts as unencrypted.
            return channel != null && channel.pipeline().get("decrypt") != null
                    && channel.pipeline().get("encrypt") != null;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot inspect Minecraft connection encryption", exception);
        }
    }
}
