package link.e4steam.steam;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamAuth;
import com.codedisaster.steamworks.SteamAuthTicket;
import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamFriends;
import com.codedisaster.steamworks.SteamFriendsCallback;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamMatchmaking;
import com.codedisaster.steamworks.SteamMatchmakingCallback;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamNetworking;
import com.codedisaster.steamworks.SteamNetworkingCallback;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUser;
import com.codedisaster.steamworks.SteamUserCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import link.e4steam.E4steamClient;
import link.e4steam.MinecraftVersion;
import link.e4steam.api.directory.PublicDirectoryService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.apache.logging.log4j.Logger;

/**
 * One per process. Starts Steam, runs its callbacks and the directories' ticks on one Steam
 * thread, and carries the bridges' streams and datagrams over Steam P2P.
 */
public final class SteamRuntime implements SteamBridgeRuntime {
    // P2P channels; each section frames its own channel.
    static final int STREAM_CHANNEL = 0;
    static final int VOICE_CHANNEL = 1;
    static final int TRANSFER_CHANNEL = 2;
    static final int NAMED_CHANNEL = 3;

    private static final SteamRuntime INSTANCE = new SteamRuntime();

    public static SteamRuntime get() {
        return INSTANCE;
    }

    // Steam thread, stream bridges and hosted sessions.

    private static final Logger LOGGER = E4steamClient.LOGGER;
    /** How long a caller waits for Steam to start, and for a host to answer. */
    private static final long WAIT_SECONDS = 10;

    private record BridgeKey(long peer, int connection) {
    }

    private final AtomicBoolean launched = new AtomicBoolean();
    /** Completes with whether Steam started. */
    private final CompletableFuture<Boolean> ready = new CompletableFuture<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Map<BridgeKey, SteamConnectionBridge> bridges = new ConcurrentHashMap<>();
    /** The bridges this process opened towards a host, closed by closeClientBridges. */
    private final Set<SteamConnectionBridge> clientBridges = ConcurrentHashMap.newKeySet();
    private final List<ServerSocket> clientListeners = new CopyOnWriteArrayList<>();
    /** A host's answer to HELLO: null when admitted, else the reason. */
    private final Map<Long, CompletableFuture<String>> hostAnswers = new ConcurrentHashMap<>();
    private final AtomicInteger nextConnection = new AtomicInteger(new SecureRandom().nextInt());
    private volatile Thread steamThread;
    private volatile boolean running;
    private volatile long localSteamId;
    // Used on the Steam thread only.
    SteamNetworking networking;
    SteamFriends friends;
    SteamMatchmaking matchmaking;
    private ByteBuffer sendBuffer = ByteBuffer.allocateDirect(64 * 1024);

    /** The unsigned decimal SteamID64 of this user, "" while Steam is not running. */
    public String steamId() {
        long id = localSteamId;
        return id == 0 ? "" : Long.toUnsignedString(id);
    }

    long localSteamId() {
        return localSteamId;
    }

    /** Starts Steam once, on the daemon "e4steam-steam" thread; later calls do nothing. */
    public void startAtGameLaunchAsync() {
        if (!launched.compareAndSet(false, true)) return;
        Thread thread = new Thread(this::runSteam, "e4steam-steam");
        thread.setDaemon(true);
        steamThread = thread;
        thread.start();
    }

    /** Waits for Steam to start; false when it did not or was never launched. */
    private boolean awaitSteam() {
        if (!launched.get()) return false;
        try {
            return ready.get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException unavailable) {
            return false;
        }
    }

    /** Runs the task on the Steam thread (at once when called there); dropped when Steam did not start. */
    void onSteamThread(Runnable task) {
        if (Thread.currentThread() == steamThread) {
            task.run();
        } else if (!ready.isDone() || running) {
            tasks.add(task);
        }
    }

