package link.e4steam;

import link.e4steam.steam.SteamAccessMode;
import link.e4steam.steam.SteamRuntime;

import net.fabricmc.api.ClientModInitializer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The client entrypoint: starts Steam when the game launches. */
public final class E4steamClient implements ClientModInitializer {
    public static final Logger LOGGER = LogManager.getLogger("e4steam");
    public static volatile SteamAccessMode selectedAccessMode = SteamAccessMode.FRIENDS_ONLY;
    public static volatile String selectedCustomAccessMode = "";

    @Override
    public void onInitializeClient() {
        SteamRuntime.get().startAtGameLaunchAsync();
    }

    /** A plain server joined from the connect screen closes the client's Steam bridges. */
    public static void stopSteamForDirectServerConnection() {
        SteamRuntime.get().closeClientBridges();
    }
}
