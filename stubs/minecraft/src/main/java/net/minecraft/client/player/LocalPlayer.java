// Stand-in for Minecraft's LocalPlayer: the player this client controls in the joined world.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(GameProfile profile) {
        super(profile);
    }
}
