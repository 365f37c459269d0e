package link.e4steam.steam;

import java.nio.file.Path;
import java.util.List;

import link.e4steam.api.directory.PublicDirectoryService;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.launch.StandInLauncher;

/**
 * Child processes of the dedicated server tests. "server ARGS": the stand-in dedicated server,
 * whose Steam runtime is started as E4steamServer starts it once the SDK step passed (here that
 * step stops the entrypoint); prints "> steam runtime started". "list": lists public dedicated
 * servers through PublicDirectoryService until one shows, printing "> listed NAME TARGET" each.
 */
final class DedicatedSteamProcess {
    public static void main(String[] args) throws Throwable {
        if (args[0].equals("list")) {
            list();
            return;
        }
        Thread starter = new Thread(() -> {
            try {
                startRuntime();
                System.out.println("> steam runtime started");
            } catch (Throwable failure) {
                failure.printStackTrace();
                System.out.println("> steam runtime failed " + failure);
            }
        });
        starter.setDaemon(true);
        starter.start();
        StandInLauncher.main(args);
    }

    /** Waits for the server to listen, then starts the runtime inside the game's class loader. */
    private static void startRuntime() throws Exception {
        Object server = null;
        while (server == null || (int) server.getClass().getMethod("getPort").invoke(server) <= 0) {
            Thread.sleep(20);
            server = FabricLoader.getInstance() == null ? null : FabricLoader.getInstance().getGameInstance();
        }
        ClassLoader game = server.getClass().getClassLoader();
        Class.forName("link.e4steam.steam.SteamDedicatedRuntime", true, game)
                .getMethod("start", Class.forName("net.minecraft.server.MinecraftServer", false, game), Path.class)
                .invoke(null, server, FabricLoader.getInstance().getGameDir());
    }

    private static void list() throws Exception {
        SteamRuntime.get().startAtGameLaunchAsync();
        while (true) {
            List<PublicDirectoryService.DedicatedListing> listings =
                    PublicDirectoryService.listDedicatedServers(10).get();
            for (var listing : listings) System.out.println("> listed " + listing.name() + " " + listing.target().value());
            if (!listings.isEmpty()) return;
            Thread.sleep(200);
        }
    }
}
