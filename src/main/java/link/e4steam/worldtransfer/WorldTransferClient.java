/*
 * Coordinates handing an open singleplayer world to a Steam peer and receiving one back. prepare
 * builds a TransferEngine on the DISK thread after fingerprinting the mods folder, then installs
 * it on the client thread and registers it as the Steam world-transfer listener. send builds an
 * offer for the running world and gives the engine a supplier that closes the world and snapshots
 * it on DISK. tick, when called repeatedly with the client, refreshes participants, listens to a
 * remote host, prompts on offers, opens and publishes imported worlds, retires confirmed sources
 * and starts automatic returns. Screens read the shared volatile fields and compare the revision
 * counter to notice changes.
 */
package link.e4steam.worldtransfer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import link.e4steam.Config;
import link.e4steam.E4steamClient;
import link.e4steam.MinecraftUiCompat;
import link.e4steam.MinecraftVersion;
import link.e4steam.Mirror;
import link.e4steam.lan.LanPortSelection;
import link.e4steam.lan.LanServerSettingsApplier;
import link.e4steam.lan.LanSettings;
import link.e4steam.lan.ModernLanSettings;
import link.e4steam.steam.SteamAccessMode;
import link.e4steam.steam.SteamMinecraftIdentity;
import link.e4steam.steam.SteamRuntime;
import link.e4steam.steam.SteamWorldTransferListener;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

public final class WorldTransferClient {
    /**
     * A single daemon thread, so fingerprinting, snapshots and backup cleanup run one at a time
     * and never keep the JVM alive; a snapshot queued behind a cleanup waits for it.
     */
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor(r -> {
        var t = new Thread(r, "e4steam-world-snapshot"); t.setDaemon(true); return t;
    });
    /**
     * Stays null until prepare's DISK job succeeds and the client thread publishes the engine.
     */
    private static volatile TransferEngine engine;
    /**
     * Keyed by offer id and filled once a snapshot succeeds; tick drops the entry on failure or
     * cancellation, and consumes it when the receiver confirms completion.
     */
    private static final Map<UUID, HandoffStorage.Source> outgoingSources = new ConcurrentHashMap<>();
    /**
     * housekeeping is true while a confirmed source is being retired; backupCleanupRunning stops a
     * second cleanup job from being queued before the first ends.
     */
    private static volatile boolean housekeeping, backupCleanupRunning;
    private static long nextBackupCleanup;
    private static volatile Runnable premiumGate;
    /**
     * Set for the whole window between starting prepare and installing the engine or failing, so
     * repeated calls do not queue duplicate DISK jobs.
     */
    private static volatile boolean preparing;

    public static boolean housekeeping() { return housekeeping; }

    /**
     * A fresh HandoffStorage is built on each call from the current game directory; nothing is
     * cached.
     */
    private static HandoffStorage storage() {
        var profile = Minecraft.getInstance().gameDirectory.toPath();
        return new HandoffStorage(profile.resolve("saves"), profile.resolve("config/e4steam/world-transfers"));
    }

    /**
     * Holds an error code such as "MODPACK_CHECK_FAILED"; the empty string means no error to show.
     */
    private static volatile String preparationError = "";
    private static volatile Map<Long, String> friends = Collections.emptyMap();
    /**
     * Incremented whenever a value a screen shows changes, so a screen can redraw when the number
     * differs from the one it last saw.
     */
    private static volatile long revision;
    private static volatile boolean friendsLoading;
    /**
     * game is set before the DISK job starts, and mods is set together with the engine; both are
     * copied into every outgoing offer.
     */
    private static String game, mods;
    /**
     * Set when the source world is disconnected for saving; tick uses it to put the progress
     * screen back if the title screen appears instead.
     */
    private static boolean showProgressAfterSave;
    private static volatile PreparationProgress preparationProgress;

    /**
     * An immutable progress value that is replaced as a whole, so a reader never sees a stage from
     * one update mixed with counts from another.
     */
    public static final class PreparationProgress {
        public final UUID transfer; public final String stage; public final long done, total;
        PreparationProgress(UUID transfer, String stage, long done, long total) {
            this.transfer = transfer; this.stage = stage; this.done = done; this.total = total;
        }
    }

    public static PreparationProgress preparationProgress() { return preparationProgress; }

