/*
 * Reports a development environment whenever NeoForge's loader marks the run as non-production.
 */
package io.github.aldero.mc.hassium.platform;

import io.github.aldero.mc.hassium.platform.services.IPlatformHelper;

import net.neoforged.fml.loading.FMLEnvironment;

public final class NeoForgePlatformHelper implements IPlatformHelper {
    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLEnvironment.production;
    }
}
