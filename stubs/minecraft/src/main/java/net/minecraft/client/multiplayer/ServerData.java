// Stand-in for Minecraft's ServerData: a server list entry and what its last status ping returned.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

public class ServerData {
    public String name;
    public String ip;
    public Component status;
    public Component motd;
    public long ping;

    public ServerData(String name, String ip, boolean lan) {
        this.name = name;
        this.ip = ip;
    }
}
