// Stand-in for Minecraft's ConnectScreen: resolves the address, opens the TCP connection and logs in.
package net.minecraft.client.gui.screens;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private static final AtomicInteger UNIQUE_THREAD_ID = new AtomicInteger(0);
    public static final Component UNKNOWN_HOST_MESSAGE = Component.translatable("disconnect.genericReason",
            Component.translatable("multiplayer.status.cannot_resolve"));
    private final Screen parent;
    private final Component connectFailedTitle;
    private volatile Connection connection;
    private volatile boolean aborted;
    private volatile Component status = Component.translatable("connect.connecting");

    private ConnectScreen(Screen parent, Component connectFailedTitle) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.connectFailedTitle = connectFailedTitle;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address) {
        ConnectScreen screen = new ConnectScreen(parent, Component.translatable("connect.failed"));
        minecraft.disconnect();
        minecraft.setScreen(screen);
        screen.connect(minecraft, address);
    }

    /**
     * On a connector thread: resolves, connects, sends "hello NAME UUID", answers the encryption
     * request, and after "success UUID NAME" keeps reading the server's packets for the client.
     */
    private void connect(Minecraft minecraft, ServerAddress address) {
        Thread thread = new Thread(() -> {
            ClientPacketListener listener = null;
            Component reason = null;
            try {
                if (aborted) return;
                Optional<InetSocketAddress> resolved = ServerNameResolver.DEFAULT.resolveAddress(address)
                        .map(ResolvedServerAddress::asInetSocketAddress);
                if (aborted) return;
                if (resolved.isEmpty()) {
                    minecraft.execute(() -> fail(minecraft, UNKNOWN_HOST_MESSAGE));
                    return;
                }
                System.out.println("> connecting to " + resolved.get().getAddress().getHostAddress() + ":" + resolved.get().getPort());
                // Prints each step to stdout for the console, where Minecraft only writes to its
                // log.
                Connection current = Connection.connectToServer(resolved.get());
                connection = current;
                if (aborted) {
                    current.disconnect(Component.translatable("connect.aborted"));
                    return;
                }
                current.send("hello " + minecraft.getUser().getName() + " " + minecraft.getUser().getProfileId());
                // Speaks a line-based text protocol (hello, encrypt, key, success, disconnect) in
                // place of Minecraft's binary handshake and login packets.
                for (String packet = current.receive(); packet != null; packet = current.receive()) {
                    String[] parts = packet.split(" ", 2);
                    String payload = parts.length > 1 ? parts[1] : "";
                    if (parts[0].equals("disconnect")) {
                        reason = Component.literal(payload);
                        break;
                    } else if (listener == null && parts[0].equals("encrypt")) {
                        status = Component.translatable("connect.encrypting");
                        current.setEncryptionKey();
                        current.send("key " + payload);
                    } else if (listener == null && parts[0].equals("success")) {
                        String[] profile = payload.split(" ", 2);
                        ClientPacketListener joined = new ClientPacketListener(minecraft, current,
                                new GameProfile(UUID.fromString(profile[0]), profile[1]));
                        listener = joined;
                        minecraft.execute(() -> {
                            if (!aborted) minecraft.joinServer(joined);
                            else joined.close();
                        });
                    } else if (listener != null) {
                        ClientPacketListener target = listener;
                        String received = packet;
                        minecraft.execute(() -> target.handle(received));
                    }
                }
                if (reason == null) reason = current.getDisconnectedReason();
                current.disconnect(reason);
            } catch (IOException | RuntimeException failure) {
                reason = Component.translatable("disconnect.genericReason", String.valueOf(failure.getMessage()));
            }
            Component ended = reason == null ? Component.translatable("disconnect.lost") : reason;
            ClientPacketListener joined = listener;
            if (joined != null) minecraft.execute(() -> joined.onDisconnect(ended));
            else if (!aborted) minecraft.execute(() -> fail(minecraft, ended));
        }, "Server Connector #" + UNIQUE_THREAD_ID.incrementAndGet());
        thread.setDaemon(true);
        thread.start();
    }

    private void fail(Minecraft minecraft, Component reason) {
        if (aborted || minecraft.screen != this) return;
        // Unlike Minecraft, a failure also echoes the shown reason to stdout.
        minecraft.setScreen(new DisconnectedScreen(parent, connectFailedTitle, reason));
        // Prints what the failure screen shows, which mods may have replaced.
        System.out.println("> connect failed: " + (minecraft.screen instanceof DisconnectedScreen shown
                ? shown.getReason() : reason).getString());
    }

    @Override protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> {
            aborted = true;
            Connection current = connection;
            if (current != null) current.disconnect(Component.translatable("connect.aborted"));
            minecraft.setScreen(parent);
        }).bounds(width / 2 - 100, height / 4 + 132, 200, 20).build());
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, status, width / 2, height / 2 - 50, 0xffffff);
    }
}
