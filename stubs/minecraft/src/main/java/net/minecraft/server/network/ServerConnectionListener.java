// Stand-in for Minecraft's ServerConnectionListener: the server's TCP port, status answers and logins.
package net.minecraft.server.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Packets from a client: "status", or "hello NAME UUID", "key CHALLENGE", then "disconnect REASON"
 * or EOF on leaving. Answers: "status MOTD\tPLAYERS\tMAX", "encrypt CHALLENGE", "success UUID NAME",
 * "voice PORT SECRET", "disconnect REASON".
 */
public class ServerConnectionListener {
    private static final AtomicInteger THREADS = new AtomicInteger();
    private final MinecraftServer server;
    private final List<ServerSocket> channels = new CopyOnWriteArrayList<>();
    private final List<ServerLoginPacketListenerImpl> logins = new CopyOnWriteArrayList<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    /** Listens on the address (null: loopback) and returns the bound port (port 0: any free one). */
    public int startTcpServerListener(InetAddress address, int port) throws IOException {
        // Minecraft's version returns nothing and, given null, binds every interface; this one
        // binds loopback and returns the bound port.
        ServerSocket socket = new ServerSocket();
        socket.bind(new InetSocketAddress(address == null ? InetAddress.getLoopbackAddress() : address, port));
        channels.add(socket);
        // One thread per listener and per connection, where Minecraft shares Netty event-loop
        // threads.
        Thread acceptor = new Thread(() -> accept(socket), "Server IO #" + THREADS.incrementAndGet());
        acceptor.setDaemon(true);
        acceptor.start();
        return socket.getLocalPort();
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Connection connection = new Connection(client);
                connections.add(connection);
                Thread reader = new Thread(() -> read(connection), "Server IO #" + THREADS.incrementAndGet());
                reader.setDaemon(true);
                reader.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void read(Connection connection) {
        ServerLoginPacketListenerImpl login = null;
        try {
            for (String packet = connection.receive(); packet != null; packet = connection.receive()) {
                String[] parts = packet.split(" ", 2);
                String payload = parts.length > 1 ? parts[1] : "";
                if (login == null && parts[0].equals("status")) {
                    connection.send("status " + server.getMotd() + "\t" + server.getPlayerCount() + "\t" + server.getMaxPlayers());
                } else if (login == null && parts[0].equals("hello")) {
                    String[] hello = payload.split(" ");
                    login = new ServerLoginPacketListenerImpl(server, connection);
                    logins.add(login);
                    login.handleHello(new ServerboundHelloPacket(hello[0], UUID.fromString(hello[1])));
                } else if (login != null && parts[0].equals("key")) {
                    login.handleKey(payload);
                } else if (parts[0].equals("disconnect")) {
                    break;
                } else {
                    connection.disconnect(Component.literal("Unexpected packet " + parts[0]));
                }
            }
        } catch (RuntimeException failure) {
            connection.disconnect(Component.literal(failure.getMessage() == null ? failure.toString() : failure.getMessage()));
        } finally {
            connection.disconnect(Component.translatable("disconnect.closed"));
            connections.remove(connection);
            ServerLoginPacketListenerImpl ended = login;
            if (ended != null) server.execute(() -> {
                ServerPlayer player = ended.acceptedPlayer();
                if (player != null && player.connection.connection == connection) server.getPlayerList().remove(player);
            });
        }
    }

    /** On the server thread: ticks each login still in progress. */
    public void tick() {
        // Minecraft's tick goes over every connection and ticks its listener; here only logins in
        // progress are ticked.
        for (ServerLoginPacketListenerImpl login : logins) {
            if (login.finished()) logins.remove(login);
            else login.tick();
        }
    }

    public void stop() {
        for (ServerSocket socket : channels) {
            try { socket.close(); }
            catch (IOException ignored) { /* already closed */ }
        }
        // Minecraft's stop only closes the listening channels and leaves the shutdown disconnect
        // to PlayerList.removeAll.
        for (Connection connection : connections) connection.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
    }
}