    /**
     * Maps a connected peer's Steam id to the sanitized name of the player on the integrated
     * server whose UUID matches that peer.
     */
    private static volatile Map<Long, String> participants = Collections.emptyMap();
    private static long nextParticipantRefresh;
    /**
     * The next* fields and importDeadline are wall-clock milliseconds; receiveHost is the Steam id
     * of the remote host this client is connected to.
     */
    private static long nextListenRefresh, nextReturnCheck, receiveHost, importDeadline;
    /**
     * The last offer ids already prompted and already handled as complete, so tick acts on each
     * offer once.
     */
    private static UUID handledComplete, promptedOffer;
    /**
     * joinedPlayerUuid is taken while playing on a remote host, so acceptIncoming can still find
     * it after the player object is gone; acceptedPlayerUuid is read by the import callback when
     * the received world is prepared.
     */
    private static volatile UUID joinedPlayerUuid, acceptedPlayerUuid;
    private static long joinedPlayerHost;
    /**
     * A "worldId:generation" key for the last automatic return, so the same generation is not sent
     * back twice while its origin stays connected.
     */
    private static String returningTransfer = "";
    private static IntegratedServer participantsServer;
    private static Path autoOpening;
    private static long autoOpeningPeer;

    private static HandoffHistory history() {
        return new HandoffHistory(Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config/e4steam/world-transfers/delegated"));
    }

    public static Map<Long, String> participants() { return participants; }

    /**
     * bypassExit lets the re-pressed exit button get past interceptExit; openingImported and
     * publishingImported mark the two phases after a world has been received.
     */
    private static boolean bypassExit, openingImported, publishingImported;

    /**
     * Returns true when the press is taken over. That happens only on the pause screen, with an
     * integrated server running and the premium gate passing, and only for the buttons labelled
     * with the localized return-to-menu or disconnect text.
     */
    public static boolean interceptExit(Button button) {
        var client = Minecraft.getInstance();
        if (bypassExit
                || !(MinecraftUiCompat.currentScreen(client) instanceof PauseScreen)
                || client.getSingleplayerServer() == null
                || !premium()) return false;
        var label = button.getMessage().getString();
        if (!label.equals(Mirror.translatable("menu.returnToMenu").getString())
                && !label.equals(Mirror.translatable("menu.disconnect").getString())) return false;
        var server = client.getSingleplayerServer();
        var parent = MinecraftUiCompat.currentScreen(client);
        prepare(); refreshParticipants(server);
        // The callback presses the original button again with bypassExit set, so this method
        // returns false at once; the finally resets the flag even if the reflective press throws.
        MinecraftUiCompat.setScreen(client, WorldTransferScreen.exit(parent, server, () -> {
                bypassExit = true;
                try { MinecraftUiCompat.pressButton(button); }
                catch (ReflectiveOperationException unavailable) {
                    preparationError = "EXIT_UNAVAILABLE"; revision++;
                } finally { bypassExit = false; }
        }));
        return true;
    }

    /**
     * The peer list is read on the calling thread, but matching runs on the server thread, which
     * owns the player list. The result goes back to the client thread and is dropped if a
     * different server is running by then. A peer with no player matching either of its UUIDs is
     * left out.
     */
    private static void refreshParticipants(IntegratedServer server) {
        var peers = SteamRuntime.get().worldTransferConnectedPeers(true);
        server.execute(() -> {
            var result = new LinkedHashMap<Long, String>();
            for (var peer : peers)
                for (var player : server.getPlayerList().getPlayers()) {
                    var uuid = MinecraftPlayerUuid.read(player);
                    if (uuid != null && (uuid.equals(SteamMinecraftIdentity.uuid(peer))
                            || uuid.equals(SteamMinecraftIdentity.legacyUuid(peer))))
                        result.put(peer, safePersona(player.getName().getString()));
                }
            Minecraft.getInstance().execute(() -> {
                    if (Minecraft.getInstance().getSingleplayerServer() != server) return;
                    // Only a real change replaces the map and bumps revision, so the once-a-second
                    // refresh does not make screens redraw for nothing.
                    if (!participants.equals(result)) {
                        participants = Collections.unmodifiableMap(result); revision++;
                    }
            });
        });
    }

    private WorldTransferClient() {}

    public static void premiumGate(Runnable gate) { premiumGate = gate; }

    /**
     * The gate denies access by throwing a RuntimeException; with no gate installed the answer is
     * false. The gate runs again on every call.
     */
    public static boolean premium() {
        var gate = premiumGate;
        if (gate == null) return false;
        try { gate.run(); return true; }
        catch (RuntimeException unavailable) { return false; }
    }

    private static TransferGrants grants() {
        return new TransferGrants(Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config/e4steam/world-transfers"));
    }

    /**
     * Returns a verified grant receipt only when the open world came from another account; it
     * returns null when there is no server, no receipt, the origin is this account, or reading
     * fails.
     */
    private static TransferReceipt returnReceipt(IntegratedServer server) {
        if (server == null) return null;
        try {
            var receipt = grants().verified(server.getWorldPath(LevelResource.ROOT), localSteamId());
            return receipt == null || receipt.origin == localSteamId() ? null : receipt;
        } catch (IOException unavailable) { return null; }
    }

    public static boolean canSend(IntegratedServer server) {
        return server != null && (premium() || returnReceipt(server) != null);
    }

    /**
     * Without premium, a world can only go back to the account it came from. For example, a
     * receipt with origin 111 allows peer 111 and refuses 222.
     */
    public static boolean canSendTo(IntegratedServer server, long peer) {
        if (premium()) return true;
        var receipt = returnReceipt(server);
        return receipt != null && receipt.origin == peer;
    }

    public static TransferEngine engine() { return engine; }
    public static String preparationError() { return preparationError; }
    public static Map<Long, String> friends() { return friends; }
    public static long revision() { return revision; }
    public static boolean friendsLoading() { return friendsLoading; }

    public static void open(Screen parent, IntegratedServer source) {
        prepare();
        MinecraftUiCompat.setScreen(Minecraft.getInstance(), new WorldTransferScreen(parent, source, 0));
    }

    /**
     * Hashing every mod jar can be slow, so the engine is built on DISK. Each failure path clears
     * preparing while engine stays null, so a later call can try again.
     */
    private static void prepare() {
        if (engine != null || preparing) return;
        preparing = true; preparationError = "";
        var client = Minecraft.getInstance();
        var profile = client.gameDirectory.toPath();
        final UUID profileId;
        // The profile UUID is resolved on the client thread before the disk job, and a failure
        // stops preparation with PROFILE_UNAVAILABLE.
        try { profileId = profileId(client.getUser()); }
        catch (ReflectiveOperationException | RuntimeException unavailable) {
            preparationError = "PROFILE_UNAVAILABLE"; preparing = false; revision++;
            return;
        }
        game = MinecraftVersion.current();
        DISK.submit(() -> {
            try {
                var fingerprint = fingerprint(profile.resolve("mods"));
                // The check comes after fingerprinting, so an unknown loader is reported first;
                // both end up as MODPACK_CHECK_FAILED.
                if (game.equals("unknown")) throw new IOException("GAME_VERSION_UNKNOWN");
                // The transport routes packets and peer release through SteamRuntime, and the
                // local Steam id is passed as a supplier so it is read when needed rather than
                // fixed now.
                var value = new TransferEngine(new TransferEngine.Transport() {
                    public CompletionStage<Boolean> send(long peer, byte[] packet) {
                        return SteamRuntime.get().sendWorldTransfer(peer, packet);
                    }
                    public void release(long peer) { SteamRuntime.get().releaseWorldTransferPeer(peer); }
                }, profile.resolve("saves"), profile.resolve("config/e4steam/world-transfers/tmp"),
                        () -> localSteamId(), game, fingerprint, (world, from, to) ->
                        WorldPlayerData.prepareImportedWorld(world, from, to, profileId, acceptedPlayerUuid),
                        (world, offer, from, to) -> {
                            // After an import the received grant is recorded. When the world has
                            // come back to the account that started it, and history still allows
                            // the return from that sender, its remembered save address is
                            // restored.
                            grants().imported(world, offer, from, to);
                            if (offer.origin == to && history().permits(offer.worldId, to, from))
                                storage().restoreAddress(offer.worldId, to, world);
                        });
                // The engine is published and the Steam listener registered on the client thread;
                // friends are then loaded with the engine in place.
                client.execute(() -> {
                    mods = fingerprint; engine = value;
                    SteamRuntime.get().worldTransferListener(new SteamWorldTransferListener() {
                        public boolean accepts(long peer) { return value.accepts(peer); }
                        public boolean retains(long peer) { return value.retains(peer); }
                        public long[] expectedPeers() { return value.expectedPeers(); }
                        public void packet(long peer, byte[] data) { value.packet(peer, data); }
                        public void disconnected(long peer) { value.disconnected(peer); }
                        public void stopped() { value.stopped(); }
                    });
                    preparing = false; revision++; refreshFriends();
                });
            } catch (Exception failure) {
                // Any exception here, including GAME_VERSION_UNKNOWN and LOADER_UNKNOWN, is shown
                // under one code.
                preparationError = "MODPACK_CHECK_FAILED"; preparing = false; revision++;
            }
        });
    }

    /**
     * First tries any public no-argument method on the user that returns a UUID, and takes the
     * first non-null result. Then it tries each accessor returning a GameProfile and the profile's
     * own UUID methods. Class.getMethods has no set order, so when several methods qualify, which
     * one answers first is not fixed.
     */
    private static UUID profileId(Object user) throws ReflectiveOperationException {
        for (var method : user.getClass().getMethods()) {
            if (method.getParameterCount() == 0 && method.getReturnType() == UUID.class) {
                var id = (UUID) method.invoke(user);
                if (id != null) return id;
            }
        }
        for (var accessor : user.getClass().getMethods()) {
            if (accessor.getParameterCount() != 0
                    || !accessor.getReturnType().getName().equals("com.mojang.authlib.GameProfile")) continue;
            var profile = accessor.invoke(user);
            if (profile == null) continue;
            for (var method : profile.getClass().getMethods()) {
                if (method.getParameterCount() == 0 && method.getReturnType() == UUID.class) {
                    var id = (UUID) method.invoke(profile);
                    if (id != null) return id;
                }
            }
        }
        throw new NoSuchMethodException("Minecraft profile UUID unavailable");
    }

    /**
     * Only one lookup runs at a time. On success the map is sorted case-insensitively by name,
     * with null names sorted as empty, and any earlier preparation error is cleared. On failure
     * the list is emptied and STEAM_UNAVAILABLE is set.
     */
    public static void refreshFriends() {
        if (friendsLoading) return;
        friendsLoading = true;
        SteamRuntime.get().startAtGameLaunchAsync();
        SteamRuntime.get().worldTransferFriends().whenComplete((list, failure) ->
            Minecraft.getInstance().execute(() -> {
                friendsLoading = false;
                if (failure == null && list != null) {
                    preparationError = "";
                    var entries = new ArrayList<>(list.entrySet());
                    entries.sort(Comparator.comparing(
                            entry -> entry.getValue() == null ? "" : entry.getValue(),
                            String.CASE_INSENSITIVE_ORDER));
                    var ordered = new LinkedHashMap<Long, String>();
                    for (var entry : entries)
                        ordered.put(entry.getKey(), safePersona(entry.getValue()));
                    friends = Collections.unmodifiableMap(ordered);
                } else {
                    preparationError = "STEAM_UNAVAILABLE";
                    friends = Collections.emptyMap();
                }
                revision++;
            }));
    }

    private static String safePersona(String value) {
        if (value == null || value.isBlank()) return "Steam";
        var safe = value.replaceAll("[\\p{Cc}\\p{Cf}\u00A7]", "");
        if (safe.isBlank()) safe = "Steam";
        return safe.length() <= 64 ? safe : safe.substring(0, 64);
    }

    /**
     * Parsed as unsigned because 64-bit Steam ids can go past Long.MAX_VALUE; an id that cannot be
     * parsed gives 0.
     */
    private static long localSteamId() {
        try { return Long.parseUnsignedLong(SteamRuntime.get().steamId()); }
        catch (NumberFormatException unavailable) { return 0L; }
    }

    /**
     * Returns silently unless the peer is a current participant, sending to it is allowed, the
     * engine exists and is idle, and the given server is still the one running.
     */
    public static void send(IntegratedServer server, long peer) {
        if (!participants.containsKey(peer) || !canSendTo(server, peer)
                || engine == null || engine.busy()
                || server == null || Minecraft.getInstance().getSingleplayerServer() != server) return;
        var world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        // The folder name is sanitized like a persona name, but falls back to "Minecraft".
        var name = world.getFileName().toString().replaceAll("[\\p{Cc}\\p{Cf}\u00A7]", "");
        if (name.isBlank()) name = "Minecraft";
        if (name.length() > 64) name = name.substring(0, 64);
        final TransferProtocol.Offer offer;
        try {
            // The world keeps its id and adds one to the generation when it started here or came
            // from this same peer; otherwise it gets a new id, this account as origin, and
            // generation 1. For example, a receipt from the peer at generation 3 gives an offer at
            // generation 4 with the same worldId and origin. Sharing settings come from the active
            // LAN session if there is one, otherwise from the current settings.
            var prior = grants().verified(world, localSteamId());
            var lineage = prior != null && (prior.origin == localSteamId() || prior.origin == peer);
            offer = new TransferProtocol.Offer(UUID.randomUUID(),
                    lineage ? prior.worldId : UUID.randomUUID(), name, game, mods,
                    lineage ? prior.origin : localSteamId(), lineage ? prior.generation + 1L : 1L,
                    LanSettings.active(server) == null ? LanSettings.current() : LanSettings.active(server));
        } catch (IOException | IllegalArgumentException failure) {
            preparationError = "WORLD_SAVE_FAILED"; revision++; return;
        }
        var current = engine;
        // The supplier returns a future for the archive. On the client thread it first checks that
        // the transfer is still this offer in SAVING, then disconnects to the progress screen so
        // the world is saved and closed before snapshotting.
        current.offer(peer, offer, () -> {
            var result = new CompletableFuture<WorldArchive.Snapshot>();
            var client = Minecraft.getInstance();
            client.execute(() -> {
                try {
                    if (!canSendTo(server, peer) || client.getSingleplayerServer() != server
                            || !sameTransfer(current, offer.id)) throw new IOException("WORLD_CHANGED");
                    preparationProgress = new PreparationProgress(offer.id, "saving", 0, 0);
                    E4steamClient.LOGGER.info("World handoff: saving and closing source world");
                    showProgressAfterSave = true;
                    MinecraftUiCompat.disconnect(client, new WorldTransferScreen(new TitleScreen(), null, 0));
                    DISK.submit(() -> {
                        // The snapshot is retried every 100 ms for up to 120 s while it reports
                        // WORLD_STILL_OPEN, since the world may still be closing. Any other
                        // IOException, or passing the deadline, fails the future.
                        var deadline = System.currentTimeMillis() + 120_000L;
                        try {
                            while (true) {
                                // Checked on every retry, so a cancelled or replaced transfer
                                // stops waiting at once.
                                if (!sameTransfer(current, offer.id)) throw new InterruptedIOException("TRANSFER_CANCELLED");
                                try {
                                    var zip = WorldArchive.snapshot(world,
                                            client.gameDirectory.toPath().resolve("config/e4steam/world-transfers/tmp"),
                                            () -> !sameTransfer(current, offer.id),
                                            (stage, done, total) -> preparationProgress =
                                                    new PreparationProgress(offer.id, stage, done, total));
                                    // The save address is remembered only for worlds that started
                                    // here. The captured source record is kept under the offer id
                                    // for retirement after confirmation, and if either step fails
                                    // the archive is closed before the error is passed on.
                                    try {
                                        if (offer.origin == localSteamId())
                                            storage().rememberAddress(offer.worldId, localSteamId(), world);
                                        outgoingSources.put(offer.id, storage().captureSource(world));
                                    } catch (IOException preparationFailure) {
                                        zip.close(); throw preparationFailure;
                                    }
                                    E4steamClient.LOGGER.info("World handoff: archive ready ({} bytes)", zip.size);
                                    result.complete(zip); return;
                                } catch (IOException busy) {
                                    if (!"WORLD_STILL_OPEN".equals(busy.getMessage())
                                            || System.currentTimeMillis() > deadline) throw busy;
                                    Thread.sleep(100L);
                                }
                            }
                        } catch (Exception failure) { result.completeExceptionally(failure); }
                    });
                } catch (Exception failure) { result.completeExceptionally(failure); }
            });
            return result;
        });
    }

    /**
     * True only while the engine still holds this exact offer and is in SAVING; the snapshot job
     * uses it as its cancel signal.
     */
    private static boolean sameTransfer(TransferEngine current, UUID id) {
        var view = current.view();
        return view.offer != null && view.offer.id.equals(id)
                && view.state == TransferEngine.State.SAVING;
    }

    public static void tick(Minecraft client) {
        var screen = MinecraftUiCompat.currentScreen(client);
        var server = client.getSingleplayerServer();
        long now = System.currentTimeMillis();
        // Expired backups are cleaned at most once a minute, and only while no cleanup,
        // housekeeping, preparation or busy transfer is running.
        if (now >= nextBackupCleanup && !backupCleanupRunning && !housekeeping
                && !preparing && (engine == null || !engine.busy())) {
            nextBackupCleanup = now + 60_000L; backupCleanupRunning = true;
            DISK.submit(() -> {
                try {
                    var removed = storage().cleanupExpired(System.currentTimeMillis());
                    if (removed > 0)
                        E4steamClient.LOGGER.info("World handoff: expired local backups removed ({})", removed);
                } catch (IOException failure) {
                    E4steamClient.LOGGER.warn("World handoff: backup expiry cleanup deferred ({})",
                            failure.getClass().getSimpleName());
                } finally { backupCleanupRunning = false; }
            });
        }
        // A different server, or none, wipes the participant map at once so stale names never show
        // for the new session.
        if (participantsServer != server) {
            participantsServer = server;
            participants = Collections.emptyMap(); nextParticipantRefresh = 0; revision++;
        }
        if (server != null) {
            if (now >= nextParticipantRefresh) {
                nextParticipantRefresh = now + 1000L;
                refreshParticipants(server);
            }
        }
        var remote = SteamRuntime.get().worldTransferConnectedPeers(false);
        // Receiving side: when connected to a remote server with exactly one valid Steam peer,
        // that peer is treated as the host that may send a world.
        if (server == null && client.getConnection() != null && remote.length == 1
                && TransferProtocol.validSteam(remote[0])) {
            if (client.player != null) {
                // The player's UUID and host are saved while the player exists, because
                // acceptIncoming may run after the disconnect has cleared the player.
                joinedPlayerUuid = MinecraftPlayerUuid.read(client.player);
                joinedPlayerHost = joinedPlayerUuid == null ? 0L : remote[0];
            }
            // A different host resets the timer so listening starts at once.
            if (receiveHost != remote[0]) { receiveHost = remote[0]; nextListenRefresh = 0L; }
            prepare();
            var current = engine;
            // The engine is told to listen to the host at most once every 60 s, and only while it
            // is idle and not holding a finished transfer.
            if (current != null && !current.busy()
                    && current.view().state != TransferEngine.State.COMPLETE
                    && now >= nextListenRefresh) {
                current.listen(receiveHost);
                nextListenRefresh = now + 60_000L;
            }
        }
        // Without a server, the save-and-close step is over once a transfer screen is showing, so
        // the title-screen redirect below is no longer needed.
        if (screen instanceof WorldTransferScreen && server == null) showProgressAfterSave = false;
        if (screen instanceof WorldTransferScreen progress) progress.advance();
        var current = engine;
        if (current != null) {
            var view = current.view();
            // A failed or cancelled transfer will never be confirmed, so its source record is
            // dropped.
            if ((view.state == TransferEngine.State.FAILED
                    || view.state == TransferEngine.State.CANCELLED) && view.offer != null)
                outgoingSources.remove(view.offer.id);
            // Each offer is handled once. Offers from anyone other than the connected host are
            // cancelled. A host's offer opens the transfer screen, and it is accepted
            // automatically when the world started on this account and history allows its return
            // from that peer.
            if (view.state == TransferEngine.State.OFFERED && view.offer != null
                    && !view.offer.id.equals(promptedOffer)) {
                promptedOffer = view.offer.id;
                if (view.peer == receiveHost) {
                    MinecraftUiCompat.setScreen(client, new WorldTransferScreen(screen, null, 0));
                    if (view.offer.origin == localSteamId()
                            && history().permits(view.offer.worldId, localSteamId(), view.peer))
                        acceptIncoming();
                }
                else current.cancel();
            }
            // Each completion is handled once. A non-null installed path means this client
            // received the world and should open it within 180 s. Otherwise this client was the
            // sender, and the confirmed source is retired on DISK.
            if (view.state == TransferEngine.State.COMPLETE && view.offer != null
                    && !view.offer.id.equals(handledComplete)) {
                handledComplete = view.offer.id;
                if (view.installed != null) {
                    autoOpening = view.installed; autoOpeningPeer = view.peer; openingImported = true;
                    importDeadline = now + 180_000L;
                    try { openImported(client, autoOpening.getFileName().toString()); }
                    catch (ReflectiveOperationException | RuntimeException failure) {
                        openingImported = false;
                        preparationError = "WORLD_OPEN_FAILED"; revision++;
                    }
                } else {
                    // Blocks backup cleanup while the source is being moved, so the two disk jobs
                    // cannot touch the same backups.
                    housekeeping = true;
                    preparationError = "";
                    var source = outgoingSources.remove(view.offer.id);
                    var owner = localSteamId();
                    MinecraftUiCompat.setScreen(client, new WorldTransferScreen(new TitleScreen(), null, 0));
                    DISK.submit(() -> {
                        String error = "";
                        try {
                            // Delegation is recorded only for worlds that started on this account;
                            // this is what later lets an automatic accept happen when the world
                            // comes back.
                            if (view.offer.origin == owner)
                                history().delegated(view.offer.worldId, owner, view.peer);
                            // Without the captured record the source cannot be retired, so it
                            // stays in place and SOURCE_BACKUP_FAILED is reported.
                            if (source == null) throw new IOException("SOURCE_RECORD_MISSING");
                            storage().retireConfirmed(source, view.offer.id);
                            E4steamClient.LOGGER.info("World handoff: confirmed source moved out of the world list into local backups");
                        } catch (IOException failure) {
                            error = "SOURCE_BACKUP_FAILED";
                            E4steamClient.LOGGER.warn("World handoff: source retained; local backup cleanup failed ({})",
                                    failure.getClass().getSimpleName());
                        }
                        var result = error;
                        client.execute(() -> {
                            housekeeping = false; preparationError = result; revision++;
                            // On success the engine is cleared and the title screen is shown, or
                            // no screen if a world is running; on failure the progress screen
                            // stays up to show the error.
                            if (result.isEmpty()) {
                                current.clear();
                                MinecraftUiCompat.setScreen(client,
                                        client.getSingleplayerServer() == null ? new TitleScreen() : null);
                            } else MinecraftUiCompat.setScreen(client,
                                    new WorldTransferScreen(new TitleScreen(), null, 0));
                        });
                    });
                }
            }
        }
        // The received world is published only after the running server's world folder matches the
        // installed path; publishingImported makes sure this happens once.
        if (openingImported) {
            if (now > importDeadline) {
                openingImported = false; preparationError = "WORLD_OPEN_FAILED"; revision++;
            } else if (server != null && client.player != null && autoOpening != null
                    && !publishingImported) {
                var open = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
                if (open.equals(autoOpening.toAbsolutePath().normalize())) {
                    openingImported = false;
                    publishingImported = true;
                    publishImported(client, server);
                }
            }
        }
        // Checked once a second while idle. If the open world carries a return receipt and its
        // origin player is connected, the engine is cleared and the world is sent back. The key is
        // cleared when the origin leaves, so a rejoin tries again.
        if (server != null && current != null && !current.busy() && !openingImported && !publishingImported
                && now >= nextReturnCheck) {
            nextReturnCheck = now + 1000L;
            var receipt = returnReceipt(server);
            var returnKey = receipt == null ? "" : receipt.worldId + ":" + receipt.generation;
            if (receipt != null && !participants.containsKey(receipt.origin)) returningTransfer = "";
            if (receipt != null && !returnKey.equals(returningTransfer)
                    && participants.containsKey(receipt.origin)) {
                returningTransfer = returnKey; current.clear();
                MinecraftUiCompat.setScreen(client, new WorldTransferScreen(screen, server, 0));
                send(server, receipt.origin);
            }
        }
        // Covers the case where disconnecting during the save ends on the title screen: the
        // transfer progress screen is put back over it.
        if (showProgressAfterSave && current != null && server == null
                && screen instanceof TitleScreen) {
            showProgressAfterSave = false;
            MinecraftUiCompat.setScreen(client, new WorldTransferScreen(new TitleScreen(), null, 0));
        }
    }

    /**
     * Works only while an offer is pending. The UUID comes from the current player, or from the
     * one saved while joined to this same host. Without a UUID nothing is accepted; after
     * accepting, the client disconnects, and if that fails the offer is cancelled.
     */
    public static void acceptIncoming() {
        var current = engine;
        if (current == null || current.view().state != TransferEngine.State.OFFERED) return;
        var client = Minecraft.getInstance();
        acceptedPlayerUuid = client.player != null ? MinecraftPlayerUuid.read(client.player)
                : joinedPlayerHost == current.view().peer ? joinedPlayerUuid : null;
        if (acceptedPlayerUuid == null) {
            preparationError = "PLAYER_IDENTITY_UNAVAILABLE"; revision++; return;
        }
        current.accept();
        try {
            MinecraftUiCompat.disconnect(client, new WorldTransferScreen(new TitleScreen(), null, 0));
        } catch (ReflectiveOperationException failure) {
            current.cancel(); preparationError = "WORLD_CLOSE_FAILED"; revision++;
        }
    }

    /**
     * Looks through public no-argument instance methods on the client that return a net.minecraft
     * type. On each returned type it takes the first instance method shaped either (String,
     * Runnable), called with the folder and a cancel callback, or (Screen subtype, String), called
     * with a progress screen as parent. If none match, the named loaders below are tried.
     */
    private static void openImported(Minecraft client, String folder) throws ReflectiveOperationException {
        for (var factory : client.getClass().getMethods()) {
            if (factory.getParameterCount() != 0 || Modifier.isStatic(factory.getModifiers())
                    || factory.getReturnType().isPrimitive()
                    || !factory.getReturnType().getName().startsWith("net.minecraft.")) continue;
            for (var open : factory.getReturnType().getMethods()) {
                var args = open.getParameterTypes();
                if (args.length == 2 && args[0] == String.class && args[1] == Runnable.class
                        && open.getReturnType() == void.class && !Modifier.isStatic(open.getModifiers())) {
                    var flow = factory.invoke(client);
                    open.invoke(flow, folder, (Runnable) () -> {
                        openingImported = false; preparationError = "WORLD_OPEN_CANCELLED"; revision++;
                        MinecraftUiCompat.setScreen(client,
                                new WorldTransferScreen(new TitleScreen(), null, 0));
                    }); return;
                }
                if (args.length == 2 && Screen.class.isAssignableFrom(args[0]) && args[1] == String.class
                        && open.getReturnType() == void.class && !Modifier.isStatic(open.getModifiers())) {
                    open.invoke(factory.invoke(client), new WorldTransferScreen(new TitleScreen(), null, 0), folder);
                    return;
                }
            }
        }
        // Each name is tried in order, taking the folder name; only NoSuchMethodException moves on
        // to the next, and any other failure reaches the caller.
        for (var name : new String[] {"loadLevel", "method_29606", "m_91200_"}) {
            try { client.getClass().getMethod(name, String.class).invoke(client, folder); return; }
            catch (NoSuchMethodException tryNext) {}
        }
        throw new NoSuchMethodException("Compatible world loader unavailable");
    }

    /**
     * Reads the sharing settings from the engine's current offer, so the completed offer must
     * still be held. It keeps those settings with a newly chosen free port, turns hosting on with
     * friends-only access, then applies, publishes and applies again on the server thread.
     */
    private static void publishImported(Minecraft client, IntegratedServer server) {
        var before = engine.view().offer.sharing;
        var settings = new LanSettings.Snapshot(before.onlineMode(), before.pvp(), before.maxPlayers(),
                LanPortSelection.availablePort(), before.gameMode(), before.allowCheats());
        Config.INSTANCE.hostEnabled.setValue(true);
        E4steamClient.selectedAccessMode = SteamAccessMode.FRIENDS_ONLY;
        E4steamClient.selectedCustomAccessMode = "";
        server.execute(() -> {
            try {
                // Checked on the server thread, because the running world may have changed since
                // this task was queued.
                if (client.getSingleplayerServer() != server)
                    throw new IllegalStateException("WORLD_CHANGED");
                LanServerSettingsApplier.apply(server, settings);
                if (!LanServerSettingsApplier.publish(server, settings))
                    throw new IllegalStateException("PUBLISH_FAILED");
                LanServerSettingsApplier.apply(server, settings);
                client.execute(() -> {
                    ModernLanSettings.refreshSteamSession(server);
                    publishingImported = false;
                    if (engine != null) engine.clear();
                    MinecraftUiCompat.setScreen(client, null);
                });
            } catch (RuntimeException failure) {
                // Any runtime failure is handed back to the client thread, which clears the phase
                // and shows STEAM_SHARE_FAILED on the progress screen.
                client.execute(() -> {
                    publishingImported = false;
                    preparationError = "STEAM_SHARE_FAILED"; revision++;
                    MinecraftUiCompat.setScreen(client,
                            new WorldTransferScreen(new TitleScreen(), null, 0));
                });
            }
        });
    }

    /**
     * Builds a SHA-256 over the loader name and the sorted per-jar digests, each preceded by a
     * zero byte. Sorting makes the result independent of listing order, and the zero byte keeps
     * digests apart. A missing mods folder hashes the loader name alone; no known loader throws
     * LOADER_UNKNOWN.
     */
    static String fingerprint(Path directory) throws Exception {
        var hash = MessageDigest.getInstance("SHA-256");
        String loader = "unknown";
        for (var candidate : new String[][] {
            {"quilt", "org.quiltmc.loader.api.QuiltLoader"},
            {"fabric", "net.fabricmc.loader.api.FabricLoader"},
            {"neoforge", "net.neoforged.fml.ModList"},
            {"forge", "net.minecraftforge.fml.ModList"}
        }) {
            try {
                // Passing false for initialize only checks that the class exists, without running
                // its static initializers.
                Class.forName(candidate[1], false, WorldTransferClient.class.getClassLoader());
                loader = candidate[0]; break;
            } catch (ClassNotFoundException absent) {}
        }
        if (loader.equals("unknown")) throw new IOException("LOADER_UNKNOWN");
        hash.update(loader.getBytes(StandardCharsets.UTF_8));
        var jars = new ArrayList<String>();
        if (Files.isDirectory(directory)) try (Stream<Path> paths = Files.list(directory)) {
            for (var path : (Iterable<Path>) paths::iterator) {
                if (!Files.isRegularFile(path)
                        || !path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
                // this mod's own jar is left out of the fingerprint
                try (var zip = new ZipFile(path.toFile())) {
                    if (zip.getEntry("link/e4steam/steam/SteamRuntime.class") != null
                            && zip.getEntry("e4steam-version.properties") != null) continue;
                }
                // The supplier always returns false, so hashing a jar is never cancelled.
                jars.add(WorldArchive.sha256(path, () -> false));
            }
        }
        Collections.sort(jars);
        for (var digest : jars) { hash.update((byte) 0); hash.update(digest.getBytes(StandardCharsets.US_ASCII)); }
        var value = new StringBuilder(64);
        // Masking with 0xFF turns negative bytes into two lowercase hex digits, giving a
        // 64-character string.
        for (var b : hash.digest()) value.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return value.toString();
    }
}
