// Stand-in for the host (Fabric loader API): only what the mods call.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
