// Stand-in for the Fabric loader's FabricLoader API: the running game's side, folders, mods and entrypoints.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.launch.StandInLauncher;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandInLauncher.loader();
    }

    <T> List<T> getEntrypoints(String key, Class<T> type);

    EnvType getEnvironmentType();

    Path getGameDir();

    boolean isModLoaded(String id);

    /** The running Minecraft client or dedicated server. */
    Object getGameInstance();
}
