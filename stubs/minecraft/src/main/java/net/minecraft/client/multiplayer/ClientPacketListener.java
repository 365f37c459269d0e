// Stand-in for Minecraft's ClientPacketListener: the client's side of the joined server.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.net.SecretPacket;
import de.maxhenkel.voicechat.voice.client.ClientVoicechat;
import de.maxhenkel.voicechat.voice.client.InitializationData;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private volatile boolean closed;

    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = localGameProfile;
    }

    public Connection getConnection() { return connection; }

    public GameProfile getLocalGameProfile() { return localGameProfile; }

    /** Tells the client's voice chat where the world's or server's voice server is. */
    public static void connectVoice(String host, int port, UUID secret) {
        ClientVoicechat.connect(new InitializationData(host, new SecretPacket(secret, port, "")));
    }

    /** On the client thread: "voice PORT SECRET" from the server's voice chat. */
    public void handle(String packet) {
        String[] parts = packet.split(" ");
        if (parts[0].equals("voice") && parts.length == 3) {
            String host = ((InetSocketAddress) connection.getRemoteAddress()).getAddress().getHostAddress();
            connectVoice(host, Integer.parseInt(parts[1]), UUID.fromString(parts[2]));
        }
    }

    /** On the client thread: the server ended the connection. */
    public void onDisconnect(Component reason) {
        if (closed) return;
        System.out.println("> disconnected: " + reason.getString());
        minecraft.disconnect(new DisconnectedScreen(new TitleScreen(), Component.translatable("disconnect.lost"), reason));
    }

    /** The player leaves: closes the connection, which tells the server. */
    public void close() {
        closed = true;
        if (connection.isConnected()) connection.disconnect(Component.translatable("disconnect.quitting"));
    }
}
