package link.e4steam.lan;

import link.e4steam.Config;
import link.e4steam.E4steamClient;
import link.e4steam.steam.SteamSession;

import net.minecraft.client.server.IntegratedServer;

/** Ties a published world to its Steam session. */
public final class ModernLanSettings {
    private ModernLanSettings() {
    }

    /**
     * Starts or refreshes the Steam session of a published world while hosting is enabled, with the
     * selected access mode; ends it otherwise. The session also ends by itself once the world
     * closes or stops being published.
     */
    public static void refreshSteamSession(IntegratedServer server) {
        if (Config.INSTANCE.hostEnabled.getValue() && server.isPublished()) {
            SteamSession.host(server, E4steamClient.selectedAccessMode);
        } else {
            SteamSession.end(server);
        }
    }
}
