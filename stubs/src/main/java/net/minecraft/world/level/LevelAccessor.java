// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

public interface LevelAccessor {
    /** The server running this level, or null (a level that is not a server's). */
    MinecraftServer getServer();
}
