package io.github.aldero.mc.hassium.compat;

import io.github.aldero.mc.hassium.shadow.server.ShadowSeedServer;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/**
 * Runs POI work on the shadow server's main loop when the owner is a shadow server;
 * any other owner runs the action directly.
 */
public final class ShadowPoiGate {
    private ShadowPoiGate() {
    }

    public static <T> T callExclusive(MinecraftServer owner, Supplier<T> action) {
        // A null owner also takes the direct path.
        ShadowSeedServer shadow = owner instanceof ShadowSeedServer server ? server : null;
        if (shadow == null) {
            return action.get();
        }
        // Shadow owners run the action through runOnMainLoopAndWait, and its result is returned to
        // the caller.
        return shadow.runOnMainLoopAndWait(action);
    }

    public static void runExclusive(MinecraftServer owner, Runnable action) {
        // Adapts the Runnable to the Supplier form with a null result.
        callExclusive(owner, () -> {
            action.run();
            return null;
        });
    }

    /**
     * Runs the action immediately and always reports success.
     */
    public static boolean runIfIdle(Runnable action) {
        action.run();
        return true;
    }
}
