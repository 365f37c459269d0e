/*
 * Publishes a world's chosen name through Steam matchmaking, and searches for names published by
 * others. Publishing first writes the name and world id into the host's existing lobby, then
 * creates a separate advertisement lobby that carries a marker, the name, world, owner, target
 * lobby, Minecraft version and a timestamp. Searching lists lobbies filtered by marker and name.
 * Both replies arrive through the matchmaking callback, which completes futures kept in fields.
 * `tick` must be called regularly: it fails publishes and searches still pending after 20 seconds,
 * stops a host whose session is no longer started, and rewrites the advertisement every 20
 * seconds. `clear` undoes the lobby data and leaves the advertisement.
 */
package link.e4steam.steam;

import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamMatchmaking;
import com.codedisaster.steamworks.SteamMatchmakingCallback;
import com.codedisaster.steamworks.SteamNativeHandle;
import com.codedisaster.steamworks.SteamResult;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import link.e4steam.MinecraftVersion;

final class SteamNamedWorldDirectory implements AutoCloseable {
    /**
     * Written both on the host's lobby and on the advertisement; a search matches lobbies on this
     * key.
     */
    static final String NAME = "e4steam_world_name";
    static final String WORLD = "e4steam_world_id";
    /**
     * An advertisement sets this key to "1", and the search filter requires that value.
     */
    private static final String MARKER = "e4steam_name_protocol";

    private final SteamRuntime runtime;
    private final SteamMatchmaking matchmaking;
    private SteamSession host;
    private String name;
    private UUID world;
    /**
     * Native handle of the host's lobby; 0 means none, and `clear` skips cleanup in that case.
     */
    private long targetLobby;
    private SteamID advertisement;
    /**
     * Pending publish. It is set by `publish` and reset to null only by `created` or by a failed
     * create call, so `publish` refuses to run while it is set.
     */
    private CompletableFuture<String> creating;
    private long createDeadline;
    /**
     * Time after which `tick` rewrites the advertisement, refreshing its "updated" value.
     */
    private long heartbeatAt;
    private CompletableFuture<List<SteamNamedAddress.Target>> searching;
    private String searchedName;
    private long searchDeadline;

    SteamNamedWorldDirectory(SteamRuntime runtime) {
        this.runtime = runtime;
        // Only the lobby-created and lobby-list callbacks are routed, to `created` and `found`;
        // the others do nothing.
        matchmaking = new SteamMatchmaking(new SteamMatchmakingCallback() {
            @Override
            public void onLobbyCreated(SteamResult result, SteamID id) {
                created(result, id);
            }

            @Override
            public void onLobbyMatchList(int count) {
                found(count);
            }

            // steamworks4j 1.9.0 declares every callback abstract; the rest are not used here.
            @Override
            public void onFavoritesListChanged(int ip, int queryPort, int connectionPort, int appId, int flags,
                    boolean add, int accountId) {
            }

            @Override
            public void onLobbyInvite(SteamID user, SteamID lobby, long game) {
            }

            @Override
            public void onLobbyEnter(SteamID lobby, int permissions, boolean blocked,
                    SteamMatchmaking.ChatRoomEnterResponse response) {
            }

            @Override
            public void onLobbyDataUpdate(SteamID lobby, SteamID member, boolean success) {
            }

            @Override
            public void onLobbyChatUpdate(SteamID lobby, SteamID changed, SteamID making,
                    SteamMatchmaking.ChatMemberStateChange change) {
            }

            @Override
            public void onLobbyChatMessage(SteamID lobby, SteamID user, SteamMatchmaking.ChatEntryType type,
                    int chatId) {
            }

            @Override
            public void onLobbyGameCreated(SteamID lobby, SteamID server, int ip, short port) {
            }

            @Override
            public void onLobbyKicked(SteamID lobby, SteamID admin, boolean disconnected) {
            }

            @Override
            public void onFavoritesListAccountsUpdated(SteamResult result) {
            }
        });
    }

