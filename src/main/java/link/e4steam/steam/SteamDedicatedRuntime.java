/*
 * Runs the dedicated server's Steam side from start() to stop(). start() loads the name identity,
 * starts the Steam game server API, begins an anonymous logon and launches a daemon thread running
 * run(). That loop pumps Steam callbacks, drains P2P packets on every channel from STREAM_CHANNEL
 * to NAMED_CHANNEL and dispatches them by channel. It also rewrites the advertisement every 30 s
 * once the logon has produced a Steam id. Stream frames create or drive SteamConnectionBridge
 * objects keyed by peer and connection; those bridges answer through sendData, sendFin and
 * sendReset, which share one locked send path. stop() raises a flag and the loop's finally block
 * tears everything down.
 */
package link.e4steam.steam;

import com.codedisaster.steamworks.SteamAuth;
import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamGameServer;
import com.codedisaster.steamworks.SteamGameServerAPI;
import com.codedisaster.steamworks.SteamGameServerCallback;
import com.codedisaster.steamworks.SteamGameServerNetworking;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamNetworking;
import com.codedisaster.steamworks.SteamNetworkingCallback;
import com.codedisaster.steamworks.SteamResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import link.e4steam.E4steamClient;
import link.e4steam.MinecraftVersion;

import net.minecraft.server.MinecraftServer;

/**
 * The dedicated server's Steam side: an anonymous Steam game server that advertises this server,
 * accepts Steam peers and bridges each of their streams to the server's own port on loopback.
 * Steam calls, callbacks and P2P reads run on one Steam thread; bridge threads only send.
 */
public final class SteamDedicatedRuntime implements SteamBridgeRuntime {
    /** Advertisements count as fresh for 90 s; rewriting them every 30 s keeps them well inside. */
    private static final long ADVERTISE_EVERY_MILLIS = 30_000L;
    /**
     * Both values go as they stand into either tag encoding in advertise.
     */
    private static final int WIRE = 1;
    private static final String ADDON = "0";

    /**
     * The one live runtime. start(), stop() and run's finally write it under the class lock, while
     * rejectsUntrustedIngress reads it without that lock, so it is volatile.
     */
    private static volatile SteamDedicatedRuntime running;

    /**
     * One bridged stream: a peer can hold several streams at once, told apart by the connection
     * number in each frame.
     */
    private record BridgeKey(long peer, int connection) {
    }

    private final MinecraftServer server;
    private final SteamDedicatedNameIdentity identity;
    /**
     * The start time serves as the generation, so a restarted server gets a higher generation and
     * a different ds_ address as long as the clock moves forward.
     */
    private final long generation = System.currentTimeMillis();
    private final String core = coreVersion();
    /**
     * The Steam thread fills this on OPEN, bridges empty it through unregister and login threads
     * scan it, hence a concurrent map.
     */
    private final Map<BridgeKey, SteamConnectionBridge> bridges = new ConcurrentHashMap<>();
    private final Map<Long, SteamUdpBridge> voiceRelays = new ConcurrentHashMap<>();
    /**
     * Guards sendBuffer and the native send, because bridge threads and the Steam thread both
     * send.
     */
    private final Object sending = new Object();
    /**
     * One direct buffer reused for every send; it grows to the largest packet seen and never
     * shrinks.
     */
    private ByteBuffer sendBuffer = ByteBuffer.allocateDirect(64 * 1024);
    private SteamGameServer gameServer;
    private SteamGameServerNetworking networking;
    private Thread thread;
    private volatile boolean stopping;
    /**
     * Stays 0 until onSteamServersConnected; run() does not advertise while it is 0.
     */
    private volatile long steamId;
    /**
     * The target last advertised under a name, read by receiveNamed so each proof matches the
     * advertised tags; null until the first named advertisement.
     */
    private volatile SteamDedicatedNameProtocol.Target named;
    /**
     * Touched only on the Steam thread, since callbacks fire inside runCallbacks within run().
     */
    private long advertiseAt;

    private SteamDedicatedRuntime(MinecraftServer server, SteamDedicatedNameIdentity identity) {
        this.server = server;
        this.identity = identity;
    }

    /**
     * Installs and selects the Steam SDK libraries; the dedicated server entrypoint calls this before
     * start.
     */
    public static void prepareSdk() throws IOException {
        LinuxDedicatedSdk.prepare();
    }

