// Stand-in for Minecraft's PlayerList: the players in a server's world, login limits and player files.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import de.maxhenkel.voicechat.Voicechat;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    protected int maxPlayers;
    private boolean allowCheatsForAllPlayers;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    /** Null when the profile may join; otherwise the reason it may not. */
    public Component canPlayerLogin(SocketAddress address, GameProfile profile) {
        for (ServerPlayer player : players)
            if (player.getUUID().equals(profile.getId()) || player.getScoreboardName().equalsIgnoreCase(profile.getName()))
                return Component.translatable("multiplayer.disconnect.name_taken");
        return players.size() >= maxPlayers ? Component.translatable("multiplayer.disconnect.server_full") : null;
    }

    /** Adds the player (connection null for the host's own client), tells its client and logs the join. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        player.connection = new ServerGamePacketListenerImpl(connection);
        players.add(player);
        player.connection.send("success " + player.getUUID() + " " + player.getScoreboardName());
        Voicechat.SERVER.playerLoggedIn(player);
        System.out.println("> joined " + player.getScoreboardName() + " " + player.getUUID());
    }

    /** Saves the player and logs the leave, once: when its connection ends, or at shutdown. */
    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        try { save(player); }
        catch (IOException failure) { failure.printStackTrace(); }
        System.out.println("> left " + player.getScoreboardName() + " " + player.getUUID());
    }

    /** At shutdown, after the connections were closed. */
    public void removeAll() {
        for (ServerPlayer player : players) remove(player);
    }

    public void saveAll() throws IOException {
        for (ServerPlayer player : players) save(player);
    }

    /** Writes playerdata/UUID.dat. */
    protected void save(ServerPlayer player) throws IOException {
        Path folder = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        Files.createDirectories(folder);
        Path temporary = folder.resolve(player.getUUID() + ".dat_new");
        NbtIo.writeCompressed(playerTag(player.getUUID()), temporary);
        Files.move(temporary, folder.resolve(player.getUUID() + ".dat"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** A Player tag: the player's UUID as an int array. */
    public static CompoundTag playerTag(UUID id) {
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("UUID", UUIDUtil.uuidToIntArray(id));
        return tag;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    public int getMaxPlayers() { return maxPlayers; }

    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }

    public void setAllowCheatsForAllPlayers(boolean allowCheats) { this.allowCheatsForAllPlayers = allowCheats; }
}
