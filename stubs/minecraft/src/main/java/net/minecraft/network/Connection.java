// Stand-in for Minecraft's Connection: one TCP connection carrying the stand-in's text-line packets.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;

/**
 * Packets are text lines. The netty channel only holds the pipeline, where encryption shows as
 * the handlers named "decrypt" and "encrypt".
 */
public class Connection {
    private final Socket socket;
    private final Channel channel = new EmbeddedChannel();
    private final BufferedReader input;
    private final Writer output;
    private volatile Component disconnectedReason;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.output = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    public static Connection connectToServer(InetSocketAddress address) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(address, 5000);
            return new Connection(socket);
        } catch (IOException failure) {
            socket.close();
            throw failure;
        }
    }

    public SocketAddress getRemoteAddress() {
        return socket.getRemoteSocketAddress();
    }

    public boolean isConnected() {
        return !socket.isClosed() && socket.isConnected();
    }

    public void send(String packet) {
        synchronized (output) {
            try {
                output.write(packet.replace('\n', ' ') + "\n");
                output.flush();
            } catch (IOException closed) {
                close(Component.translatable("disconnect.closed"));
            }
        }
    }

    /** The next packet, or null once the connection is closed. */
    public String receive() {
        try {
            String packet = input.readLine();
            if (packet == null) close(Component.translatable("disconnect.endOfStream"));
            return packet;
        } catch (IOException closed) {
            close(Component.translatable("disconnect.closed"));
            return null;
        }
    }

    /**
     * This only adds placeholder handlers under Minecraft's names and changes no bytes, while
     * Minecraft takes the ciphers and installs handlers that really decrypt and encrypt the
     * stream.
     */
    public void setEncryptionKey() {
        channel.pipeline().addLast("decrypt", new ChannelInboundHandlerAdapter());
        channel.pipeline().addLast("encrypt", new ChannelOutboundHandlerAdapter());
    }

    public void disconnect(Component reason) {
        if (isConnected()) send("disconnect " + reason.getString());
        close(reason);
    }

    private void close(Component reason) {
        if (disconnectedReason == null) disconnectedReason = reason;
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    public Component getDisconnectedReason() { return disconnectedReason; }
}
