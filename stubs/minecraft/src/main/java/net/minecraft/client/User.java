// Stand-in for Minecraft's User: the signed-in account's name, profile id and account type.
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final UUID uuid;
    private final Type type;

    public User(String name, UUID uuid, Type type) {
        this.name = name;
        this.uuid = uuid;
        this.type = type;
    }

    public String getName() { return name; }

    public UUID getProfileId() { return uuid; }

    public Type getType() { return type; }

    /** LEGACY is an offline account without a Minecraft session. */
    public enum Type { LEGACY, MSA }
}
