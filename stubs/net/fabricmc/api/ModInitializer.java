// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer (common entry point).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