    /**
     * Returns a future that completes with the name plus ".steam" once the advertisement lobby
     * exists. It throws only when a publish is still pending or the host lobby data cannot be
     * written; later failures arrive through the future.
     */
    CompletableFuture<String> publish(SteamSession owner, String selectedName, UUID selectedWorld, long lobby)
            throws IOException {
        if (creating != null) throw new IOException("Публикация адреса ещё выполняется.");
        // Republishing the same owner, name and world while an advertisement is live returns at
        // once. For example, "castle" gives "castle.steam".
        if (host == owner && selectedName.equals(name) && selectedWorld.equals(world) && advertisement != null)
            return CompletableFuture.completedFuture(name + ".steam");
        // Drops any earlier publication, including another owner's, before the new state is taken.
        clear();
        host = owner;
        name = selectedName;
        world = selectedWorld;
        targetLobby = lobby;
        SteamID target = SteamID.createFromNativeHandle(lobby);
        if (!matchmaking.setLobbyData(target, NAME, name)
                || !matchmaking.setLobbyData(target, WORLD, world.toString())) {
            // Removes the keys already written, so a half-written name is not left on the host
            // lobby.
            clear();
            throw new IOException("Steam не сохранил адрес мира.");
        }
        creating = new CompletableFuture<>();
        createDeadline = System.currentTimeMillis() + 20_000;
        CompletableFuture<String> result = creating;
        try {
            // Reads the private "callback" handle from SteamMatchmaking's superclass and calls the
            // native createLobby directly with it, passing the fixed arguments 2 and 250.
            Field callback = SteamMatchmaking.class.getSuperclass().getDeclaredField("callback");
            callback.setAccessible(true);
            Method method = Class.forName("com.codedisaster.steamworks.SteamMatchmakingNative")
                    .getDeclaredMethod("createLobby", long.class, int.class, int.class);
            method.setAccessible(true);
            long call = (long) method.invoke(null, callback.getLong(matchmaking), 2, 250);
            // A zero call handle means Steam did not start the request, so no `created` callback
            // will follow.
            if (call == 0) throw new IOException("Steam отклонил публикацию адреса.");
        } catch (ReflectiveOperationException | IOException failure) {
            // Any reflection or rejection failure resets the state; the caller sees the failure in
            // the returned future rather than as a thrown exception.
            creating = null;
            clear();
            result.completeExceptionally(new IOException("Не удалось опубликовать адрес в Steam."));
        }
        return result;
    }

    /**
     * Takes and nulls `creating` first, so a late or repeated callback finds nothing pending.
     */
    private void created(SteamResult status, SteamID id) {
        CompletableFuture<String> result = creating;
        creating = null;
        // The publish was abandoned: nothing is pending, the future was already finished (for
        // example by a `tick` timeout), or the host is gone or not started. A lobby Steam did
        // create is left at once so it does not linger as an orphan.
        if (result == null || result.isDone() || host == null || host.state != SteamSession.State.STARTED) {
            if (status == SteamResult.OK) matchmaking.leaveLobby(id);
            clear();
            return;
        }
        if (status != SteamResult.OK) {
            result.completeExceptionally(new IOException("Steam не создал объявление адреса."));
            clear();
            return;
        }
        advertisement = id;
        if (!writeAdvertisement()) {
            result.completeExceptionally(new IOException("Steam не сохранил объявление адреса."));
            clear();
            return;
        }
        result.complete(name + ".steam");
    }

    /**
     * Moves the heartbeat 20 seconds ahead, then writes seven keys. The `&&` chain stops at the
     * first failed write and returns false. `found` later checks "updated" for freshness.
     */
    private boolean writeAdvertisement() {
        heartbeatAt = System.currentTimeMillis() + 20_000;
        return matchmaking.setLobbyData(advertisement, MARKER, "1")
                && matchmaking.setLobbyData(advertisement, NAME, name)
                && matchmaking.setLobbyData(advertisement, WORLD, world.toString())
                && matchmaking.setLobbyData(advertisement, "owner", runtime.steamId())
                && matchmaking.setLobbyData(advertisement, "target", Long.toUnsignedString(targetLobby))
                && matchmaking.setLobbyData(advertisement, "minecraft", MinecraftVersion.current())
                && matchmaking.setLobbyData(advertisement, "updated", Long.toString(System.currentTimeMillis()));
    }

    /**
     * A pending search for the same name may be shared through
     * `SteamLookupSubscriptions.existing`. Otherwise a new request replaces `searching` and is
     * answered by `found` or timed out by `tick`.
     */
    CompletableFuture<List<SteamNamedAddress.Target>> search(String selectedName) throws IOException {
        CompletableFuture<List<SteamNamedAddress.Target>> shared =
                SteamLookupSubscriptions.existing(selectedName, searchedName, searching);
        if (shared != null) return shared;
        searchedName = selectedName;
        searching = new CompletableFuture<>();
        searchDeadline = System.currentTimeMillis() + 20_000;
        // These filters apply to the next `requestLobbyList`: marker "1", exact name, worldwide
        // distance, at least 0 free slots and at most 50 results.
        matchmaking.addRequestLobbyListStringFilter(MARKER, "1", SteamMatchmaking.LobbyComparison.Equal);
        matchmaking.addRequestLobbyListStringFilter(NAME, selectedName, SteamMatchmaking.LobbyComparison.Equal);
        matchmaking.addRequestLobbyListDistanceFilter(SteamMatchmaking.LobbyDistanceFilter.Worldwide);
        matchmaking.addRequestLobbyListFilterSlotsAvailable(0);
        matchmaking.addRequestLobbyListResultCountFilter(50);
        // An invalid call handle fails the search at once and nulls `searching`, so the next
        // search starts a fresh request.
        if (!matchmaking.requestLobbyList().isValid()) {
            searching.completeExceptionally(new IOException("Steam отклонил поиск адреса."));
            CompletableFuture<List<SteamNamedAddress.Target>> result = searching;
            searching = null;
            return SteamLookupSubscriptions.detached(result);
        }
        return SteamLookupSubscriptions.detached(searching);
    }

