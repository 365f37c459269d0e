package link.e4steam.mixin;

import link.e4steam.E4steamServer;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Ends the dedicated server's Steam side when the server begins to stop. */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerStopMixin {
    @Inject(method = "stopServer()V", at = @At("HEAD"))
    private void e4steam$stopSteam(CallbackInfo callback) {
        E4steamServer.serverStopping();
    }
}
