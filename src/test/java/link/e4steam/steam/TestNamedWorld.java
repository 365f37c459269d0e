/*
 * When e4steam.test.namedWorld is set, a daemon thread polls every 100 ms until the current Steam
 * session has started. It then switches to the Steam thread, creates the runtime's named world
 * directory if there is none, and publishes the session's lobby under that name with a random id.
 * Either the resulting address or the failure is printed for the test to read.
 */
package link.e4steam.steam;

import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;

/** Test only (listed by src/test/resources/fabric.mod.json): publishes the hosted world under -De4steam.test.namedWorld as a premium host would. */
public final class TestNamedWorld implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        String name = System.getProperty("e4steam.test.namedWorld");
        if (name == null) return;
        Thread publisher = new Thread(() -> {
            SteamSession session;
            // The session is null until Steam starts; interrupting the thread ends the wait
            // without publishing.
            while ((session = SteamSession.current()) == null || session.state != SteamSession.State.STARTED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
            // session is reassigned in the loop, so it is copied to a final local that the lambdas
            // can capture.
            SteamSession started = session;
            SteamRuntime runtime = SteamRuntime.get();
            runtime.onSteamThread(() -> {
                try {
                    if (runtime.namedWorlds == null) runtime.namedWorlds = new SteamNamedWorldDirectory(runtime);
                    runtime.namedWorlds.publish(started, name, UUID.randomUUID(), started.lobby)
                            .thenAccept(address -> System.out.println("> named world published " + address));
                } catch (Exception failure) {
                    System.out.println("> named world failed " + failure);
                }
            });
        });
        // A daemon thread never keeps the game process from exiting, even if no session ever
        // starts.
        publisher.setDaemon(true);
        publisher.start();
    }
}
