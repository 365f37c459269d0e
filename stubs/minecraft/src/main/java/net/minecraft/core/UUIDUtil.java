// Stand-in for Minecraft's UUIDUtil: offline-mode player ids derived from the name.
package net.minecraft.core;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Derives offline player ids from names and packs UUIDs into four ints.
 */
public final class UUIDUtil {
    private UUIDUtil() {}

    public static UUID createOfflinePlayerUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static GameProfile createOfflineProfile(String name) {
        return new GameProfile(createOfflinePlayerUUID(name), name);
    }

    public static int[] uuidToIntArray(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
}