    /** Reliable send, in order with this thread's earlier sends; false when Steam is down. */
    boolean sendP2P(long peer, int channel, byte[] data) {
        if (!running) return false;
        if (Thread.currentThread() == steamThread) return send(peer, channel, data);
        tasks.add(() -> send(peer, channel, data));
        return true;
    }

    private boolean send(long peer, int channel, byte[] data) {
        if (sendBuffer.capacity() < data.length) sendBuffer = ByteBuffer.allocateDirect(data.length);
        sendBuffer.clear();
        sendBuffer.put(data).flip();
        try {
            return networking.sendP2PPacket(SteamID.createFromNativeHandle(peer), sendBuffer,
                    SteamNetworking.P2PSend.Reliable, channel);
        } catch (SteamException failure) {
            LOGGER.warn("Steam P2P send failed", failure);
            return false;
        }
    }

    private void runSteam() {
        try {
            SteamAPI.loadLibraries();
            if (!SteamAPI.init()) {
                LOGGER.warn("Steam is not available; hosting and joining over Steam are off");
                ready.complete(false);
                return;
            }
        } catch (SteamException | LinkageError unavailable) {
            LOGGER.warn("Steam could not be loaded; hosting and joining over Steam are off", unavailable);
            ready.complete(false);
            return;
        }
        networking = new SteamNetworking(new SteamNetworkingCallback() {
            @Override public void onP2PSessionConnectFail(SteamID remote, SteamNetworking.P2PSessionError error) {
                unreachable(SteamNativeHandle.getNativeHandle(remote));
            }

            @Override public void onP2PSessionRequest(SteamID remote) {
                networking.acceptP2PSessionWithUser(remote);
            }
        });
        SteamUser user = new SteamUser(new SteamUserCallback() {
            @Override public void onAuthSessionTicket(SteamAuthTicket ticket, SteamResult result) {
            }

            @Override public void onValidateAuthTicket(SteamID steamID, SteamAuth.AuthSessionResponse response,
                    SteamID owner) {
            }

            @Override public void onMicroTxnAuthorization(int appID, long orderID, boolean authorized) {
            }

            @Override public void onEncryptedAppTicket(SteamResult result) {
            }
        });
        friends = new SteamFriends(new SteamFriendsCallback() {
            @Override public void onSetPersonaNameResponse(boolean success, boolean localSuccess, SteamResult result) {
            }

            @Override public void onPersonaStateChange(SteamID steamID, SteamFriends.PersonaChange change) {
            }

            @Override public void onGameOverlayActivated(boolean active) {
            }

            @Override public void onGameLobbyJoinRequested(SteamID lobby, SteamID steamIDFriend) {
            }

            @Override public void onAvatarImageLoaded(SteamID steamID, int image, int width, int height) {
            }

            @Override public void onFriendRichPresenceUpdate(SteamID steamIDFriend, int appID) {
            }

            @Override public void onGameRichPresenceJoinRequested(SteamID steamIDFriend, String connect) {
            }

            @Override public void onGameServerChangeRequested(String server, String password) {
            }
        });
        matchmaking = new SteamMatchmaking(new SteamMatchmakingCallback() {
            @Override public void onFavoritesListChanged(int ip, int queryPort, int connPort, int appID, int flags,
                    boolean add, int accountID) {
            }

            @Override public void onLobbyInvite(SteamID steamIDUser, SteamID steamIDLobby, long gameID) {
            }

            @Override public void onLobbyEnter(SteamID steamIDLobby, int chatPermissions, boolean blocked,
                    SteamMatchmaking.ChatRoomEnterResponse response) {
            }

            @Override public void onLobbyDataUpdate(SteamID steamIDLobby, SteamID steamIDMember, boolean success) {
            }

            @Override public void onLobbyChatUpdate(SteamID steamIDLobby, SteamID steamIDUserChanged,
                    SteamID steamIDMakingChange, SteamMatchmaking.ChatMemberStateChange stateChange) {
            }

            @Override public void onLobbyChatMessage(SteamID steamIDLobby, SteamID steamIDUser,
                    SteamMatchmaking.ChatEntryType entryType, int chatID) {
            }

            @Override public void onLobbyGameCreated(SteamID steamIDLobby, SteamID steamIDGameServer, int ip, short port) {
            }

            @Override public void onLobbyMatchList(int lobbiesMatching) {
            }

            @Override public void onLobbyKicked(SteamID steamIDLobby, SteamID steamIDAdmin, boolean kickedDueToDisconnect) {
            }

            @Override public void onLobbyCreated(SteamResult result, SteamID steamIDLobby) {
                SteamSession.lobbyCreated(result, steamIDLobby);
            }

            @Override public void onFavoritesListAccountsUpdated(SteamResult result) {
            }
        });
        localSteamId = SteamNativeHandle.getNativeHandle(user.getSteamID());
        running = true;
        ready.complete(true);
        ByteBuffer packet = ByteBuffer.allocateDirect(64 * 1024);
        int[] size = new int[1];
        SteamID sender = new SteamID();
        while (true) {
            try {
                for (Runnable task = tasks.poll(5, TimeUnit.MILLISECONDS); task != null; task = tasks.poll()) {
                    task.run();
                }
                SteamAPI.runCallbacks();
                for (int channel = STREAM_CHANNEL; channel <= NAMED_CHANNEL; channel++) {
                    while (networking.isP2PPacketAvailable(channel, size)) {
                        if (packet.capacity() < size[0]) packet = ByteBuffer.allocateDirect(size[0]);
                        packet.clear();
                        int length = networking.readP2PPacket(sender, packet, channel);
                        if (length <= 0) break;
                        byte[] data = new byte[length];
                        packet.get(0, data);
                        receive(SteamNativeHandle.getNativeHandle(sender), channel, data);
                    }
                }
                SteamSession.tick();
                tickDirectories(System.currentTimeMillis());
            } catch (InterruptedException stopped) {
                return;
            } catch (SteamException | RuntimeException failure) {
                LOGGER.warn("Steam thread task failed", failure);
            }
        }
    }

