// Stand-in for Minecraft's ServerboundHelloPacket: the name and profile id a client logs in with.
package net.minecraft.network.protocol.login;

import java.util.UUID;

public record ServerboundHelloPacket(String name, UUID profileId) {
}