    /**
     * Logs an anonymous Steam game server on for this running server. profile is the server's
     * directory, where a premium installation keeps its name identity.
     */
    public static synchronized void start(MinecraftServer server, Path profile) throws IOException {
        // A second start while a runtime is live does nothing, and the first server keeps the
        // runtime.
        if (running != null) return;
        SteamDedicatedNameIdentity identity;
        try {
            // A null identity means no name: advertise writes e4s1 tags and name challenges go
            // unanswered.
            identity = SteamDedicatedNameIdentity.load(profile);
        } catch (Exception unreadable) {
            throw new IOException("Could not load the dedicated name identity", unreadable);
        }
        SteamDedicatedRuntime runtime = new SteamDedicatedRuntime(server, identity);
        try {
            SteamGameServerAPI.loadLibraries();
            // No query port of its own: players reach the server only through Steam P2P.
            if (!SteamGameServerAPI.init(0, (short) server.getPort(), (short) 0xffff,
                    SteamGameServerAPI.ServerMode.NoAuthentication, runtime.core)) {
                // On failure the runtime is never published and no thread starts, so running stays
                // null and a later start can try again.
                throw new IOException("Steam game server failed to start");
            }
        } catch (SteamException failure) {
            throw new IOException("Steam game server failed to start", failure);
        }
        // The logon is asynchronous; its outcome arrives later through the game server callbacks
        // during runCallbacks.
        runtime.logOn();
        // Published before the thread starts, so run's finally block can match running against
        // this runtime.
        running = runtime;
        runtime.thread = new Thread(runtime::run, "e4steam-dedicated-steam");
        // A daemon thread, so it cannot keep the JVM alive by itself.
        runtime.thread.setDaemon(true);
        runtime.thread.start();
    }

