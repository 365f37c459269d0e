// Stand-in for Simple Voice Chat's ClientVoicechat: the client's voice connection to the joined server.
package de.maxhenkel.voicechat.voice.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class ClientVoicechat {
    private static volatile InitializationData data;

    /** Prints "> voice ready" once the client knows where the voice server is. */
    public static void connect(InitializationData initializationData) {
        data = initializationData;
        System.out.println("> voice ready");
    }

    public static void disconnect() { data = null; }

    /**
     * Sends one datagram to the voice host ("host:port" when set, else server IP and port) and
     * waits for its echo. Prints "> voice echo HOST:PORT", "> voice wrong echo HOST:PORT",
     * "> voice timeout HOST:PORT", "> voice failed HOST:PORT REASON" or "> voice not connected".
     */
    public static void ping() {
        InitializationData current = data;
        if (current == null) {
            System.out.println("> voice not connected");
            return;
        }
        String host = current.getServerIP();
        int port = current.getServerPort();
        String voiceHost = current.getVoiceHost();
        if (voiceHost != null && !voiceHost.isEmpty()) {
            int colon = voiceHost.lastIndexOf(':');
            host = colon < 0 ? voiceHost : voiceHost.substring(0, colon);
            if (colon >= 0) port = Integer.parseInt(voiceHost.substring(colon + 1));
        }
        byte[] payload = current.getSecret().toString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            socket.send(new DatagramPacket(payload, payload.length, new InetSocketAddress(host, port)));
            DatagramPacket echo = new DatagramPacket(new byte[4096], 4096);
            socket.receive(echo);
            String text = new String(echo.getData(), 0, echo.getLength(), StandardCharsets.UTF_8);
            System.out.println(text.equals(current.getSecret().toString())
                    ? "> voice echo " + host + ":" + port : "> voice wrong echo " + host + ":" + port);
        } catch (SocketTimeoutException silent) {
            System.out.println("> voice timeout " + host + ":" + port);
        } catch (IOException | RuntimeException failure) {
            System.out.println("> voice failed " + host + ":" + port + " " + failure);
        }
    }
}
