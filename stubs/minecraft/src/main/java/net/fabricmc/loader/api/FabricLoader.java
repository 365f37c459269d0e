// Stand-in for the Fabric loader's FabricLoader API: the running game's folder, entrypoints and instance.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.launch.StandInLauncher;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandInLauncher.loader();
    }

    <T> List<T> getEntrypoints(String key, Class<T> type);

    Path getGameDir();

    /** The running dedicated server; null in a client. */
    Object getGameInstance();
}
