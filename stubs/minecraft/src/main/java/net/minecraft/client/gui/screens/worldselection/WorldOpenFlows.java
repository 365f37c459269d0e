// Stand-in for Minecraft's WorldOpenFlows: creating and opening singleplayer worlds.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /** Writes a new world's level.dat (its Player is the local user), then opens the world. */
    public void createFreshLevel(String levelId, GameType gameType, Screen lastScreen) {
        // Writes only a few level.dat fields itself, while Minecraft builds full world settings
        // and generation before loading.
        try (LevelStorageSource.LevelStorageAccess access = levelSource.createAccess(levelId)) {
            CompoundTag data = new CompoundTag();
            data.putString("LevelName", levelId);
            data.putInt("GameType", gameType.getId());
            data.putLong("LastPlayed", System.currentTimeMillis());
            data.put("Player", PlayerList.playerTag(minecraft.getUser().getProfileId()));
            CompoundTag root = new CompoundTag();
            root.put("Data", data);
            access.saveDataTag(root);
        } catch (IOException failure) {
            System.out.println("> world failed " + levelId + ": " + failure.getMessage());
            minecraft.setScreen(lastScreen);
            return;
        }
        loadLevel(lastScreen, levelId);
    }

    public void loadLevel(Screen lastScreen, String levelId) {
        minecraft.doWorldLoad(levelId, lastScreen);
    }
}