    private void receive(long peer, int channel, byte[] data) {
        try {
            switch (channel) {
                case STREAM_CHANNEL -> receiveStream(peer, data);
                case VOICE_CHANNEL -> receiveVoice(peer, data);
                case TRANSFER_CHANNEL -> receiveWorldTransfer(peer, data);
                default -> receiveNamed(peer, data);
            }
        } catch (RuntimeException failure) {
            LOGGER.warn("Steam packet on channel {} from {} failed", channel, Long.toUnsignedString(peer), failure);
        }
    }

    private void receiveStream(long peer, byte[] frame) {
        if (frame.length < 5) return;
        int connection = SteamConnectionBridge.frameConnection(frame);
        byte[] payload = SteamConnectionBridge.framePayload(frame);
        SteamConnectionBridge bridge = bridges.get(new BridgeKey(peer, connection));
        switch (SteamConnectionBridge.frameType(frame)) {
            case SteamConnectionBridge.HELLO -> {
                String refusal = SteamSession.refusal(peer);
                send(peer, STREAM_CHANNEL, refusal == null
                        ? SteamConnectionBridge.frame(SteamConnectionBridge.WELCOME, 0, new byte[0])
                        : SteamConnectionBridge.frame(SteamConnectionBridge.REFUSE, 0,
                                refusal.getBytes(StandardCharsets.UTF_8)));
            }
            case SteamConnectionBridge.WELCOME -> answered(peer, null);
            case SteamConnectionBridge.REFUSE -> answered(peer, new String(payload, StandardCharsets.UTF_8));
            case SteamConnectionBridge.OPEN -> accept(peer, connection, payload.length == 1 && payload[0] == 1);
            case SteamConnectionBridge.DATA -> {
                if (bridge != null) bridge.receive(payload);
                else send(peer, STREAM_CHANNEL, SteamConnectionBridge.frame(SteamConnectionBridge.RESET, connection, new byte[0]));
            }
            case SteamConnectionBridge.FIN -> {
                if (bridge != null) bridge.receiveFin();
            }
            case SteamConnectionBridge.RESET -> {
                if (bridge != null) bridge.receiveReset();
            }
            default -> {
            }
        }
    }

