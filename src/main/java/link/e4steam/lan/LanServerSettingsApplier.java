package link.e4steam.lan;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;

/** Applies LAN settings to an integrated server and publishes it. Runs on the server thread. */
public final class LanServerSettingsApplier {
    private LanServerSettingsApplier() {
    }

    public static void apply(IntegratedServer server, LanSettings.Snapshot settings) {
        server.setUsesAuthentication(settings.onlineMode());
        server.setPvpAllowed(settings.pvp());
        server.getPlayerList().setMaxPlayers(settings.maxPlayers());
        server.setDefaultGameType(GameType.byName(settings.gameMode()));
        if (server.isPublished()) {
            LanSettings.activate(server, settings);
        }
    }

    /**
     * Returns false when the server could not listen on the chosen port. Callers apply the settings
     * again once it is published, which activates them.
     */
    public static boolean publish(IntegratedServer server, LanSettings.Snapshot settings) {
        return server.isPublished() || server.publishServer(GameType.byName(settings.gameMode()),
                settings.allowCheats(), settings.port());
    }
}
