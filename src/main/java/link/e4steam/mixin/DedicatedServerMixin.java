/*
 * Hooks the return of the dedicated server's initServer and, only when it reported success, hands
 * the server to E4steamServer to start Steam.
 */
package link.e4steam.mixin;

import link.e4steam.E4steamServer;

import net.minecraft.server.dedicated.DedicatedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Starts the dedicated server's Steam side once the server listens on its port. */
@Mixin(DedicatedServer.class)
public abstract class DedicatedServerMixin {
    @Inject(method = "initServer()Z", at = @At("RETURN"))
    private void e4steam$startSteam(CallbackInfoReturnable<Boolean> callback) {
        // A false result means start-up failed, so Steam is not started.
        if (callback.getReturnValueZ()) {
            E4steamServer.serverStarted((DedicatedServer) (Object) this);
        }
    }
}
