// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer (client entry point).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
