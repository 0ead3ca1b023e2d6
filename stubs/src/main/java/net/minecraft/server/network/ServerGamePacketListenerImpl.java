// Stand-in for the host (Minecraft, with NeoForge's extension): only the members this project calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;

public class ServerGamePacketListenerImpl implements PacketListener {
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
