// Stand-in for Minecraft's CompoundTag: named NBT values (ints, longs, strings, int arrays, compounds).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    final Map<String, Object> tags = new LinkedHashMap<>();

    public boolean contains(String key) { return tags.containsKey(key); }

    public void putInt(String key, int value) { tags.put(key, value); }

    public void putLong(String key, long value) { tags.put(key, value); }

    public void putString(String key, String value) { tags.put(key, value); }

    public void putIntArray(String key, int[] value) { tags.put(key, value); }

    public void put(String key, CompoundTag value) { tags.put(key, value); }

    /**
     * A stored long reads as 0 here, while Minecraft's getInt converts any numeric tag.
     */
    public int getInt(String key) { return tags.get(key) instanceof Integer value ? value : 0; }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }
}
