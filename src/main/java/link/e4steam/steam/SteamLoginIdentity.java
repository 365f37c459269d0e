/*
 * Decides which game profile a Steam-connected player joins with and updates the stored identity
 * records for it. resolve may be called from any thread: it runs resolveOnServer on the server
 * thread, either directly or by queueing it, and waits at most ten seconds, turning failures into
 * IOException. resolveOnServer takes the Mojang-verified profile only when the login was verified
 * and the server itself authenticates; otherwise it binds an offline-style UUID to the peer. It
 * then rejects conflicts and runs player-data migration before recording the identity.
 */
package link.e4steam.steam;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;

public final class SteamLoginIdentity {
    private SteamLoginIdentity() {}

    public static GameProfile resolve(
            MinecraftServer server,
            GameProfile profile,
            long peer,
            boolean mojangVerified) throws IOException {
        var result = new CompletableFuture<GameProfile>();
        // One deadline serves both the queued task and the caller's wait.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        Runnable action = () -> {
            // A task that runs after the caller cancelled or after the deadline does nothing, so
            // no identity is changed for a login already abandoned.
            if (result.isCancelled()) return;
            if (System.nanoTime() > deadline) return;
            try {
                result.complete(resolveOnServer(server, profile, peer, mojangVerified));
            } catch (Exception | LinkageError failure) {
                LogManager.getLogger("e4steam").warn(
                        "Steam player identity verification failed for peer {}",
                        Long.toUnsignedString(peer), failure);
                result.completeExceptionally(failure);
            }
        };
        // On the server thread the task runs inline, since queueing it and then blocking would
        // wait on the very thread that must run it.
        if (server.isSameThread()) {
            action.run();
        } else {
            server.execute(action);
        }
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
            result.cancel(false);
            throw new IOException("Player identity verification interrupted", stopped);
        } catch (TimeoutException unavailable) {
            result.cancel(false);
            throw new IOException("Server did not finish player identity verification", unavailable);
        } catch (ExecutionException failure) {
            // An IOException from resolveOnServer is rethrown as is; any other cause is wrapped.
            throw failure.getCause() instanceof IOException io ? io
                    : new IOException("Player identity verification failed", failure.getCause());
        }
    }

    private static GameProfile resolveOnServer(
            MinecraftServer server,
            GameProfile profile,
            long peer,
            boolean verified) throws IOException {
        // Peer 0 returns the profile untouched and records nothing.
        if (peer == 0L) return profile;
        String name = SteamMinecraftIdentity.profileName(profile);
        boolean vanillaOnline = server.usesAuthentication();
        // The UUID is derived from "OfflinePlayer:" plus the name, the usual offline-mode scheme,
        // unless a verified login meets an authenticating server.
        UUID id = verified && vanillaOnline
                ? SteamMinecraftProfile.profileId(profile)
                : UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile selected = verified && vanillaOnline
                ? profile
                : SteamMinecraftProfile.bind(profile, peer, id);
        // In singleplayer, a joining player whose profile matches the world owner is refused.
        if (server.isSingleplayer()
                && MinecraftOwnerCheck.isOwner(server, selected)) {
            throw new IOException("Use a different Minecraft account or name than the world host");
        }
        UUID legacy = SteamMinecraftIdentity.legacyUuid(peer);
        // Refuses a second session when the player under the peer's legacy UUID is still online
        // under a different id.
        if (!legacy.equals(id) && server.getPlayerList().getPlayer(legacy) != null) {
            throw new IOException("This Steam player is already connected; disconnect the previous client first");
        }

        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        if (!verified || !vanillaOnline) {
            SteamPlayerDataMigration.offlineIdentity(world, peer, name, verified);
        }
        // Data is migrated only when no player with the chosen id is online, so the files of a
        // connected player are left alone.
        if (server.getPlayerList().getPlayer(id) == null) {
            if (verified && vanillaOnline) {
                SteamPlayerDataMigration.migrateVerifiedOfflineIdentity(world, peer, name, id);
            }
            SteamPlayerDataMigration.migrate(world, peer, id);
        }
        // Reached on every successful resolution, whether or not migration ran.
        SteamPlayerDataMigration.recordIdentity(world, peer, id);
        SteamMinecraftIdentity.verified(peer, id);
        return selected;
    }
}
