/*
 * Returns the Netty channel behind a connection, and null for a null connection.
 */
package io.github.aldero.mc.hassium.protocol;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;

public final class ConnectionChannelAccess {
    private ConnectionChannelAccess() {
    }

    public static Channel getConnectionChannel(Connection connection) {
        return connection == null ? null : connection.channel();
    }
}
