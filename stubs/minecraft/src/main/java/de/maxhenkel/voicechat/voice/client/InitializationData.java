// Stand-in for Simple Voice Chat's InitializationData: where the client sends its voice datagrams.
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.net.SecretPacket;

import java.util.UUID;

public class InitializationData {
    private final String serverIP;
    private final int serverPort;
    private final String voiceHost;
    private final UUID secret;

    public InitializationData(String serverIP, SecretPacket packet) {
        this.serverIP = serverIP;
        this.serverPort = packet.getServerPort();
        this.voiceHost = packet.getVoiceHost();
        this.secret = packet.getSecret();
    }

    public String getServerIP() { return serverIP; }

    public int getServerPort() { return serverPort; }

    public String getVoiceHost() { return voiceHost; }

    public UUID getSecret() { return secret; }
}
