// Stand-in for the Fabric loader's common entrypoint interface ("main").
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