    /**
     * A peer opens a stream to the world this process hosts: bridged to the world's LAN port when
     * the session admits the peer, reset otherwise. The peer's OPEN says whether it
     * signs in with a Minecraft session; only then does its login run Minecraft's session check.
     */
    private void accept(long peer, int connection, boolean usesMinecraftSession) {
        SteamSession session = SteamSession.admitting(peer);
        byte[] reset = SteamConnectionBridge.frame(SteamConnectionBridge.RESET, connection, new byte[0]);
        if (session == null) {
            send(peer, STREAM_CHANNEL, reset);
            return;
        }
        Socket socket = SteamConnectionBridge.connectServer(peer, session.port(), usesMinecraftSession);
        if (socket == null) {
            send(peer, STREAM_CHANNEL, reset);
            return;
        }
        SteamConnectionBridge bridge = new SteamConnectionBridge(this, peer, connection, socket);
        bridges.put(new BridgeKey(peer, connection), bridge);
        bridge.start();
    }

    private void answered(long host, String refusal) {
        CompletableFuture<String> answer = hostAnswers.remove(host);
        if (answer != null) answer.complete(refusal);
    }

    /** Steam gave up on a peer: a pending question fails, and its streams end. */
    private void unreachable(long peer) {
        answered(peer, "Steam could not reach " + Long.toUnsignedString(peer));
        for (SteamConnectionBridge bridge : bridges.values()) {
            if (bridge.peer() == peer) bridge.receiveReset();
        }
        worldTransferUnreachable(peer);
    }

    /**
     * Asks a user whether it hosts a world that admits this player. Throws with the reason when it
     * does not, or when it does not answer in time (no e4steam host behind that Steam ID).
     */
    void requireHost(long host) throws IOException {
        if (!awaitSteam()) throw new IOException("Steam is not running");
        CompletableFuture<String> answer = hostAnswers.computeIfAbsent(host, key -> new CompletableFuture<>());
        onSteamThread(() -> {
            if (!send(host, STREAM_CHANNEL, SteamConnectionBridge.frame(SteamConnectionBridge.HELLO, 0, new byte[0])))
                answered(host, "Steam could not reach " + Long.toUnsignedString(host));
        });
        String refusal;
        try {
            refusal = answer.get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException silent) {
            hostAnswers.remove(host, answer);
            throw new IOException(Long.toUnsignedString(host) + " is not hosting a world over Steam");
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the Steam host", stopped);
        } catch (ExecutionException impossible) {
            throw new IOException(impossible.getCause());
        }
        if (refusal != null) throw new IOException(refusal);
    }

