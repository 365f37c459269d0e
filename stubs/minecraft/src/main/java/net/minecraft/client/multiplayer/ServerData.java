// Stand-in for Minecraft's ServerData: a server list entry and what its last status ping returned.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

public class ServerData {
    public String ip;
    public Component status;
    public Component motd;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
