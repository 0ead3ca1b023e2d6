package io.github.aldero.mc.hassium.config;

import io.github.aldero.mc.hassium.platform.Services;

public final class HassiumConfigService {
    private HassiumConfigService() {
    }

    /** The platform's config backend, found through Services. */
    public static ConfigBackend getInstance() {
        return Services.CONFIG;
    }
}
