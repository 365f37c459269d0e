// Stands in for Steam (steamworks4j backed by a loopback relay): the relay that the processes share.
package stub.steam;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Steam's back end for the processes on this machine: users with persona names and friends,
 * lobbies with data, owner and members, logged-on game servers with their tags, and P2P packets
 * between any two endpoints. Each process holds one TCP connection per side (user or game
 * server); closing it leaves its lobbies, logs its game server off and tells its P2P contacts.
 *
 * Frames: request id (0 for events), field count, then each field as length and bytes. The first field names the request or event; a reply starts with "ok" or
 * "error".
 */
public final class SteamRelay {
    private static final long FIRST_USER = 76561197960265728L;
    private static final long FIRST_SERVER = 0x0140000000000000L;
    private static final long FIRST_LOBBY = 0x0186000000000000L;

    private final ServerSocket listener;
    // Everything below is guarded by this.
    private final Map<Long, Peer> endpoints = new HashMap<>();
    private final Map<Long, Set<Long>> declaredFriends = new HashMap<>();
    private final Map<Long, String> personas = new HashMap<>();
    private final Map<Long, Lobby> lobbies = new LinkedHashMap<>();
    private final Set<Peer> peers = new HashSet<>();
    private long users;
    private long servers;
    private long lobbyCount;

    private SteamRelay(ServerSocket listener) {
        this.listener = listener;
    }

