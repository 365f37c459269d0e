// Stand-in for Minecraft's ServerLoginPacketListenerImpl: the server side of a login (1.20.2 steps).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/**
 * HELLO -> (online mode: KEY, then the session check) -> VERIFYING -> ACCEPTED. The hello and key
 * packets arrive on the connection's reader thread; tick runs on the server thread.
 */
public class ServerLoginPacketListenerImpl {
    private static final int MAX_TICKS_BEFORE_LOGIN = 600;
    private final MinecraftServer server;
    private final Connection connection;
    private final String challenge = UUID.randomUUID().toString();
    private volatile State state = State.HELLO;
    private int tick;
    private String requestedUsername;
    private UUID requestedProfileId;
    private volatile GameProfile authenticatedProfile;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public void tick() {
        if (this.state == State.VERIFYING) {
            this.verifyLoginAndFinishConnectionSetup(Objects.requireNonNull(this.authenticatedProfile));
        }
        if (this.tick++ == MAX_TICKS_BEFORE_LOGIN) {
            this.disconnect(Component.translatable("multiplayer.disconnect.slow_login"));
        }
    }

    public void disconnect(Component reason) {
        this.state = State.DISCONNECTED;
        this.connection.disconnect(reason);
    }

    public void handleHello(ServerboundHelloPacket packet) {
        if (this.state != State.HELLO) throw new IllegalStateException("Unexpected hello packet");
        if (!packet.name().matches("[A-Za-z0-9_]{1,16}")) {
            this.disconnect(Component.translatable("multiplayer.disconnect.invalid_player_data"));
            return;
        }
        this.requestedUsername = packet.name();
        this.requestedProfileId = packet.profileId();
        if (this.server.usesAuthentication()) {
            this.state = State.KEY;
            this.connection.send("encrypt " + this.challenge);
        } else {
            this.startClientVerification(UUIDUtil.createOfflineProfile(this.requestedUsername));
        }
    }

    /**
     * The client answered the encryption request: the pipeline becomes encrypted and the session
     * check accepts the profile the client claimed in its hello.
     */
    public void handleKey(String challenge) {
        if (this.state != State.KEY) throw new IllegalStateException("Unexpected key packet");
        // Minecraft gets the challenge back encrypted with the server's public key; this stub
        // compares it as plain text.
        if (!this.challenge.equals(challenge)) {
            this.disconnect(Component.translatable("multiplayer.disconnect.invalid_public_key_signature"));
            return;
        }
        this.connection.setEncryptionKey();
        // Minecraft asks the session server on another thread and takes the profile it returns;
        // here the claimed name and UUID are used unchecked.
        this.startClientVerification(new GameProfile(this.requestedProfileId, this.requestedUsername));
    }

    void startClientVerification(GameProfile profile) {
        this.authenticatedProfile = profile;
        this.state = State.VERIFYING;
    }

    private void verifyLoginAndFinishConnectionSetup(GameProfile profile) {
        PlayerList playerList = this.server.getPlayerList();
        Component reason = playerList.canPlayerLogin(this.connection.getRemoteAddress(), profile);
        if (reason != null) {
            this.disconnect(reason);
            return;
        }
        this.state = State.ACCEPTED;
        // Minecraft places the player only after the configuration phase; this stub places it
        // right after the checks.
        playerList.placeNewPlayer(this.connection, new ServerPlayer(profile));
    }

    /** The accepted player, once the login finished; null before. */
    ServerPlayer acceptedPlayer() {
        return this.state == State.ACCEPTED ? this.server.getPlayerList().getPlayer(this.authenticatedProfile.getId()) : null;
    }

    boolean finished() {
        return this.state == State.ACCEPTED || this.state == State.DISCONNECTED || !this.connection.isConnected();
    }

    enum State { HELLO, KEY, VERIFYING, ACCEPTED, DISCONNECTED }
}