    /**
     * A 127.0.0.1 ephemeral port; each TCP connection accepted there becomes one stream bridged to
     * the remote Steam ID (a user hosting a world, or a dedicated game server).
     */
    InetSocketAddress openBridge(long remoteSteamId) throws IOException {
        if (!awaitSteam()) throw new IOException("Steam is not running");
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // An offline (legacy) account has no Minecraft session for the host to check.
        byte[] session = {(byte) (Minecraft.getInstance().getUser().getType() == User.Type.LEGACY ? 0 : 1)};
        clientListeners.add(listener);
        Thread accepting = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    int connection = nextConnection.getAndIncrement();
                    SteamConnectionBridge bridge = new SteamConnectionBridge(this, remoteSteamId, connection, socket);
                    bridges.put(new BridgeKey(remoteSteamId, connection), bridge);
                    clientBridges.add(bridge);
                    sendP2P(remoteSteamId, STREAM_CHANNEL, SteamConnectionBridge.frame(SteamConnectionBridge.OPEN, connection, session));
                    bridge.start();
                }
            } catch (IOException closed) {
                clientListeners.remove(listener);
            }
        }, "e4steam-bridge-accept");
        accepting.setDaemon(true);
        accepting.start();
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), listener.getLocalPort());
    }

    /** Closes every bridge this process opened towards a host, and their local ports. */
    public void closeClientBridges() {
        for (ServerSocket listener : clientListeners) {
            try {
                listener.close();
            } catch (IOException ignored) {
            }
        }
        for (SteamConnectionBridge bridge : clientBridges) bridge.reset();
    }

    @Override public boolean sendData(SteamConnectionBridge connection, byte[] data) {
        return sendP2P(connection.peer(), STREAM_CHANNEL,
                SteamConnectionBridge.frame(SteamConnectionBridge.DATA, connection.connection(), data));
    }

    @Override public boolean sendFin(SteamConnectionBridge connection) {
        return sendP2P(connection.peer(), STREAM_CHANNEL,
                SteamConnectionBridge.frame(SteamConnectionBridge.FIN, connection.connection(), new byte[0]));
    }

    @Override public boolean sendReset(SteamConnectionBridge connection) {
        return sendP2P(connection.peer(), STREAM_CHANNEL,
                SteamConnectionBridge.frame(SteamConnectionBridge.RESET, connection.connection(), new byte[0]));
    }

    @Override public void unregister(SteamConnectionBridge connection) {
        bridges.remove(new BridgeKey(connection.peer(), connection.connection()), connection);
        clientBridges.remove(connection);
        SteamMinecraftAuthentication.unregister(connection.localAddress());
    }

    // Voice datagrams (channel 1).

    /** Host side: one relay per bridged Steam peer to the voice server on this machine. */
    private final Map<Long, SteamUdpBridge> voiceRelays = new ConcurrentHashMap<>();
    /** Client side: the relay to the host this client joined over Steam; guarded by voiceRelays. */
    private SteamUdpBridge voiceProxy;

    @Override public void sendDatagram(SteamUdpBridge bridge, byte[] payload) {
        if (!bridge.closed()) sendP2P(bridge.peer, VOICE_CHANNEL, payload);
    }

    /** A peer's voice relay, on either side, ends with its last stream. */
    @Override public void closeUdpBridge(SteamConnectionBridge connection) {
        long peer = connection.peer();
        for (SteamConnectionBridge other : bridges.values()) {
            if (other != connection && other.peer() == peer) return;
        }
        SteamUdpBridge relay = voiceRelays.remove(peer);
        if (relay != null) relay.close();
        synchronized (voiceRelays) {
            if (voiceProxy != null && voiceProxy.peer == peer) {
                voiceProxy.close();
                voiceProxy = null;
            }
        }
    }

    /**
     * Steam thread: a host's reply goes to this client's proxy; a datagram from a peer bridged
     * into the hosted world goes to the voice server here, when one has bound its port.
     */
    void receiveVoice(long peer, byte[] data) {
        SteamUdpBridge proxy;
        synchronized (voiceRelays) {
            proxy = voiceProxy;
        }
        if (proxy != null && proxy.peer == peer) {
            proxy.deliver(data);
            return;
        }
        int port = SimpleVoicechatPort.bound();
        if (port != 0 && hostsPeer(peer)) SteamUdpBridge.relay(voiceRelays, this, peer, port, data);
    }

    /**
     * While this client is joined over Steam to one host, a 127.0.0.1 UDP port relayed to that
     * host's voice server; null otherwise. The voice client asks for its server's address only
     * after the host's voice server announced itself over the game connection, and the host drops
     * datagrams while no voice server runs there.
     */
    public InetSocketAddress simpleVoicechatProxy() {
        long[] hosts = worldTransferConnectedPeers(false);
        long host = hosts.length == 1 ? hosts[0] : 0;
        synchronized (voiceRelays) {
            if (voiceProxy != null && (voiceProxy.peer != host || voiceProxy.closed())) {
                voiceProxy.close();
                voiceProxy = null;
            }
            if (voiceProxy == null && host != 0) {
                try {
                    voiceProxy = SteamUdpBridge.client(this, host);
                } catch (IOException unavailable) {
                    return null;
                }
            }
            return voiceProxy == null ? null : voiceProxy.address();
        }
    }

    private boolean hostsPeer(long peer) {
        for (long bridged : worldTransferConnectedPeers(true)) {
            if (bridged == peer) return true;
        }
        return false;
    }

    // World transfer (channel 2).

    /*
     * Channel 2 frames: a kind byte and a sequence number, then for a packet the engine's bytes.
     * The receiver answers every packet: delivered when its listener took it, refused when no
     * listener accepts the sender.
     */
    private static final byte TRANSFER_PACKET = 0;
    private static final byte TRANSFER_DELIVERED = 1;
    private static final byte TRANSFER_REFUSED = 2;

    private record PendingTransfer(long peer, CompletableFuture<Boolean> result) {
    }

    private final AtomicLong transferSequence = new AtomicLong();
    private final Map<Long, PendingTransfer> pendingTransfers = new ConcurrentHashMap<>();
    private volatile SteamWorldTransferListener transferListener;

    /**
     * hosting: the Steam peers whose streams are bridged into the world this process hosts.
     * Otherwise: the hosts this process's own bridges lead to, one while joined to a world.
     */
    public long[] worldTransferConnectedPeers(boolean hosting) {
        Set<Long> peers = new LinkedHashSet<>();
        for (SteamConnectionBridge bridge : hosting ? bridges.values() : clientBridges) {
            if (!hosting || !clientBridges.contains(bridge)) peers.add(bridge.peer());
        }
        return peers.stream().mapToLong(Long::longValue).toArray();
    }

    /**
     * Completes true once the peer's listener took the packet, false when it refused it (the engine
     * sends it again), and exceptionally when Steam cannot send.
     */
    public CompletionStage<Boolean> sendWorldTransfer(long peer, byte[] packet) {
        long sequence = transferSequence.incrementAndGet();
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        pendingTransfers.put(sequence, new PendingTransfer(peer, result));
        result.whenComplete((sent, failure) -> pendingTransfers.remove(sequence));
        byte[] frame = ByteBuffer.allocate(9 + packet.length).put(TRANSFER_PACKET).putLong(sequence).put(packet).array();
        if (!sendP2P(peer, TRANSFER_CHANNEL, frame)) result.completeExceptionally(new IOException("STEAM_UNAVAILABLE"));
        return result;
    }

    /** The engine is done with the peer: its unconfirmed packets count as not delivered. */
    public void releaseWorldTransferPeer(long peer) {
        for (PendingTransfer pending : pendingTransfers.values()) {
            if (pending.peer == peer) pending.result.complete(false);
        }
    }

    public void worldTransferListener(SteamWorldTransferListener listener) {
        transferListener = listener;
    }

    /** The Steam friends with their persona names, read on the Steam thread. */
    public CompletableFuture<Map<Long, String>> worldTransferFriends() {
        CompletableFuture<Map<Long, String>> result = new CompletableFuture<>();
        onSteamThread(() -> {
            Map<Long, String> names = new LinkedHashMap<>();
            int count = friends.getFriendCount(SteamFriends.FriendFlags.Immediate);
            for (int i = 0; i < count; i++) {
                SteamID friend = friends.getFriendByIndex(i, SteamFriends.FriendFlags.Immediate);
                names.put(SteamNativeHandle.getNativeHandle(friend), friends.getFriendPersonaName(friend));
            }
            result.complete(names);
        });
        // A Steam that never starts drops the task, so the caller is not left waiting.
        return result.orTimeout(WAIT_SECONDS, TimeUnit.SECONDS);
    }

    /** Steam thread. */
    void receiveWorldTransfer(long peer, byte[] data) {
        if (data.length < 9) return;
        ByteBuffer frame = ByteBuffer.wrap(data);
        byte kind = frame.get();
        long sequence = frame.getLong();
        if (kind == TRANSFER_PACKET) {
            SteamWorldTransferListener listener = transferListener;
            boolean delivered = listener != null && listener.accepts(peer);
            if (delivered) listener.packet(peer, Arrays.copyOfRange(data, 9, data.length));
            sendP2P(peer, TRANSFER_CHANNEL, ByteBuffer.allocate(9)
                    .put(delivered ? TRANSFER_DELIVERED : TRANSFER_REFUSED).putLong(sequence).array());
            return;
        }
        PendingTransfer pending = pendingTransfers.get(sequence);
        if (pending != null && pending.peer == peer) pending.result.complete(kind == TRANSFER_DELIVERED);
    }

    /**
     * Steam gave up on the peer: its unconfirmed packets fail and the listener learns it is gone.
     */
    void worldTransferUnreachable(long peer) {
        for (PendingTransfer pending : pendingTransfers.values()) {
            if (pending.peer == peer) pending.result.completeExceptionally(new IOException("STEAM_DISCONNECTED"));
        }
        SteamWorldTransferListener listener = transferListener;
        if (listener != null) listener.disconnected(peer);
    }

    // Named worlds and named dedicated servers (channel 3).

    static final byte NAMED_CHALLENGE = 1;
    static final byte NAMED_PROOF = 2;
    /** A named server that has not proven its name within this time is not joined. */
    private static final long NAMED_PROOF_MILLIS = 15_000L;

    private record NameChallenge(long server, CompletableFuture<byte[]> proof) {
    }

    // The three directories are created and used on the Steam thread only.
    SteamNamedWorldDirectory namedWorlds;
    private SteamDedicatedNameDirectory namedServers;
    private SteamAnonymousServerDirectory publicServers;
    /** Name challenges waiting for their proof, by their nonce. */
    private final Map<ByteBuffer, NameChallenge> nameChallenges = new ConcurrentHashMap<>();

    /**
     * Finds who holds the name among named worlds and named dedicated servers, and opens a bridge
     * to that one only. A dedicated server must first prove the name with the key pinned for it,
     * or with the key it is first seen with. Waits only while stillWaiting holds.
     */
    public InetSocketAddress openNamedWorld(String name, BooleanSupplier stillWaiting) throws IOException {
        if (!awaitSteam()) throw new IOException("Steam не запущен.");
        String wanted = SteamNamedAddress.normalize(name);
        CompletableFuture<List<SteamNamedAddress.Target>> worlds = new CompletableFuture<>();
        CompletableFuture<List<SteamDedicatedNameProtocol.Target>> servers = new CompletableFuture<>();
        onSteamThread(() -> {
            try {
                if (namedWorlds == null) namedWorlds = new SteamNamedWorldDirectory(this);
                if (namedServers == null) namedServers = new SteamDedicatedNameDirectory();
                forward(namedWorlds.search(wanted), worlds);
                forward(namedServers.search(wanted), servers);
            } catch (IOException | RuntimeException failure) {
                worlds.completeExceptionally(failure);
                servers.completeExceptionally(failure);
            }
        });
        List<SteamNamedAddress.Target> foundWorlds = await(worlds, stillWaiting, Long.MAX_VALUE);
        List<SteamDedicatedNameProtocol.Target> foundServers = await(servers, stillWaiting, Long.MAX_VALUE);

        String minecraft = MinecraftVersion.current();
        String pin = SteamDedicatedNameIdentity.pinned(wanted);
        SteamDedicatedNameProtocol.Target server = SteamDedicatedNameDirectory.choose(foundServers, pin, minecraft);
        long worldOwners = foundWorlds.stream().map(SteamNamedAddress.Target::identity).distinct().count();
        if (worldOwners + (server == null ? 0 : 1) > 1) {
            throw new IOException("Этим именем пользуются несколько владельцев. Выберите другое имя.");
        }
        if (server == null && worldOwners == 0) {
            // A pinned name now held only by other keys is not the server this player knew.
            if (pin != null && !foundServers.isEmpty()) {
                throw new IOException("Ключ сервера " + wanted + ".steam изменился: это другой сервер.");
            }
            throw new IOException("Адрес " + wanted + ".steam не найден.");
        }
        if (server == null) {
            SteamNamedAddress.Target world = foundWorlds.get(0);
            if (!minecraft.equals(world.minecraft())) {
                throw new IOException("Для мира нужен Minecraft " + world.minecraft());
            }
            return SteamClientBridge.open(new SteamAddress(world.identity().owner()));
        }

        long steamId = server.endpoint.steamId();
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        NameChallenge challenge = new NameChallenge(steamId, new CompletableFuture<>());
        nameChallenges.put(ByteBuffer.wrap(nonce), challenge);
        try {
            sendP2P(steamId, NAMED_CHANNEL, ByteBuffer.allocate(33).put(NAMED_CHALLENGE).put(nonce).array());
            SteamDedicatedNameProtocol.verify(server, nonce,
                    await(challenge.proof(), stillWaiting, System.currentTimeMillis() + NAMED_PROOF_MILLIS));
        } catch (GeneralSecurityException unproven) {
            throw new IOException("Сервер не подтвердил имя " + wanted + ".steam.", unproven);
        } finally {
            nameChallenges.remove(ByteBuffer.wrap(nonce));
        }
        SteamDedicatedNameIdentity.remember(server);
        return openBridge(steamId);
    }

    /** A proof repeats the challenge's nonce, and counts only from the server that was asked. */
    void receiveNamed(long peer, byte[] data) {
        if (data.length <= 33 || data[0] != NAMED_PROOF) return;
        NameChallenge challenge = nameChallenges.get(ByteBuffer.wrap(Arrays.copyOfRange(data, 1, 33)));
        if (challenge != null && challenge.server() == peer) {
            challenge.proof().complete(Arrays.copyOfRange(data, 33, data.length));
        }
    }

    /** Lists public dedicated servers; the search runs on the Steam thread. */
    public CompletableFuture<List<PublicDirectoryService.DedicatedListing>>
            listPublicDedicatedServers(int limit) {
        CompletableFuture<List<PublicDirectoryService.DedicatedListing>> listings =
                new CompletableFuture<>();
        if (!awaitSteam()) {
            listings.completeExceptionally(new IOException("Steam is not running"));
            return listings;
        }
        onSteamThread(() -> {
            if (publicServers == null) publicServers = new SteamAnonymousServerDirectory();
            forward(publicServers.search(limit), listings);
        });
        return listings;
    }

    /** Called by the Steam thread on every pass; ticks the named and public directories. */
    void tickDirectories(long now) {
        if (namedWorlds != null) namedWorlds.tick(now);
        if (namedServers != null) namedServers.tick(now);
        if (publicServers != null) publicServers.tick(now);
    }

    private static <T> void forward(CompletableFuture<T> source, CompletableFuture<T> target) {
        source.whenComplete((value, failure) -> {
            if (failure != null) target.completeExceptionally(failure);
            else target.complete(value);
        });
    }

    /** Waits for the result until the deadline or until the caller stops waiting; failures keep their message. */
    private static <T> T await(CompletableFuture<T> result, BooleanSupplier stillWaiting, long deadline)
            throws IOException {
        while (true) {
            if (!stillWaiting.getAsBoolean()) throw new IOException("Подключение отменено.");
            if (System.currentTimeMillis() >= deadline) throw new IOException("Сервер не ответил на проверку имени.");
            try {
                return result.get(50, TimeUnit.MILLISECONDS);
            } catch (TimeoutException waiting) {
                // Checks the caller and the deadline again.
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("Подключение прервано.");
            } catch (ExecutionException failed) {
                if (failed.getCause() instanceof IOException) throw (IOException) failed.getCause();
                throw new IOException("Steam не выполнил поиск адреса.", failed.getCause());
            }
        }
    }
}
