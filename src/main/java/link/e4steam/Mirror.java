package link.e4steam;

import net.minecraft.network.chat.Component;

/** Builds chat components the way this Minecraft version does. */
public final class Mirror {
    private Mirror() {
    }

    public static Component translatable(String key) {
        return Component.translatable(key);
    }

    public static Component literal(String text) {
        return Component.literal(text);
    }
}
