// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Entity {
    /** Set when the player list places the player on a connection. */
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(Level level) {
        super(new EntityType<ServerPlayer>(), level);
    }
}