    private void found(int count) {
        CompletableFuture<List<SteamNamedAddress.Target>> result = searching;
        searching = null;
        if (result == null || result.isDone()) return;
        // Results are capped at 50, so a count of 50 may be a truncated list; the search fails
        // instead of choosing among an incomplete set.
        if (count >= 50) {
            result.completeExceptionally(new IOException(
                    "Слишком много миров с этим именем. Выберите другое имя."));
            return;
        }
        List<SteamNamedAddress.Target> targets = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int index = 0; index < count; index++) {
            try {
                SteamID lobby = matchmaking.getLobbyByIndex(index);
                // Rechecks the name on each lobby rather than relying on the server-side filter
                // alone.
                if (!searchedName.equals(matchmaking.getLobbyData(lobby, NAME))) continue;
                long owner = Long.parseUnsignedLong(matchmaking.getLobbyData(lobby, "owner"));
                long knownOwner = SteamNativeHandle.getNativeHandle(matchmaking.getLobbyOwner(lobby));
                // The advertised owner must pass `SteamNamedAddress.acceptSearchOwner` against the
                // owner Steam reports for the lobby.
                if (!SteamNamedAddress.acceptSearchOwner(knownOwner, owner)) continue;
                long updated = Long.parseLong(matchmaking.getLobbyData(lobby, "updated"));
                // Keeps only advertisements updated within the last 90 seconds and no more than 30
                // seconds ahead. With now = 1,000,000 the accepted range is 910,000 to 1,030,000.
                // The 20-second heartbeat keeps live hosts well inside this window.
                if (updated < now - 90_000 || updated > now + 30_000) continue;
                long target = Long.parseUnsignedLong(matchmaking.getLobbyData(lobby, "target"));
                if (target == 0) continue;
                targets.add(new SteamNamedAddress.Target(target,
                        new SteamNamedAddress.Identity(owner, UUID.fromString(
                                matchmaking.getLobbyData(lobby, WORLD))),
                        matchmaking.getLobbyData(lobby, "minecraft")));
            } catch (RuntimeException ignored) {
            }
        }
        // May be empty when nothing passed the checks.
        result.complete(Collections.unmodifiableList(targets));
    }

    /**
     * Acts only for the current host, so a session that no longer owns the publication cannot
     * clear another session's name.
     */
    void stop(SteamSession owner) {
        if (host != owner) return;
        if (creating != null) creating.completeExceptionally(new IOException("Мир закрыт."));
        clear();
    }

    /**
     * Leaves `creating` and `searching` untouched; callers that need those futures finished do it
     * themselves.
     */
    private void clear() {
        if (advertisement != null) matchmaking.leaveLobby(advertisement);
        if (targetLobby != 0) {
            SteamID target = SteamID.createFromNativeHandle(targetLobby);
            matchmaking.deleteLobbyData(target, NAME);
            matchmaking.deleteLobbyData(target, WORLD);
        }
        advertisement = null;
        host = null;
        name = null;
        world = null;
        targetLobby = 0;
    }

    void tick(long now) {
        // Stops before the checks below, so a closed world's pending publish fails with the stop
        // message rather than a timeout.
        if (host != null && host.state != SteamSession.State.STARTED) stop(host);
        if (creating != null && now >= createDeadline && !creating.isDone())
            creating.completeExceptionally(new IOException("Steam не ответил на публикацию адреса."));
        // `searching` is nulled before the future fails, so code reacting to the failure can start
        // a new search.
        if (searching != null && now >= searchDeadline) {
            CompletableFuture<List<SteamNamedAddress.Target>> expired = searching;
            searching = null;
            expired.completeExceptionally(new IOException("Steam не ответил на поиск адреса."));
        }
        // A failed rewrite withdraws the whole publication rather than leaving a stale
        // advertisement.
        if (advertisement != null && now >= heartbeatAt && !writeAdvertisement()) clear();
    }

    @Override
    public void close() {
        // Pending callers are failed before `dispose`, because no callback can answer them
        // afterwards.
        if (creating != null) creating.completeExceptionally(new IOException("Steam остановлен."));
        if (searching != null) searching.completeExceptionally(new IOException("Steam остановлен."));
        clear();
        matchmaking.dispose();
    }
}
