/*
 * Keeps a process-wide map from normalized absolute world directories to Owner handles. register
 * stores a new Owner and replaces any earlier one for that path; attach links a server to it
 * later. An Owner's close removes only its own entry, so a stale handle cannot unregister a newer
 * owner. release drops every owner attached to the given server.
 */
package io.github.aldero.mc.hassium.shadow.server;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-local registry mapping world directories to the ShadowSeedServer
 * that owns them.
 */
public final class ShadowServerOwnership {
    private static final ConcurrentHashMap<Path, Owner> WORLDS = new ConcurrentHashMap<>();

    private ShadowServerOwnership() {
    }

    public static final class Owner implements AutoCloseable {
        private final Path world;
        private volatile ShadowSeedServer server;

        private Owner(Path world) {
            this.world = world;
        }

        public ShadowSeedServer server() {
            return server;
        }

        public void attach(ShadowSeedServer server) {
            this.server = server;
        }

        @Override
        public void close() {
            WORLDS.remove(world, this);
        }
    }

    public static Owner register(Path world) {
        Owner owner = new Owner(world.toAbsolutePath().normalize());
        WORLDS.put(owner.world, owner);
        return owner;
    }

    public static Owner find(Path directory) {
        if (directory == null) {
            return null;
        }
        Path path = directory.toAbsolutePath().normalize();
        for (Owner owner : WORLDS.values()) {
            // Path.startsWith compares whole name elements, so /a/world2 does not match /a/world.
            // If registered worlds nest, the first one iterated wins.
            if (path.startsWith(owner.world)) {
                return owner;
            }
        }
        return null;
    }

    public static void release(ShadowSeedServer server) {
        WORLDS.values().removeIf(owner -> owner.server == server);
    }
}
