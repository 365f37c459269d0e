// Stand-in for Minecraft's ChatComponent: each chat message is printed on the console as "> chat TEXT".
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void addMessage(Component message) {
        System.out.println("> chat " + message.getString());
    }
}
