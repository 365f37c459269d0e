package link.e4steam.steam;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamGameServer;
import com.codedisaster.steamworks.SteamGameServerAPI;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamMatchmaking;
import com.codedisaster.steamworks.SteamMatchmakingCallback;
import com.codedisaster.steamworks.SteamNativeHandle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import link.e4steam.api.directory.PublicDirectoryService;
import net.minecraft.client.server.IntegratedServer;

/**
 * A process of SteamDirectoriesTest, driven by console lines. "server": a game server that logs
 * on and takes "tags ..." lines. "publish NAME": a host whose started session publishes its game
 * lobby under NAME. "search": answers "named NAME", "dedicated NAME" and "public" through the
 * Steam directories.
 */
final class SteamDirectoryProbe {
    public static void main(String[] args) throws Exception {
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) commands.add(line);
            } catch (Exception ignored) {
            }
            System.exit(0);
        });
        console.setDaemon(true);
        console.start();
        if (args[0].equals("server")) server(commands);
        else if (args[0].equals("publish")) publish(args[1]);
        else search(commands);
    }

    private static void publish(String name) throws Exception {
        SteamRuntime runtime = SteamRuntime.get();
        runtime.startAtGameLaunchAsync();
        while (runtime.steamId().isEmpty()) Thread.sleep(10);
        // The game lobby a hosted world would have, with a session that has started.
        CompletableFuture<Long> lobby = new CompletableFuture<>();
        SteamMatchmakingCallback created = (SteamMatchmakingCallback) Proxy.newProxyInstance(
                SteamDirectoryProbe.class.getClassLoader(), new Class<?>[] {SteamMatchmakingCallback.class},
                (proxy, method, arguments) -> {
                    if (method.getName().equals("onLobbyCreated"))
                        lobby.complete(SteamNativeHandle.getNativeHandle((SteamID) arguments[1]));
                    return null;
                });
        runtime.onSteamThread(() -> new SteamMatchmaking(created).createLobby(SteamMatchmaking.LobbyType.FriendsOnly, 8));
        var constructor = SteamSession.class.getDeclaredConstructor(IntegratedServer.class, SteamAccessMode.class);
        constructor.setAccessible(true);
        SteamSession session = constructor.newInstance(null, SteamAccessMode.FRIENDS_ONLY);
        session.state = SteamSession.State.STARTED;
        UUID world = UUID.randomUUID();
        long gameLobby = lobby.get(10, TimeUnit.SECONDS);
        CompletableFuture<String> address = new CompletableFuture<>();
        runtime.onSteamThread(() -> {
            try {
                new SteamNamedWorldDirectory(runtime).publish(session, name, world, gameLobby).whenComplete((published, failure) -> {
                    if (failure == null) address.complete(published);
                    else address.completeExceptionally(failure);
                });
            } catch (Exception failure) {
                address.completeExceptionally(failure);
            }
        });
        System.out.println("published " + address.get(10, TimeUnit.SECONDS) + " " + gameLobby + " "
                + runtime.steamId() + " " + world);
        Thread.sleep(Long.MAX_VALUE);
    }

    private static void server(BlockingQueue<String> commands) throws Exception {
        if (!SteamGameServerAPI.init(0x7f000001, (short) 0, (short) 0,
                SteamGameServerAPI.ServerMode.NoAuthentication, "1")) throw new IllegalStateException("no Steam");
        SteamGameServer server = new SteamGameServer(null);
        server.setModDir("e4steam");
        server.logOnAnonymous();
        System.out.println("server " + Long.toUnsignedString(SteamNativeHandle.getNativeHandle(server.getSteamID())));
        while (true) {
            SteamGameServerAPI.runCallbacks();
            String command = commands.poll(10, TimeUnit.MILLISECONDS);
            if (command != null && command.startsWith("tags ")) {
                server.setGameTags(command.substring(5));
                System.out.println("tags set");
            }
        }
    }

    private static void search(BlockingQueue<String> commands) throws Exception {
        if (!SteamAPI.init()) throw new IllegalStateException("no Steam");
        // search() never uses the runtime, which only publishing needs.
        SteamNamedWorldDirectory named = new SteamNamedWorldDirectory(null);
        SteamDedicatedNameDirectory dedicated = new SteamDedicatedNameDirectory();
        SteamAnonymousServerDirectory anonymous = new SteamAnonymousServerDirectory();
        while (true) {
            SteamAPI.runCallbacks();
            long now = System.currentTimeMillis();
            named.tick(now);
            dedicated.tick(now);
            anonymous.tick(now);
            String command = commands.poll(10, TimeUnit.MILLISECONDS);
            if (command == null) continue;
            String[] words = command.split(" ");
            CompletableFuture<? extends List<?>> found = switch (words[0]) {
                case "named" -> named.search(words[1]);
                case "dedicated" -> dedicated.search(words[1]);
                default -> anonymous.search(10);
            };
            found.whenComplete((list, failure) -> System.out.println(words[0] + " " + (failure != null
                    ? "failed " + failure.getMessage()
                    : list.stream().map(SteamDirectoryProbe::describe).collect(Collectors.joining(",", "[", "]")))));
        }
    }

    private static String describe(Object found) {
        if (found instanceof SteamNamedAddress.Target target)
            return target.lobby() + " " + target.identity().owner() + " " + target.identity().world();
        if (found instanceof SteamDedicatedNameProtocol.Target target)
            return target.name + " " + Long.toUnsignedString(target.endpoint.steamId());
        var listing = (PublicDirectoryService.DedicatedListing) found;
        return listing.name() + " " + listing.target().value();
    }
}
