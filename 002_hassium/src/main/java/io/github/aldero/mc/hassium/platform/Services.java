/*
 * Resolves each platform service once, during class initialisation, through ServiceLoader with
 * this class's loader. A missing provider throws IllegalStateException, and a failing static
 * initialiser leaves Services unusable.
 */
package io.github.aldero.mc.hassium.platform;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.platform.services.IConfigBackend;
import io.github.aldero.mc.hassium.platform.services.INetworkManager;
import io.github.aldero.mc.hassium.platform.services.IPlatformHelper;

import java.util.ServiceLoader;

/** Loader-specific implementations, found through META-INF/services. */
public final class Services {
    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);
    public static final INetworkManager NETWORK_MANAGER = load(INetworkManager.class);
    public static final IConfigBackend CONFIG = load(IConfigBackend.class);

    public static <T> T load(Class<T> type) {
        // findFirst takes the first provider in ServiceLoader's iteration order, so if several are
        // registered, that order decides which one is used.
        T service = ServiceLoader.load(type, Services.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation of " + type.getName()));
        Constants.LOG.debug("Loaded {} for service {}", service, type);
        return service;
    }

    private Services() {
    }
}
