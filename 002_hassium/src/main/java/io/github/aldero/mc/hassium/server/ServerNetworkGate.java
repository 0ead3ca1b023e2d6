/*
 * Tracks whether a networked server is running: the flag is set on start and cleared on stop.
 * ShadowSeedServer and its subclasses leave it unchanged. volatile makes each write visible to
 * threads that only read it.
 */
package io.github.aldero.mc.hassium.server;

import io.github.aldero.mc.hassium.shadow.server.ShadowSeedServer;

import net.minecraft.server.MinecraftServer;

/** True while a networked server runs; a shadow server never counts. */
public final class ServerNetworkGate {
    private static volatile boolean active;

    private ServerNetworkGate() {
    }

    public static boolean isNetworkServerActive() {
        return active;
    }

    public static void onServerStarted(MinecraftServer server) {
        if (!(server instanceof ShadowSeedServer)) active = true;
    }

    public static void onServerStopping(MinecraftServer server) {
        if (!(server instanceof ShadowSeedServer)) active = false;
    }
}
