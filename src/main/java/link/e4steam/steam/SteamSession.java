package link.e4steam.steam;

import com.codedisaster.steamworks.SteamFriends;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamResult;

import java.util.ArrayDeque;
import java.util.Queue;

import link.e4steam.E4steamClient;

import net.minecraft.client.server.IntegratedServer;

/**
 * A world hosted over Steam: a lobby of the chosen access mode, and the peers it admits bridged
 * to the world's LAN port. One at a time; it ends when the world closes or stops being published.
 */
public final class SteamSession {
    public enum State {
        /** Waiting for Steam to create the lobby. */
        STARTING,
        STARTED,
        STOPPED
    }

    private static SteamSession current;
    /** Sessions waiting for their lobby, in the order they asked; Steam thread only. */
    private static final Queue<SteamSession> CREATING = new ArrayDeque<>();

    private final IntegratedServer server;
    private final SteamAccessMode accessMode;
    public volatile State state = State.STARTING;
    /** The session's lobby, 0 until created. */
    volatile long lobby;

    private SteamSession(IntegratedServer server, SteamAccessMode accessMode) {
        this.server = server;
        this.accessMode = accessMode;
    }

    /** Starts hosting the published world, or keeps the running session when nothing changed. */
    public static synchronized void host(IntegratedServer server, SteamAccessMode accessMode) {
        SteamSession session = current;
        if (session != null && session.server == server && session.accessMode == accessMode
                && session.state != State.STOPPED) return;
        if (session != null) session.stop();
        SteamSession started = new SteamSession(server, accessMode);
        current = started;
        SteamRuntime runtime = SteamRuntime.get();
        runtime.startAtGameLaunchAsync();
        runtime.onSteamThread(() -> {
            if (started.state == State.STOPPED) return;
            CREATING.add(started);
            runtime.matchmaking.createLobby(accessMode.lobbyType, 250);
        });
    }

    /** Ends the session of this world, if it has one. */
    public static synchronized void end(IntegratedServer server) {
        SteamSession session = current;
        if (session != null && session.server == server) {
            session.stop();
            current = null;
        }
    }

    /** The running or starting session, null while no world is hosted. */
    static synchronized SteamSession current() {
        return current;
    }

    /** The address friends join this world at, "<SteamID64>.steam"; null until its session has started. */
    public static String address(IntegratedServer server) {
        SteamSession session = current();
        long steamId = SteamRuntime.get().localSteamId();
        return session != null && session.server == server && session.state == State.STARTED && steamId != 0
                ? new SteamAddress(steamId).format() : null;
    }

    int port() {
        return server.getPort();
    }

    /** Steam thread: why this peer may not join the hosted world, or null when it may. */
    static String refusal(long peer) {
        SteamSession session = current();
        if (session == null || session.state != State.STARTED)
            return "This player is not hosting a world over Steam";
        if (session.accessMode == SteamAccessMode.FRIENDS_ONLY
                && SteamRuntime.get().friends.getFriendRelationship(SteamID.createFromNativeHandle(peer))
                        != SteamFriends.FriendRelationship.Friend)
            return "This world is open to Steam friends only";
        return null;
    }

    /** Steam thread: the session that admits this peer, or null. */
    static SteamSession admitting(long peer) {
        return refusal(peer) == null ? current() : null;
    }

    /** Steam thread: a lobby arrived for the oldest waiting session. */
    static void lobbyCreated(SteamResult result, SteamID id) {
        SteamSession session = CREATING.poll();
        SteamRuntime runtime = SteamRuntime.get();
        if (session == null || session.state == State.STOPPED) {
            if (result == SteamResult.OK) runtime.matchmaking.leaveLobby(id);
            return;
        }
        if (result != SteamResult.OK) {
            E4steamClient.LOGGER.warn("Steam did not create the hosted world's lobby: {}", result);
            end(session.server);
            return;
        }
        session.lobby = SteamNativeHandle.getNativeHandle(id);
        session.state = State.STARTED;
    }

    /** Steam thread, every pass: a world that closed or stopped being published ends its session. */
    static void tick() {
        SteamSession session = current();
        if (session != null && !(session.server.isRunning() && session.server.isPublished())) end(session.server);
    }

    private void stop() {
        state = State.STOPPED;
        SteamRuntime runtime = SteamRuntime.get();
        runtime.onSteamThread(() -> {
            if (lobby != 0) runtime.matchmaking.leaveLobby(SteamID.createFromNativeHandle(lobby));
        });
    }
}
