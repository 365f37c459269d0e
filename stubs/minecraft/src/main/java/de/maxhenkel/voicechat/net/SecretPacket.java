// Stand-in for Simple Voice Chat's SecretPacket: what the server tells a client about its voice server.
package de.maxhenkel.voicechat.net;

import java.util.UUID;

public class SecretPacket {
    private final UUID secret;
    private final int serverPort;
    private final String voiceHost;

    public SecretPacket(UUID secret, int serverPort, String voiceHost) {
        this.secret = secret;
        this.serverPort = serverPort;
        this.voiceHost = voiceHost;
    }

    public UUID getSecret() { return secret; }

    public int getServerPort() { return serverPort; }

    public String getVoiceHost() { return voiceHost; }
}
