// Stands in for Steam (steamworks4j backed by a loopback relay): one process side's link to the relay.
package stub.steam;

import com.codedisaster.steamworks.SteamGameServerCallback;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamMatchmaking;
import com.codedisaster.steamworks.SteamMatchmakingCallback;
import com.codedisaster.steamworks.SteamNetworking;
import com.codedisaster.steamworks.SteamNetworkingCallback;
import com.codedisaster.steamworks.SteamResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The client library's half of Steam for one side of a process: the user (SteamAPI) or the
 * game server (SteamGameServerAPI). Requests are answered by the relay at once; what Steam
 * reports later is queued here and delivered only by runCallbacks on the calling thread.
 * Incoming P2P packets are kept per channel as Steam keeps them.
 */
public final class RelayConnection {
    private static final Map<Long, Object[]> REGISTERED = new LinkedHashMap<>();
    private static long handles;
    private static volatile RelayConnection user;
    private static volatile RelayConnection server;

    private final boolean isServer;
    public volatile long steamId;
    public volatile boolean loggedOn;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final AtomicInteger requests = new AtomicInteger();
    private final Map<Integer, CompletableFuture<SteamRelay.Frame>> pending = new ConcurrentHashMap<>();
    private final Queue<Runnable> callbacks = new ConcurrentLinkedQueue<>();
    // P2P state, guarded by this.
    private final Set<Long> accepted = new HashSet<>();
    private final Map<Long, List<Packet>> waiting = new HashMap<>();
    private final Map<Integer, ArrayDeque<Packet>> inbox = new HashMap<>();
    private volatile boolean closed;

    private RelayConnection(boolean isServer, Socket socket) throws IOException {
        this.isServer = isServer;
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** A callback object of one side, known by the handle kept in SteamInterface.callback. */
    public static synchronized long register(boolean isServer, Object callback) {
        REGISTERED.put(++handles, new Object[] {isServer, callback});
        return handles;
    }

    public static synchronized void unregister(long handle) {
        REGISTERED.remove(handle);
    }

    public static synchronized Object registered(long handle) {
        Object[] entry = REGISTERED.get(handle);
        return entry == null ? null : entry[1];
    }

    public static synchronized <T> List<T> registered(boolean isServer, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object[] entry : REGISTERED.values()) {
            if ((boolean) entry[0] == isServer && type.isInstance(entry[1])) found.add(type.cast(entry[1]));
        }
        return found;
    }

    /** The side's open connection, or null while Steam is not running. */
    public static RelayConnection get(boolean isServer) {
        RelayConnection connection = isServer ? server : user;
        return connection == null || connection.closed ? null : connection;
    }

