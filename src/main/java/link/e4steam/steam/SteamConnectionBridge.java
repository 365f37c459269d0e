package link.e4steam.steam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One TCP stream relayed over Steam, both ways. Each side's end of stream travels as a fin and
 * half-closes the other side; the bridge closes once both ends are done. An error on either side
 * travels as a reset and closes at once.
 *
 * Stream frames (channel 0): a type byte, the connection id (4 bytes, chosen by the side that
 * opened the stream), then the payload.
 */
final class SteamConnectionBridge {
    /** Opens a stream; payload: one byte, 1 when the peer signs in with a Minecraft session. */
    static final byte OPEN = 1;
    static final byte DATA = 2;
    static final byte FIN = 3;
    static final byte RESET = 4;
    /** Asks whether the remote side hosts a world that admits this peer; answered by WELCOME or REFUSE. */
    static final byte HELLO = 5;
    static final byte WELCOME = 6;
    /** Payload: the reason, UTF-8. */
    static final byte REFUSE = 7;

    private static final int CHUNK = 16 * 1024;
    /** Queued after the data when the remote side ended its stream. */
    private static final byte[] END = new byte[0];
    /** Wakes the writer when the bridge closes. */
    private static final byte[] STOP = new byte[0];

    private final SteamBridgeRuntime runtime;
    private final long peer;
    private final int connection;
    private final Socket socket;
    private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    private boolean localEnded;
    private boolean remoteEnded;
    private boolean closed;

    SteamConnectionBridge(SteamBridgeRuntime runtime, long peer, int connection, Socket socket) {
        this.runtime = runtime;
        this.peer = peer;
        this.connection = connection;
        this.socket = socket;
    }

    /**
     * The server side of a bridge: a socket to the Minecraft server on 127.0.0.1:port, bound and
     * registered with its peer before it connects, so the login never sees it unknown. Null when
     * the server refused it.
     */
    static Socket connectServer(long peer, int port, boolean usesMinecraftSession) {
        Socket socket = new Socket();
        try {
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            SteamMinecraftAuthentication.register(socket.getLocalSocketAddress(), peer, usesMinecraftSession);
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5_000);
            return socket;
        } catch (IOException refused) {
            if (socket.isBound()) SteamMinecraftAuthentication.unregister(socket.getLocalSocketAddress());
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    static byte[] frame(byte type, int connection, byte[] payload) {
        return ByteBuffer.allocate(5 + payload.length).put(type).putInt(connection).put(payload).array();
    }

    static byte frameType(byte[] frame) {
        return frame[0];
    }

    static int frameConnection(byte[] frame) {
        return ByteBuffer.wrap(frame, 1, 4).getInt();
    }

    static byte[] framePayload(byte[] frame) {
        return Arrays.copyOfRange(frame, 5, frame.length);
    }

    long peer() {
        return peer;
    }

    int connection() {
        return connection;
    }

    /** The bridge socket's own address: on a host, the remote address its Minecraft server sees. */
    SocketAddress localAddress() {
        return socket.getLocalSocketAddress();
    }

    void start() {
        Thread reader = new Thread(this::read, "e4steam-bridge-read");
        reader.setDaemon(true);
        reader.start();
        Thread writer = new Thread(this::write, "e4steam-bridge-write");
        writer.setDaemon(true);
        writer.start();
    }

    /** Data from Steam, written to the socket in order. */
    void receive(byte[] data) {
        outgoing.add(data);
    }

    /** The remote side ended its stream: half-closes the socket after the data already received. */
    void receiveFin() {
        outgoing.add(END);
    }

    /** The remote side failed: drops what is queued and aborts the socket. */
    void receiveReset() {
        close(true);
    }

    /** Aborts locally and tells the remote side. */
    void reset() {
        if (!isClosed()) runtime.sendReset(this);
        close(true);
    }

    private void read() {
        byte[] buffer = new byte[CHUNK];
        try {
            InputStream input = socket.getInputStream();
            for (int count; (count = input.read(buffer)) >= 0; ) {
                if (count > 0 && !runtime.sendData(this, Arrays.copyOf(buffer, count))) {
                    reset();
                    return;
                }
            }
            if (!runtime.sendFin(this)) {
                reset();
                return;
            }
            ended(true);
        } catch (IOException failure) {
            reset();
        }
    }

    private void write() {
        try {
            OutputStream output = socket.getOutputStream();
            while (true) {
                byte[] data = outgoing.take();
                if (data == STOP) return;
                if (data == END) {
                    socket.shutdownOutput();
                    ended(false);
                    return;
                }
                output.write(data);
            }
        } catch (IOException failure) {
            reset();
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    private void ended(boolean local) {
        synchronized (this) {
            if (local) localEnded = true;
            else remoteEnded = true;
            if (!localEnded || !remoteEnded) return;
        }
        close(false);
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    private void close(boolean abort) {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        outgoing.add(STOP);
        try {
            // A zero linger makes the close a reset, so the local side sees the failure.
            if (abort) socket.setSoLinger(true, 0);
        } catch (IOException ignored) {
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        runtime.closeUdpBridge(this);
        runtime.unregister(this);
    }
}
