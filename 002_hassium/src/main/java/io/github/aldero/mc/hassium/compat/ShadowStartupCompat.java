package io.github.aldero.mc.hassium.compat;

import io.github.aldero.mc.hassium.config.HassiumConfigService;

import net.minecraft.client.Minecraft;

/**
 * Centralizes Shadow-startup admissibility decisions.
 */
public final class ShadowStartupCompat {
    private ShadowStartupCompat() {
    }

    /**
     * A Shadow may start when client seed generation is enabled, or otherwise once the
     * client has a level loaded.
     */
    public static boolean mayStart(Minecraft client) {
        // && binds tighter than ||: with seed generation enabled, a null client is still admitted.
        return HassiumConfigService.getInstance().isClientSeedGenEnabled() || client != null && client.level != null;
    }
}
