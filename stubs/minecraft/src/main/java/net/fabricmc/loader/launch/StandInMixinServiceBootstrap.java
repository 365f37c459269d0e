// Stand-in for the Fabric loader's Mixin service bootstrap: names the stand-in's Mixin service.
package net.fabricmc.loader.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class StandInMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "StandIn"; }

    @Override public String getServiceClassName() { return StandInMixinService.class.getName(); }

    @Override public void bootstrap() {}
}
