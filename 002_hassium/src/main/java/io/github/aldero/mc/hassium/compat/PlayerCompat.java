package io.github.aldero.mc.hassium.compat;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerCompat {
    private PlayerCompat() {
    }

    /** Null while the player has no game connection. */
    public static Connection getConnection(ServerPlayer player) {
        return player.connection == null ? null : player.connection.getConnection();
    }
}
