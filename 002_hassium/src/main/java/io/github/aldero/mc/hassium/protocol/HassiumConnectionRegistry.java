/*
 * Holds enabled connections in a synchronized set backed by a WeakHashMap. isEnabled treats null
 * as not enabled.
 */
package io.github.aldero.mc.hassium.protocol;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.Connection;

/** Connections whose client acknowledged the handshake; held weakly, so closed ones drop out. */
public final class HassiumConnectionRegistry {
    private static final Set<Connection> ENABLED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private HassiumConnectionRegistry() {
    }

    public static boolean isEnabled(Connection connection) {
        return connection != null && ENABLED.contains(connection);
    }

    public static void markEnabled(Connection connection) {
        ENABLED.add(connection);
    }

    static List<Connection> enabled() {
        // A Collections.synchronizedSet must be iterated under its own monitor. List.copyOf
        // iterates it there and returns an unmodifiable snapshot that callers can loop over while
        // others add.
        synchronized (ENABLED) {
            return List.copyOf(ENABLED);
        }
    }
}
