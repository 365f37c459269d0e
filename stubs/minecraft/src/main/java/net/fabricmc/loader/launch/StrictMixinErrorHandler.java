// Stand-in for the Fabric loader's handling of Mixin errors: any mixin that fails to prepare or apply fails the launch.
package net.fabricmc.loader.launch;

import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class StrictMixinErrorHandler implements IMixinErrorHandler {
    @Override public ErrorAction onPrepareError(IMixinConfig config, Throwable thrown, IMixinInfo mixin, ErrorAction action) {
        return ErrorAction.ERROR;
    }

    @Override public ErrorAction onApplyError(String targetClassName, Throwable thrown, IMixinInfo mixin, ErrorAction action) {
        return ErrorAction.ERROR;
    }
}
