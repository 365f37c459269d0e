// Stand-in for the Fabric loader's dedicated-server entrypoint interface ("server").
package net.fabricmc.api;

@FunctionalInterface
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
