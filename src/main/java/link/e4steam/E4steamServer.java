package link.e4steam;

import java.io.IOException;

import link.e4steam.steam.SteamDedicatedRuntime;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/**
 * The dedicated server entrypoint: prepares the Steam SDK at launch, then runs the server's Steam
 * side from the moment the server listens until it stops.
 */
public final class E4steamServer implements DedicatedServerModInitializer {
    private static volatile boolean sdkReady;

    @Override
    public void onInitializeServer() {
        try {
            SteamDedicatedRuntime.prepareSdk();
            sdkReady = true;
        } catch (IOException unavailable) {
            E4steamClient.LOGGER.error("The Steam SDK could not be prepared; this server runs without Steam", unavailable);
        }
    }

    /** Called by DedicatedServerMixin once the server listens on its port. */
    public static void serverStarted(MinecraftServer server) {
        if (!sdkReady) return;
        try {
            SteamDedicatedRuntime.start(server, FabricLoader.getInstance().getGameDir());
        } catch (IOException unavailable) {
            E4steamClient.LOGGER.error("The Steam game server could not start; this server runs without Steam", unavailable);
        }
    }

    /** Called by MinecraftServerStopMixin when the server begins to stop. */
    public static void serverStopping() {
        SteamDedicatedRuntime.stop();
    }
}
