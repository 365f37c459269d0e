/*
 * Points the targeted voicechat classes at a local proxy whenever SteamRuntime reports one.
 * @Pseudo allows those classes to be absent, and require = 0 skips any getter that does not exist.
 * Each getter checks simpleVoicechatProxy at call time. With a proxy, the host is loopback and the
 * port is the proxy's; with null, the original method runs unchanged.
 */
package link.e4steam.mixin;

import java.net.InetSocketAddress;

import link.e4steam.steam.SteamRuntime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
    "de/maxhenkel/voicechat/voice/client/InitializationData",
    "de/maxhenkel/voicechat/net/SecretPacket"
}, remap = false)
public abstract class SimpleVoicechatAddressMixin {
    @Inject(method = "getServerIP", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void e4steam$voiceIp(CallbackInfoReturnable<String> callback) {
        InetSocketAddress voiceChat = SteamRuntime.get().simpleVoicechatProxy();
        if (voiceChat != null) {
            // Returns only the loopback IP; the port comes from the getServerPort hook.
            callback.setReturnValue("127.0.0.1");
        }
    }

    @Inject(method = "getVoiceHost", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void e4steam$voiceHost(CallbackInfoReturnable<String> callback) {
        InetSocketAddress voiceChat = SteamRuntime.get().simpleVoicechatProxy();
        if (voiceChat != null) {
            callback.setReturnValue("127.0.0.1:" + voiceChat.getPort());
        }
    }

    @Inject(method = "getServerPort", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void e4steam$voicePort(CallbackInfoReturnable<Integer> callback) {
        InetSocketAddress voiceChat = SteamRuntime.get().simpleVoicechatProxy();
        if (voiceChat != null) {
            // Returns the proxy's local port, not the server's.
            callback.setReturnValue(voiceChat.getPort());
        }
    }
}