    /**
     * Connects this side to the relay named by steam.relay (host:port) and introduces it; the
     * user side with steam.id, steam.persona and steam.friends. Like Steam, the app id comes from
     * the SteamAppId environment variable, 480 without it. Returns false when no relay is
     * configured or it cannot be reached.
     */
    public static synchronized boolean connect(boolean isServer) {
        String app = System.getenv("SteamAppId");
        int appId = app == null || app.isBlank() ? 480 : Integer.parseInt(app.trim());
        shutdown(isServer);
        String relay = System.getProperty("steam.relay", "");
        int colon = relay.lastIndexOf(':');
        if (colon < 0) return false;
        RelayConnection connection;
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(relay.substring(0, colon),
                    Integer.parseInt(relay.substring(colon + 1))), 5000);
            socket.setTcpNoDelay(true);
            connection = new RelayConnection(isServer, socket);
        } catch (IOException | RuntimeException unreachable) {
            return false;
        }
        Thread reader = new Thread(connection::read, isServer ? "steam-gameserver-relay" : "steam-relay-client");
        reader.setDaemon(true);
        reader.start();
        SteamRelay.Frame hello = connection.call("hello", isServer ? "server" : "user",
                System.getProperty("steam.id", ""), appId, System.getProperty("steam.persona", ""),
                System.getProperty("steam.friends", ""));
        if (hello == null) {
            connection.close();
            return false;
        }
        if (!isServer) connection.steamId = hello.number(1);
        if (isServer) server = connection;
        else user = connection;
        return true;
    }

    public static synchronized void shutdown(boolean isServer) {
        RelayConnection connection = isServer ? server : user;
        if (connection != null) connection.close();
        if (isServer) server = null;
        else user = null;
    }

    /** Runs what Steam queued for this side, on the calling thread. */
    public static void runCallbacks(boolean isServer) {
        RelayConnection connection = isServer ? server : user;
        if (connection == null) return;
        for (int count = connection.callbacks.size(); count > 0; count--) {
            Runnable callback = connection.callbacks.poll();
            if (callback == null) return;
            try {
                callback.run();
            } catch (RuntimeException failure) {
                failure.printStackTrace();
            }
        }
    }

    public void post(Runnable callback) {
        callbacks.add(callback);
    }

    /** A request answered by the relay; null when refused, unanswered or disconnected. */
    public SteamRelay.Frame call(String request, Object... arguments) {
        int id = requests.incrementAndGet();
        CompletableFuture<SteamRelay.Frame> reply = new CompletableFuture<>();
        pending.put(id, reply);
        try {
            if (closed) return null;
            write(id, request, arguments);
            // Blocks the calling thread until the relay answers, for up to 10 seconds. Steam's
            // asynchronous calls instead return at once and deliver their result through a later
            // callback.
            SteamRelay.Frame frame = reply.get(10, TimeUnit.SECONDS);
            return frame.text(0).equals("ok") ? frame : null;
        } catch (Exception failure) {
            return null;
        } finally {
            pending.remove(id);
        }
    }

    /** A message without reply; false when the relay is gone. */
    public boolean send(String request, Object... arguments) {
        try {
            write(0, request, arguments);
            return true;
        } catch (IOException failure) {
            close();
            return false;
        }
    }

    private void write(int id, String request, Object... arguments) throws IOException {
        Object[] fields = new Object[arguments.length + 1];
        fields[0] = request;
        System.arraycopy(arguments, 0, fields, 1, arguments.length);
        SteamRelay.Frame.write(out, id, fields);
    }

    private void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void read() {
        try {
            while (true) {
                SteamRelay.Frame frame = SteamRelay.Frame.read(in);
                if (frame.id != 0) {
                    CompletableFuture<SteamRelay.Frame> reply = pending.get(frame.id);
                    if (reply != null) reply.complete(frame);
                } else {
                    event(frame);
                }
            }
        } catch (IOException | RuntimeException gone) {
            boolean wasLoggedOn = loggedOn;
            loggedOn = false;
            closed = true;
            for (CompletableFuture<SteamRelay.Frame> reply : pending.values()) reply.cancel(false);
            if (isServer && wasLoggedOn) {
                post(() -> {
                    for (SteamGameServerCallback callback : registered(true, SteamGameServerCallback.class))
                        callback.onSteamServersDisconnected(SteamResult.NoConnection);
                });
            }
        }
    }

    private void event(SteamRelay.Frame frame) {
        switch (frame.text(0)) {
            case "p2p":
                receive(new Packet(frame.number(1), (int) frame.number(2), frame.fields[3]));
                break;
            case "p2pfail": {
                long peer = frame.number(1);
                SteamNetworking.P2PSessionError error = SteamNetworking.P2PSessionError.valueOf(frame.text(2));
                synchronized (this) {
                    accepted.remove(peer);
                }
                post(() -> {
                    for (SteamNetworkingCallback callback : registered(isServer, SteamNetworkingCallback.class))
                        callback.onP2PSessionConnectFail(SteamID.createFromNativeHandle(peer), error);
                });
                break;
            }
            default:
                break;
        }
    }

    /**
     * A packet from a peer without a session waits, and its first packet asks the receiver
     * through onP2PSessionRequest; packets from accepted peers are readable at once.
     */
    private void receive(Packet packet) {
        boolean request;
        synchronized (this) {
            if (accepted.contains(packet.from)) {
                inbox.computeIfAbsent(packet.channel, channel -> new ArrayDeque<>()).add(packet);
                return;
            }
            List<Packet> held = waiting.computeIfAbsent(packet.from, peer -> new ArrayList<>());
            request = held.isEmpty();
            held.add(packet);
        }
        if (request) {
            post(() -> {
                for (SteamNetworkingCallback callback : registered(isServer, SteamNetworkingCallback.class))
                    callback.onP2PSessionRequest(SteamID.createFromNativeHandle(packet.from));
            });
        }
    }

    /** Sending to a peer opens the session from this side, as accepting does. */
    public boolean sendPacket(long peer, int channel, byte[] data) {
        if (steamId == 0) return false;
        accept(peer);
        return send("p2p", peer, channel, data);
    }

    public synchronized void accept(long peer) {
        if (!accepted.add(peer)) return;
        List<Packet> held = waiting.remove(peer);
        if (held == null) return;
        for (Packet packet : held) inbox.computeIfAbsent(packet.channel, channel -> new ArrayDeque<>()).add(packet);
    }

    public synchronized Packet peek(int channel) {
        ArrayDeque<Packet> packets = inbox.get(channel);
        return packets == null ? null : packets.peek();
    }

    public synchronized Packet poll(int channel) {
        ArrayDeque<Packet> packets = inbox.get(channel);
        return packets == null ? null : packets.poll();
    }

    public static final class Packet {
        public final long from;
        public final int channel;
        public final byte[] data;

        Packet(long from, int channel, byte[] data) {
            this.from = from;
            this.channel = channel;
            this.data = data;
        }
    }
}
