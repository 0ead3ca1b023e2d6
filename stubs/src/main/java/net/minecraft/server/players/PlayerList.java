// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    /** Joins the player to the game on this connection. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        player.connection = new ServerGamePacketListenerImpl(connection);
        connection.setListener(player.connection);
        players.add(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
