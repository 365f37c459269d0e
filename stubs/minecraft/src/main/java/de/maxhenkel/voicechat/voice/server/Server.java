// Stand-in for Simple Voice Chat's voice Server: a UDP socket on loopback that echoes each datagram to its sender.
package de.maxhenkel.voicechat.voice.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class Server extends Thread {
    private final DatagramSocket socket;

    public Server() throws IOException {
        super("VoiceChatServerThread");
        setDaemon(true);
        // Binds a free loopback port and echoes datagrams, unlike Simple Voice Chat's server,
        // which uses its configured port.
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        start();
    }

    @Override public void run() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException closed) {
                if (socket.isClosed()) return;
            }
        }
    }

    public int getPort() { return socket.getLocalPort(); }

    public void close() { socket.close(); }
}
