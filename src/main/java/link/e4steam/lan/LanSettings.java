package link.e4steam.lan;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** The open-to-LAN choices: the ones picked on the LAN screen, and the ones a published world runs with. */
public final class LanSettings {
    public record Snapshot(boolean onlineMode, boolean pvp, int maxPlayers, int port, String gameMode,
            boolean allowCheats) {
    }

    private static final Map<MinecraftServer, Snapshot> ACTIVE = new WeakHashMap<>();
    private static volatile Snapshot current = new Snapshot(true, true, 8, 0, "survival", false);

    private LanSettings() {
    }

    /** The settings a published world was opened with, or null while it is not published. */
    public static synchronized Snapshot active(MinecraftServer server) {
        return server != null && server.isPublished() ? ACTIVE.get(server) : null;
    }

    static synchronized void activate(MinecraftServer server, Snapshot settings) {
        ACTIVE.put(server, settings);
    }

    /** The settings currently chosen on the LAN screen. */
    public static Snapshot current() {
        return current;
    }

    static void select(Snapshot settings) {
        current = settings;
    }
}