    public static SteamRelay start(int port) throws IOException {
        SteamRelay relay = new SteamRelay(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        Thread acceptor = new Thread(relay::accept, "steam-relay");
        acceptor.setDaemon(true);
        acceptor.start();
        return relay;
    }

    public int port() {
        return listener.getLocalPort();
    }

    public void close() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        List<Peer> open;
        synchronized (this) {
            open = new ArrayList<>(peers);
        }
        for (Peer peer : open) peer.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 0;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        SteamRelay relay = start(port);
        System.out.println("Steam relay listening on 127.0.0.1:" + relay.port());
        Thread.currentThread().join();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                socket.setTcpNoDelay(true);
                Peer peer = new Peer(socket);
                synchronized (this) {
                    peers.add(peer);
                }
                Thread reader = new Thread(() -> serve(peer), "steam-relay-peer");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Peer peer) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(peer.socket.getInputStream()));
            while (true) {
                Frame frame = Frame.read(in);
                if (frame.text(0).equals("p2p")) {
                    forward(peer, frame);
                    continue;
                }
                List<Object> reply = new ArrayList<>();
                List<Runnable> notices = new ArrayList<>();
                boolean ok;
                synchronized (this) {
                    ok = handle(peer, frame, reply, notices);
                }
                reply.add(0, ok ? "ok" : "error");
                if (frame.id != 0) peer.send(frame.id, reply.toArray());
                for (Runnable notice : notices) notice.run();
            }
        } catch (IOException | RuntimeException closed) {
            List<Runnable> notices = new ArrayList<>();
            synchronized (this) {
                leave(peer, notices);
                peers.remove(peer);
            }
            for (Runnable notice : notices) notice.run();
            peer.close();
        }
    }

    /** Runs under the lock; messages to other peers go into notices, sent after unlocking. */
    private boolean handle(Peer peer, Frame frame, List<Object> reply, List<Runnable> notices) {
        switch (frame.text(0)) {
            case "hello": {
                peer.server = frame.text(1).equals("server");
                peer.appId = (int) frame.number(3);
                if (peer.server) return true;
                long id = frame.text(2).isEmpty() ? FIRST_USER + ++users : frame.number(2);
                replace(id, notices);
                peer.steamId = id;
                endpoints.put(id, peer);
                String persona = frame.text(4).isEmpty() ? "User" + (id & 0xFFFFFFFFL) : frame.text(4);
                personas.put(id, persona);
                Set<Long> friends = new LinkedHashSet<>();
                for (String friend : frame.text(5).split(",")) {
                    if (!friend.isBlank()) friends.add(Long.parseUnsignedLong(friend.trim()));
                }
                declaredFriends.put(id, friends);
                reply.add(id);
                return true;
            }
            case "friends": {
                Set<Long> friends = new LinkedHashSet<>(declaredFriends.getOrDefault(peer.steamId, Set.of()));
                for (Map.Entry<Long, Set<Long>> entry : declaredFriends.entrySet()) {
                    if (entry.getValue().contains(peer.steamId)) friends.add(entry.getKey());
                }
                friends.remove(peer.steamId);
                reply.addAll(friends);
                return true;
            }
            case "persona":
                reply.add(personas.getOrDefault(frame.number(1), "[unknown]"));
                return true;
            case "lobby.create": {
                int type = (int) frame.number(1);
                int capacity = (int) frame.number(2);
                if (peer.server || capacity < 1 || capacity > 250) return false;
                Lobby lobby = new Lobby(FIRST_LOBBY + ++lobbyCount, type, capacity);
                lobby.members.add(peer.steamId);
                lobbies.put(lobby.id, lobby);
                peer.lobbies.add(lobby.id);
                reply.add(lobby.id);
                return true;
            }
            case "lobby.leave": {
                Lobby lobby = lobbies.get(frame.number(1));
                if (lobby != null) leaveLobby(peer, lobby);
                return true;
            }
            case "lobby.set":
            case "lobby.delete": {
                Lobby lobby = lobbies.get(frame.number(1));
                if (lobby == null || lobby.owner() != peer.steamId) return false;
                if (frame.text(0).equals("lobby.set")) lobby.data.put(frame.text(2), frame.text(3));
                else if (lobby.data.remove(frame.text(2)) == null) return false;
                return true;
            }
            case "lobby.get": {
                Lobby lobby = lobbies.get(frame.number(1));
                reply.add(lobby == null ? "" : lobby.data.getOrDefault(frame.text(2), ""));
                return true;
            }
            case "lobby.owner": {
                Lobby lobby = lobbies.get(frame.number(1));
                reply.add(lobby == null ? 0L : lobby.owner());
                return true;
            }
            case "lobby.list":
                return list(frame, reply);
            case "gs.set":
                peer.settings.put(frame.text(1), frame.text(2));
                return true;
            case "gs.logon": {
                if (!peer.server) return false;
                if (peer.steamId == 0) {
                    long id = frame.text(1).isEmpty() ? FIRST_SERVER + ++servers : frame.number(1);
                    replace(id, notices);
                    peer.steamId = id;
                }
                endpoints.put(peer.steamId, peer);
                peer.loggedOn = true;
                reply.add(peer.steamId);
                return true;
            }
            case "gs.logoff":
                if (peer.loggedOn) {
                    peer.loggedOn = false;
                    endpoints.remove(peer.steamId);
                    contactsLost(peer, notices);
                }
                return true;
            case "servers":
                return servers(frame, reply);
            default:
                return false;
        }
    }

    /** Logging on where this Steam ID is already online ends the older connection, as in Steam. */
    private void replace(long id, List<Runnable> notices) {
        Peer older = endpoints.get(id);
        if (older == null) return;
        leave(older, notices);
        older.steamId = 0;
        notices.add(older::close);
    }

    /** lobby.list count slots [key value comparison]... : public lobbies whose data equals each value. */
    private boolean list(Frame frame, List<Object> reply) {
        int count = (int) frame.number(1);
        int slots = (int) frame.number(2);
        for (Lobby lobby : lobbies.values()) {
            if (reply.size() >= count) break;
            if (lobby.type != 2) continue;
            if (lobby.capacity - lobby.members.size() < slots) continue;
            boolean matches = true;
            // The comparison field of each triple is skipped, so every filter is tested for plain
            // string equality. Steam's lobby string filters also honour the other comparisons,
            // such as not-equal or less-than.
            for (int i = 3; i + 2 < frame.fields.length && matches; i += 3)
                matches = lobby.data.getOrDefault(frame.text(i), "").equals(frame.text(i + 1));
            if (matches) reply.add(lobby.id);
        }
        return true;
    }

    /**
     * servers appId [key value]... : logged-on game servers of the app; "gamedir" matches the mod
     * dir exactly, "gametagsand" needs every listed tag among the server's comma-separated tags.
     * Each server is returned as its app id and tags.
     */
    private boolean servers(Frame frame, List<Object> reply) {
        int appId = (int) frame.number(1);
        for (Peer server : endpoints.values()) {
            if (!server.server || server.appId != appId) continue;
            String dir = server.settings.getOrDefault("moddir", "");
            String tags = server.settings.getOrDefault("tags", "");
            Set<String> present = new HashSet<>(Arrays.asList(tags.split(",")));
            boolean matches = true;
            for (int i = 2; i + 1 < frame.fields.length && matches; i += 2) {
                String value = frame.text(i + 1);
                switch (frame.text(i)) {
                    case "gamedir": matches = dir.equals(value); break;
                    case "gametagsand":
                        for (String tag : value.split(",")) matches &= present.contains(tag);
                        break;
                    // Any filter key other than the two above excludes every server in this stub,
                    // whereas Steam's server browser understands further keys.
                    default: matches = false;
                }
            }
            if (!matches) continue;
            reply.add(server.appId);
            reply.add(tags);
        }
        return true;
    }

    private void leaveLobby(Peer peer, Lobby lobby) {
        if (!lobby.members.remove(peer.steamId)) return;
        peer.lobbies.remove(lobby.id);
        // The first remaining member becomes the owner; an empty lobby is gone.
        if (lobby.members.isEmpty()) lobbies.remove(lobby.id);
    }

    private void leave(Peer peer, List<Runnable> notices) {
        for (long id : new ArrayList<>(peer.lobbies)) {
            Lobby lobby = lobbies.get(id);
            if (lobby != null) leaveLobby(peer, lobby);
        }
        if (peer.steamId != 0 && endpoints.get(peer.steamId) == peer) {
            endpoints.remove(peer.steamId);
            contactsLost(peer, notices);
        }
    }

    /** Everyone this endpoint exchanged packets with learns that its sessions failed. */
    private void contactsLost(Peer peer, List<Runnable> notices) {
        for (long contact : peer.contacts) {
            Peer target = endpoints.get(contact);
            if (target != null) notices.add(() -> target.send(0, "p2pfail", peer.steamId, "Timeout"));
        }
        peer.contacts.clear();
    }

    /** p2p to channel data: forwarded as p2p from channel data, or answered with p2pfail. */
    private void forward(Peer peer, Frame frame) {
        long to = frame.number(1);
        Peer target;
        synchronized (this) {
            target = peer.steamId == 0 ? null : endpoints.get(to);
            if (target != null) {
                peer.contacts.add(to);
                target.contacts.add(peer.steamId);
            }
        }
        if (target == null) peer.send(0, "p2pfail", to, "DestinationNotLoggedIn");
        else target.send(0, "p2p", peer.steamId, frame.number(2), frame.fields[3]);
    }

    private static final class Lobby {
        final long id;
        final int type;
        final int capacity;
        final Set<Long> members = new LinkedHashSet<>();
        final Map<String, String> data = new HashMap<>();

        Lobby(long id, int type, int capacity) {
            this.id = id;
            this.type = type;
            this.capacity = capacity;
        }

        long owner() {
            return members.isEmpty() ? 0 : members.iterator().next();
        }
    }

    private static final class Peer {
        final Socket socket;
        final DataOutputStream out;
        final Set<Long> lobbies = new LinkedHashSet<>();
        final Set<Long> contacts = new HashSet<>();
        final Map<String, String> settings = new HashMap<>();
        long steamId;
        int appId;
        boolean server;
        boolean loggedOn;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void send(int id, Object... fields) {
            try {
                Frame.write(out, id, fields);
            } catch (IOException closed) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** One frame: request id (0 for events) and its fields. */
    public static final class Frame {
        final int id;
        final byte[][] fields;

        private Frame(int id, byte[][] fields) {
            this.id = id;
            this.fields = fields;
        }

        public int size() {
            return fields.length;
        }

        public String text(int index) {
            return new String(fields[index], StandardCharsets.UTF_8);
        }

        public long number(int index) {
            return Long.parseUnsignedLong(text(index));
        }

        static Frame read(DataInputStream in) throws IOException {
            int id = in.readInt();
            byte[][] fields = new byte[in.readInt()][];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new byte[in.readInt()];
                in.readFully(fields[i]);
            }
            return new Frame(id, fields);
        }

        /** Longs are written unsigned, byte arrays as they are, anything else as its text. */
        static void write(DataOutputStream out, int id, Object... fields) throws IOException {
            byte[][] encoded = new byte[fields.length][];
            for (int i = 0; i < fields.length; i++) {
                Object field = fields[i];
                encoded[i] = field instanceof byte[] ? (byte[]) field
                        : (field instanceof Long ? Long.toUnsignedString((Long) field) : String.valueOf(field))
                                .getBytes(StandardCharsets.UTF_8);
            }
            synchronized (out) {
                out.writeInt(id);
                out.writeInt(encoded.length);
                for (byte[] field : encoded) {
                    out.writeInt(field.length);
                    out.write(field);
                }
                out.flush();
            }
        }
    }
}