    /** Logs off and closes every bridge; the Steam thread finishes within moments. */
    public static void stop() {
        SteamDedicatedRuntime runtime;
        // Swapping under the lock lets only one of several concurrent stop calls proceed, and
        // ingress checks stop refusing at once.
        synchronized (SteamDedicatedRuntime.class) {
            runtime = running;
            running = null;
        }
        if (runtime == null) return;
        runtime.stopping = true;
        try {
            // Waits at most 5 s. If the wait ends first, the teardown goes on in the background.
            runtime.thread.join(5_000);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so the caller still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * While the dedicated Steam runtime runs, a login whose socket is not one of its bridged sockets
     * is refused: players reach a Steam-advertised server only through Steam. Without the runtime
     * every login is let through as usual.
     */
    static boolean rejectsUntrustedIngress(SocketAddress address) {
        // Read once, so the whole check runs against a single runtime even if stop runs meanwhile.
        SteamDedicatedRuntime runtime = running;
        // A login refused here is one whose remote address equals no bridge's localAddress. An
        // ordinary network connection matches no bridge and returns true; once running is null
        // every address returns false.
        return runtime != null
                && runtime.bridges.values().stream().noneMatch(bridge -> bridge.localAddress().equals(address));
    }

    private void logOn() {
        // Only the logon, connect-failure and disconnect callbacks act; the rest are left empty.
        gameServer = new SteamGameServer(new SteamGameServerCallback() {
            @Override public void onValidateAuthTicketResponse(SteamID steamID,
                    SteamAuth.AuthSessionResponse response, SteamID owner) {
            }

            @Override public void onSteamServersConnected() {
                steamId = SteamNativeHandle.getNativeHandle(gameServer.getSteamID());
                E4steamClient.LOGGER.info("Steam game server logged on as {}",
                        new SteamDedicatedAddress(steamId, generation));
                // Setting 0 makes the next loop pass advertise at once, on the first logon and
                // again after any reconnect.
                advertiseAt = 0;
            }

            @Override public void onSteamServerConnectFailure(SteamResult result, boolean retrying) {
                E4steamClient.LOGGER.warn("Steam game server could not log on: {}", result);
            }

            @Override public void onSteamServersDisconnected(SteamResult result) {
                E4steamClient.LOGGER.warn("Steam game server disconnected: {}", result);
            }

            @Override public void onClientApprove(SteamID steamID, SteamID owner) {
            }

            @Override public void onClientDeny(SteamID steamID, SteamGameServer.DenyReason reason, String message) {
            }

            @Override public void onClientKick(SteamID steamID, SteamGameServer.DenyReason reason) {
            }

            @Override public void onClientGroupStatus(SteamID steamID, SteamID group, boolean member,
                    boolean officer) {
            }

            @Override public void onAssociateWithClanResult(SteamResult result) {
            }

            @Override public void onComputeNewPlayerCompatibilityResult(SteamResult result, int playersThatDontLike,
                    int playersWeDontLike, int clanPlayersThatDontLike, SteamID candidate) {
            }
        });
        networking = new SteamGameServerNetworking(new SteamNetworkingCallback() {
            @Override public void onP2PSessionConnectFail(SteamID peer, SteamNetworking.P2PSessionError error) {
                // A failed session resets every bridge that peer still holds.
                closePeer(SteamNativeHandle.getNativeHandle(peer));
            }

            @Override public void onP2PSessionRequest(SteamID peer) {
                // Any peer's session request is accepted here. Voice relays still need an open
                // stream bridge, and logins are checked against bridged addresses.
                networking.acceptP2PSessionWithUser(peer);
            }
        });
        gameServer.setModDir("e4steam");
        gameServer.setProduct("e4steam");
        gameServer.setGameDescription("Minecraft");
        gameServer.setDedicatedServer(true);
        gameServer.logOnAnonymous();
    }

    private void run() {
        // A 1 MiB receive buffer, replaced by a larger one when a waiting packet needs more room.
        ByteBuffer buffer = ByteBuffer.allocateDirect(1024 * 1024);
        // Out-parameter through which isP2PPacketAvailable reports the waiting packet's size.
        int[] size = new int[1];
        SteamID from = new SteamID();
        try {
            while (!stopping) {
                SteamGameServerAPI.runCallbacks();
                // Loops over every channel number from STREAM_CHANNEL to NAMED_CHANNEL inclusive.
                // Channels receive does not handle, such as world transfer, are read and then
                // dropped.
                for (int channel = SteamRuntime.STREAM_CHANNEL; channel <= SteamRuntime.NAMED_CHANNEL; channel++) {
                    while (networking.isP2PPacketAvailable(channel, size)) {
                        if (size[0] > buffer.capacity()) buffer = ByteBuffer.allocateDirect(size[0]);
                        buffer.clear();
                        int read = networking.readP2PPacket(from, buffer, channel);
                        // The bytes are copied out because the buffer is reused for the next
                        // packet.
                        byte[] data = new byte[read];
                        // Rewinds to position 0 after the read so get copies the packet's first
                        // read bytes.
                        buffer.clear();
                        buffer.get(data);
                        receive(SteamNativeHandle.getNativeHandle(from), channel, data);
                    }
                }
                long now = System.currentTimeMillis();
                // No advertisement before logon, because the tags carry the server's Steam id.
                if (steamId != 0 && now >= advertiseAt) {
                    advertise(now);
                    advertiseAt = now + ADVERTISE_EVERY_MILLIS;
                }
                // The 5 ms sleep bounds how often the loop polls Steam.
                Thread.sleep(5);
            }
        } catch (SteamException | InterruptedException failure) {
            E4steamClient.LOGGER.error("Steam game server loop stopped", failure);
        } finally {
            // Iterates a snapshot so the map may change while bridges are reset.
            for (SteamConnectionBridge bridge : new ArrayList<>(bridges.values())) bridge.reset();
            for (SteamUdpBridge bridge : voiceRelays.values()) bridge.close();
            voiceRelays.clear();
            gameServer.logOff();
            networking.dispose();
            gameServer.dispose();
            // The API shuts down last, after the logoff and after both wrappers are disposed.
            SteamGameServerAPI.shutdown();
            synchronized (SteamDedicatedRuntime.class) {
                // Clears running only if it still points here, so it never drops a runtime that a
                // later start published.
                if (running == this) running = null;
            }
        }
    }

    /**
     * e4s1 tags list the server publicly; a server with a name identity advertises e4s2 tags
     * instead, which list it publicly too and let "<name>.steam" find it.
     */
    private void advertise(long now) {
        String motd = server.getMotd();
        // A null or blank MOTD is advertised as "Minecraft".
        String name = motd == null || motd.isBlank() ? "Minecraft" : motd;
        int players = server.getPlayerCount();
        int capacity = server.getMaxPlayers();
        String minecraft = MinecraftVersion.current();
        String tags;
        try {
            if (identity != null) {
                // Named advertisements clamp capacity to 1..64 and players to that capacity. For
                // example, 70 players of 100 advertise as 64 of 64, and a max of 0 advertises as
                // 1.
                int namedCapacity = Math.max(1, Math.min(64, capacity));
                named = new SteamDedicatedNameProtocol.Target(new SteamDedicatedAddress(steamId, generation),
                        minecraft, "fabric", core, ADDON, WIRE, Math.min(players, namedCapacity), namedCapacity,
                        now, identity.fingerprint, identity.name);
                tags = SteamDedicatedNameProtocol.encode(named);
            } else {
                tags = SteamDedicatedAdvertisement.encode(steamId, generation, name, minecraft, "fabric", core, ADDON,
                        WIRE, players, capacity, now);
            }
        } catch (IllegalArgumentException unadvertisable) {
            // Nothing is set on Steam this round; run() still schedules the next attempt 30 s
            // later.
            E4steamClient.LOGGER.warn("This server cannot be advertised on Steam: {}", unadvertisable.getMessage());
            return;
        }
        gameServer.setServerName(name);
        // Steam gets the unclamped max player count even when the named tags carry a clamped one.
        gameServer.setMaxPlayerCount(capacity);
        gameServer.setGameTags(tags);
    }

    /** Channel 2 (world transfer) has no use on a dedicated server; its packets are dropped. */
    private void receive(long peer, int channel, byte[] data) {
        try {
            // Stream frames shorter than 5 bytes are dropped before any frame parsing.
            if (channel == SteamRuntime.STREAM_CHANNEL && data.length >= 5) {
                receiveStream(peer, data);
            } else if (channel == SteamRuntime.VOICE_CHANNEL) {
                receiveVoice(peer, data);
            } else if (channel == SteamRuntime.NAMED_CHANNEL) {
                receiveNamed(peer, data);
            }
        } catch (RuntimeException failure) {
            E4steamClient.LOGGER.warn("Steam packet on channel {} from {} failed", channel,
                    Long.toUnsignedString(peer), failure);
        }
    }

    private void receiveStream(long peer, byte[] frame) {
        int connection = SteamConnectionBridge.frameConnection(frame);
        BridgeKey key = new BridgeKey(peer, connection);
        switch (SteamConnectionBridge.frameType(frame)) {
            case SteamConnectionBridge.OPEN: {
                byte[] flags = SteamConnectionBridge.framePayload(frame);
                // A repeated OPEN for a live stream is ignored. The session flag is true only for
                // a payload of exactly one byte equal to 1.
                if (!bridges.containsKey(key)) open(peer, connection, flags.length == 1 && flags[0] == 1);
                break;
            }
            case SteamConnectionBridge.DATA: {
                SteamConnectionBridge bridge = bridges.get(key);
                // DATA, FIN and RESET frames for a stream with no bridge are dropped.
                if (bridge != null) bridge.receive(SteamConnectionBridge.framePayload(frame));
                break;
            }
            case SteamConnectionBridge.FIN: {
                SteamConnectionBridge bridge = bridges.get(key);
                if (bridge != null) bridge.receiveFin();
                break;
            }
            case SteamConnectionBridge.RESET: {
                SteamConnectionBridge bridge = bridges.get(key);
                if (bridge != null) bridge.receiveReset();
                break;
            }
            default:
                break;
        }
    }

    /** The bridge is in place before any of the peer's data can reach the server. */
    private void open(long peer, int connection, boolean usesMinecraftSession) {
        Socket socket = SteamConnectionBridge.connectServer(peer, server.getPort(), usesMinecraftSession);
        if (socket == null) {
            // When the server socket cannot be opened, the peer is told with a RESET on the same
            // connection number.
            send(peer, SteamRuntime.STREAM_CHANNEL,
                    SteamConnectionBridge.frame(SteamConnectionBridge.RESET, connection, new byte[0]));
            return;
        }
        SteamConnectionBridge bridge = new SteamConnectionBridge(this, peer, connection, socket);
        // The bridge is put in the map before it starts, so its own sends and its later unregister
        // find the entry.
        bridges.put(new BridgeKey(peer, connection), bridge);
        bridge.start();
    }

    /** Relays a bridged peer's voice datagrams to Simple Voice Chat's port here, when it has one. */
    private void receiveVoice(long peer, byte[] datagram) {
        int port = SimpleVoicechatPort.bound();
        // Port 0 means no voice chat port is bound. Datagrams from a peer without any open stream
        // bridge are dropped too.
        if (port == 0 || bridges.values().stream().noneMatch(bridge -> bridge.peer() == peer)) return;
        SteamUdpBridge.relay(voiceRelays, this, peer, port, datagram);
    }

    /** A challenge is a type byte and a 32-byte nonce; the proof answers with the same nonce. */
    private void receiveNamed(long peer, byte[] data) {
        SteamDedicatedNameProtocol.Target target = named;
        // A challenge is ignored without an identity, before the first named advertisement, or
        // when its length or type byte is wrong.
        if (identity == null || target == null || data.length != 33 || data[0] != SteamRuntime.NAMED_CHALLENGE) return;
        byte[] nonce = Arrays.copyOfRange(data, 1, 33);
        try {
            // The proof is computed over the target currently advertised, so it matches the tags
            // the challenger found.
            byte[] proof = identity.proof(target, nonce);
            // The reply is the proof type byte, the echoed 32-byte nonce, then the proof bytes: 33
            // + proof.length in total.
            send(peer, SteamRuntime.NAMED_CHANNEL, ByteBuffer.allocate(33 + proof.length)
                    .put(SteamRuntime.NAMED_PROOF).put(nonce).put(proof).array());
        } catch (Exception failure) {
            E4steamClient.LOGGER.warn("Could not answer a name challenge", failure);
        }
    }

    private void closePeer(long peer) {
        // A snapshot is iterated because resetting a bridge can remove it from the map.
        for (SteamConnectionBridge bridge : new ArrayList<>(bridges.values())) {
            if (bridge.peer() == peer) bridge.receiveReset();
        }
    }

    private boolean send(long peer, int channel, byte[] data) {
        synchronized (sending) {
            try {
                // The buffer grows to fit data; for example, a 100 KiB frame replaces the 64 KiB
                // buffer.
                if (sendBuffer.capacity() < data.length) sendBuffer = ByteBuffer.allocateDirect(data.length);
                sendBuffer.clear();
                // flip sets position 0 and limit data.length, so exactly data is sent.
                sendBuffer.put(data).flip();
                // Every packet goes Reliable on the given channel.
                return networking.sendP2PPacket(SteamID.createFromNativeHandle(peer), sendBuffer,
                        SteamNetworking.P2PSend.Reliable, channel);
            } catch (SteamException | RuntimeException failure) {
                // Failures come back as false instead of an exception, for the bridge callers to
                // handle.
                return false;
            }
        }
    }

    @Override public boolean sendData(SteamConnectionBridge connection, byte[] data) {
        return send(connection.peer(), SteamRuntime.STREAM_CHANNEL,
                SteamConnectionBridge.frame(SteamConnectionBridge.DATA, connection.connection(), data));
    }

    @Override public boolean sendFin(SteamConnectionBridge connection) {
        return send(connection.peer(), SteamRuntime.STREAM_CHANNEL,
                SteamConnectionBridge.frame(SteamConnectionBridge.FIN, connection.connection(), new byte[0]));
    }

    @Override public boolean sendReset(SteamConnectionBridge connection) {
        return send(connection.peer(), SteamRuntime.STREAM_CHANNEL,
                SteamConnectionBridge.frame(SteamConnectionBridge.RESET, connection.connection(), new byte[0]));
    }

    @Override public void sendDatagram(SteamUdpBridge bridge, byte[] payload) {
        send(bridge.peer, SteamRuntime.VOICE_CHANNEL, payload);
    }

    /** A peer's voice relay ends with its last stream. */
    @Override public void closeUdpBridge(SteamConnectionBridge connection) {
        // The relay stays while the peer holds any other stream. A peer with two streams keeps its
        // relay when one closes and loses it when the second closes.
        for (SteamConnectionBridge other : bridges.values()) {
            if (other != connection && other.peer() == connection.peer()) return;
        }
        SteamUdpBridge bridge = voiceRelays.remove(connection.peer());
        if (bridge != null) bridge.close();
    }

    @Override public void unregister(SteamConnectionBridge connection) {
        // Drops both the stream entry and the address registry entry, so that socket's address no
        // longer maps to this peer.
        bridges.remove(new BridgeKey(connection.peer(), connection.connection()));
        SteamMinecraftAuthentication.unregister(connection.localAddress());
    }

    /** The mod's version from e4steam-version.properties, "0" when unreadable. */
    private static String coreVersion() {
        // A missing resource leaves input null and the properties empty, so the result is "0".
        try (InputStream input = SteamDedicatedRuntime.class.getResourceAsStream("/e4steam-version.properties")) {
            Properties properties = new Properties();
            if (input != null) properties.load(input);
            return properties.getProperty("version", "0");
        } catch (IOException unreadable) {
            return "0";
        }
    }
}
