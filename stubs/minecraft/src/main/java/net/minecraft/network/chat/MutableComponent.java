// Stand-in for Minecraft's MutableComponent: a literal or translatable text.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

/**
 * Yields literal text, else its key formatted by Language.
 */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override public String getString() {
        return text != null ? text : Language.getInstance().format(key, args);
    }

    @Override public String toString() { return getString(); }
}
